/*
 * Runs as a sticky Android service that listens for location fixes from both the network and GPS
 * providers and republishes each one inside the app. Listeners are registered in onCreate and
 * removed in onDestroy, so they last as long as the service does. Each fix is written to the
 * shared Constants.currentLocation field and announced by a local "gotLocation" broadcast. That
 * broadcast carries only the provider name, so receivers read the position from the field. Bound
 * clients reach the service through MyBinder, and the service stops itself once they unbind.
 */
package com.alnorio.cabs9211.Location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alnorio.cabs9211.Utils.Constants;

public class FetchLocationService extends Service {

    private static final String TAG = "FetchLocationService";
    /**
     * Minimum time in milliseconds and minimum distance in meters, passed to
     * requestLocationUpdates for both providers.
     */
    private static final long LOCATION_INTERVAL = 100L;
    private static final float LOCATION_DISTANCE = 5.0f;
    private LocationManager mLocationManager = null;

    private IBinder mBinder = new MyBinder();

    public FetchLocationService() {
    }

    /**
     * Index 0 listens to GPS and index 1 to network; onCreate registers each by these indexes, and
     * onDestroy removes both.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Only the provider name travels in the intent; the fix itself is handed over through
     * Constants.currentLocation, which is set before sending so receivers find it there.
     */
    public void sendBroadcastMessage(Location location, double totalDistance) {

        Intent intent = new Intent("gotLocation");
        intent.putExtra("locationType", location.getProvider());
        Constants.currentLocation = location;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the listeners.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        initializeLocationManager();
        // Each provider is registered in its own try, so a missing permission or an absent
        // provider on one side still lets the other deliver fixes.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        if (mLocationManager != null) {
            // Both listeners are removed, including one whose registration failed; any failure is
            // logged and the loop moves on.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }

    }

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        // Called back when location changes
        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            double distance = 0;
            if (location != mLastLocation) {
                distance = mLastLocation.distanceTo(location);
            }
            // set copies the fix into the stored object instead of keeping a reference to the one
            // the system passed.
            mLastLocation.set(location);
            sendBroadcastMessage(location, distance);
        }

        // Called when the provider is disabled by the user
        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        // Called when the provider is enabled by the user
        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        // Called when the provider status changes. This method is called when
        // a provider is unable to fetch a location or if the provider has recently
        // become available after a period of unavailability.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.v(TAG, "in onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // onUnbind runs after every client has disconnected, and stopSelf then ends the service,
        // so onDestroy removes the listeners; returning true asks for onRebind on a later bind.
        stopSelf();
        return true;
    }


    /**
     * Lets a client in the same process reach the service object directly.
     */
    public class MyBinder extends Binder {
        public FetchLocationService getService() {
            return FetchLocationService.this;
        }
    }
}
