/*
 * Parcelable.Creator that rebuilds BXCNotification objects through their Parcel constructor and
 * allocates BXCNotification arrays of the requested size.
 */
package app.push.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import io.boxcar.push.model.BXCNotification;

public final class NotificationParcelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new BXCNotification(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new BXCNotification[size];
    }
}
