package com.calvetec.fieldnotesv3.interfaces;

/**
 * Handles the four capture buttons of an assigned task.
 */
public interface MediaButtonPressHandler {
    void handleTextButtonPress();

    void handlePhotoButtonPress();

    void handleVideoButtonPress();

    void handleAudioButtonPress();
}
