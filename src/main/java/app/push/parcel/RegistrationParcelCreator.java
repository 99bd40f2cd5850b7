/*
 * Parcelable.Creator that rebuilds BXCRegistration objects through their Parcel constructor and
 * allocates BXCRegistration arrays of the requested size.
 */
package app.push.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import io.boxcar.push.model.BXCRegistration;

public final class RegistrationParcelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new BXCRegistration(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new BXCRegistration[size];
    }
}
