/*
 * Bound-only location source: a client binds, gets the instance through LocationServiceBinder,
 * calls startUpdatingLocation, and may switch isLogging or read locationList directly. These two
 * public fields are therefore state shared with the bound component. Updates are removed only in
 * onDestroy.
 */
package com.example.user.kendaigo;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Bound service of the GPS fixes: each fix goes out as the local broadcast "LocationUpdated"
 * (extra "location") and is added to locationList while isLogging is true.
 */
public class LocationService extends Service implements LocationListener {
    public boolean isLogging = false;
    public ArrayList<Location> locationList = new ArrayList<>();
    private final IBinder binder = new LocationServiceBinder();

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Uses GPS only, asking for at most one fix per 1000 ms with no minimum distance, so a device
     * that stays still still gets fixes.
     */
    public void startUpdatingLocation() {
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is broadcast whether or not it is logged.
        if (isLogging) locationList.add(location);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("LocationUpdated").putExtra("location", location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
