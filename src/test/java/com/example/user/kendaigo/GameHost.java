package com.example.user.kendaigo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** The host's part in job tests: what the phone, its owner and Android give the game. */
public class GameHost {
    public static final double START_LAT = 34.8250538, START_LNG = 132.9762933;

    /**
     * What MapsActivity needs to start: Splash's settings, the device's settings, sounds and the bound service;
     * and MapsActivity's statics as a new process has them (Robolectric keeps them between tests).
     */
    public static void prepare() {
        final Application app = RuntimeEnvironment.getApplication();
        MapsActivity.profsList.clear();
        MapsActivity.list_baseurl.clear();
        MapsActivity.profsDestroyed = null;
        MapsActivity.deviceLocation = null;
        ReflectionHelpers.setStaticField(MapsActivity.class, "previousLocation", null);
        ReflectionHelpers.setStaticField(MapsActivity.class, "previous_time", 0L);
        // else the activities of earlier tests still get the broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Splash.properties.setProperty("use_remote_markerdata", "false");
        Splash.properties.setProperty("show_sun", "true");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.buildService(LocationService.class).create().get().onBind(intent));
    }

    /** A GPS fix two seconds after the last one (the service asks for one a second), stamped with the host's clock. */
    public static void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, with short sleeps for background threads and the server, until done (at most 10 s). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** AssetManager.list as a device has it: the names right in the folder (Robolectric adds sub-folders' files). */
    @Implements(AssetManager.class)
    public static class DeviceAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            final Set<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) names.add(name.split("/")[0]);
            return names.toArray(new String[0]);
        }
    }
}
