package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static Location fix(double latitude, int second) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // the service asks for a fix a second at most
        location.setElapsedRealtimeNanos(second * 1000000000L);
        location.setLongitude(132.9762933);
        return location;
    }

    @Test
    public void broadcastsEachFixAndLogsItOnlyWhileLogging() {
        final LocationService service = Robolectric.buildService(LocationService.class).create().get();
        final List<Double> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(((Location) intent.getParcelableExtra("location")).getLatitude());
            }
        }, new IntentFilter("LocationUpdated"));
        service.startUpdatingLocation();
        final LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(manager).simulateLocation(fix(34.825, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.locationList.size());

        service.isLogging = true;
        shadowOf(manager).simulateLocation(fix(34.826, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[34.825, 34.826]", received.toString());
        assertEquals(1, service.locationList.size());
        assertEquals(34.826, service.locationList.get(0).getLatitude(), 0);
    }
}
