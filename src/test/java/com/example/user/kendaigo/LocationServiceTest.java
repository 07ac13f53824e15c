/*
 * Checks that LocationService broadcasts every location fix on the local "LocationUpdated" action,
 * but adds a fix to its locationList only while isLogging is set. A receiver on the service's
 * LocalBroadcastManager collects the latitude of each broadcast Location extra, so the broadcasts
 * and the log can be compared after two fixes.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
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
        // Updates start before any fix is fed, so both fixes reach the service. The first fix, at
        // 34.825, arrives while isLogging is still false.
        service.startUpdatingLocation();

        GameHost.fix(34.825, GameHost.START_LNG);
        assertEquals(0, service.locationList.size());

        // Setting the public field turns logging on between the two fixes. The broadcast list then
        // holds both latitudes in order, while the log holds only the second one, 34.826.
        service.isLogging = true;
        GameHost.fix(34.826, GameHost.START_LNG);
        assertEquals("[34.825, 34.826]", received.toString());
        assertEquals(1, service.locationList.size());
        assertEquals(34.826, service.locationList.get(0).getLatitude(), 0);
    }
}
