/*
 * Contract for the calls a client makes to the push server: device registration, badge update,
 * fetch and reset, ping, device-token deletion and notification tracking. Every operation takes an
 * Android Context and declares BXCServerException. Three of them also take a callback type nested
 * here, and ServerCallback lists finer-grained events for registration, tags, tracking and network
 * outcomes.
 */
package io.boxcar.push.rest;

import android.content.Context;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.model.BXCTrackNotification;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface for server proxy implementations.
 * 
 */
public interface ServerProxy {

    /**
     * Only registerDevice, ping and deleteDeviceToken take a callback; the badge and tracking
     * methods take none, so their signatures report failure only through BXCServerException.
     */
    void registerDevice(Context context, BXCRegistration registration, RegistrationCallback callback) throws BXCServerException;

    void updateBadge(Context context, int badge) throws BXCServerException;

    void fetchBadge(Context context) throws BXCServerException;

    void resetBadge(Context context) throws BXCServerException;

    void ping(Context context, SimpleCallback callback) throws BXCServerException;

    void deleteDeviceToken(Context context, SimpleCallback callback) throws BXCServerException;

    void trackNotification(Context context, BXCTrackNotification notification) throws BXCServerException;

    /**
     * Empty marker interface for the registerDevice callback.
     */
    public interface RegistrationCallback {
    }

    /**
     * Two-outcome callback used by ping and deleteDeviceToken: success() carries no data, and
     * failed receives the cause.
     */
    public interface SimpleCallback {

        void success();

        void failed(Throwable t);

    }

    /**
     * Callback interface for the server interactions.
     * 
     */
    public interface ServerCallback {
        
        void onStatusCode(int statusCode);

        void onRegistrationSucceeded(BXCRegistration registration, JSONObject reg);

        void onRegistrationFailed(BXCRegistration registration, Throwable throwable);

        void onTagsReceived(List<String> tags);

        void onTrackSucceeded(BXCTrackNotification tracking);

        void onTrackFailed(BXCTrackNotification tracking, Throwable throwable);

        void onSuccess();

        void onFailure(Throwable throwable);

        void onCreateFailed(Throwable throwable);

        void onSyncFailed(Throwable throwable);

        void onUnregisterFailed(Throwable throwable);

        void onFinished();

        void onStarted();

        void onCancelled();

        void onNetworkError(Throwable throwable);

        void onDeliveryFailed(Throwable throwable);

    }

}
