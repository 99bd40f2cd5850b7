package com.amazon.device.messaging;

import android.content.Context;

/**
 * Stand-in for Amazon Device Messaging (a device service that cannot be had here): this device
 * does not support it and holds no registration.
 */
public class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        throw new UnsupportedOperationException("Amazon Device Messaging is not available");
    }

    public void startUnregister() {
        throw new UnsupportedOperationException("Amazon Device Messaging is not available");
    }
}
