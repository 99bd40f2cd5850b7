/*
 * Callbacks for each button of the video capture screen; the capture view forwards its clicks to
 * one implementer.
 */
package com.calvetec.fieldnotesv3.videocamera.view;

public interface RecordingButtonInterface {

    void onPlayButtonClicked();

    void onRecordButtonClicked();

    void onAcceptButtonClicked();

    void onRetryButtonClicked();

    void onCameraSwitchClicked();

    void onFlashSwitchClicked();

    void onCancelClicked();
}
