/*
 * Runs the app's start path under Robolectric with native graphics and prints what a player would
 * see. Splash is set up, its next started intent opens MapsActivity, two GPS fixes about 5.6 m
 * apart are fed, and the main looper is drained. Next, the loaded character names, the camera
 * target, the markers and every shown toast are printed. Last, the window's decor view is drawn
 * into a bitmap and saved as target/map-screen.png. Nothing is asserted; the output is there to be
 * read.
 */
package com.example.user.kendaigo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/** The start command (README): Splash, then the map with two GPS fixes near the sample characters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreenRun {
    @Test
    public void run() throws Exception {
        GameHost.prepare();
        // The accelerometer and magnetic-field sensors are registered before any activity is
        // built, so the map has both compass inputs from the start.
        GameHost.sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        // MapsActivity is built from the intent Splash itself started, so any extras Splash put on
        // it reach the map.
        final MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        GameHost.fix(GameHost.START_LAT, GameHost.START_LNG);
        GameHost.fix(GameHost.START_LAT + 0.00005, GameHost.START_LNG);
        // Idling the main looper runs the work the two fixes posted before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Characters loaded: " + MapsActivity.profsList.keySet());
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        System.out.println("Camera at " + map.getCameraPosition().target.latitude + ", "
                                + map.getCameraPosition().target.longitude);
                        // Only the user marker has a null title, so it prints as "(you)".
                        // Invisible character markers are still listed and get the "(hidden)"
                        // flag.
                        for (Marker m : map.getMarkers()) {
                            System.out.println("Marker: " + (m.getTitle() == null ? "(you)" : m.getTitle())
                                    + (m.isVisible() ? "" : " (hidden)"));
                        }
                    }
                });
        // This idle lets the onMapReady callback run and print before the toasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is held in a private field of the toast's shadow, so it is read by
            // reflection.
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
        }

        final View screen = maps.getWindow().getDecorView();
        // The qualifiers give a screen of 360 × 640 dp at 2 px per dp, which is 720 × 1280 px. The
        // decor view's size sets the bitmap's size.
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target/ must already exist under the
        // working directory. The quality value 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/map-screen.png");
    }
}
