/*
 * Keeps the most accurate location fix seen since the last resume in mLatitude and mLongitude for
 * subclasses to read. onCreate gets the location service. onResume resets the best accuracy and,
 * when fine-location permission is granted, subscribes this activity to the GPS and network
 * providers; onPause removes the subscription. Without permission no updates arrive and the
 * coordinates keep their last values, 0.0 before any fix.
 */
package com.calvetec.fieldnotesv3.ui.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class TrackLocationActivity extends BaseActivity implements LocationListener {

    private LocationManager mLocationManager;

    protected double mLatitude;

    protected double mLongitude;

    /**
     * Accuracy radius in metres of the fix currently held; a smaller value is better.
     */
    private float mBestLocationAccuracy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FieldNotes", "Stopping location listener.");
        startLocationListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("FieldNotes", "Stopping location listener.");
        mLocationManager.removeUpdates(this);
    }

    private void startLocationListener() {
        Log.i("FieldNotes", "Starting GPS location listener.");

        // Reset to the largest float so that the first fix after each resume is always taken.
        mBestLocationAccuracy = Float.MAX_VALUE;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Only providers the device lists are requested, since asking LocationManager for an
            // unknown provider throws IllegalArgumentException.
            List<String> providers = mLocationManager.getAllProviders();
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // Minimum time 0 ms and minimum distance 10 m between updates; both providers feed
                // the same onLocationChanged.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, this);
            }

            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix replaces the held one only if it is strictly more accurate: an 8 m fix replaces a
        // 12 m one, but a later 12 m fix is ignored even after the device moves.
        if (location.getAccuracy() < mBestLocationAccuracy) {
            mLongitude = location.getLongitude();
            mLatitude = location.getLatitude();
            mBestLocationAccuracy = location.getAccuracy();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("FieldNotes", "Location provider is disabled: " + provider);

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("FieldNotes", "Location provider is enabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("FieldNotes", "Location provider onStatusChanged: " + provider + " = " + status);
    }

}
