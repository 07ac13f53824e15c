package com.example.user.kendaigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.GameFileServer;

/** The host's part in job tests: what the phone, its owner and Android give the game. */
public class GameHost {
    public static final double START_LAT = 34.8250538, START_LNG = 132.9762933;
    private static GameFileServer server;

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

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
    }

    /** The phone gets sensors of these types. */
    public static SensorManager sensors(int... types) {
        final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        return sensors;
    }

    /** An event of the phone's sensor of that type. */
    public static void send(int type, long time, float... values) {
        final SensorManager sensors = sensors();
        final Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(time).build(), sensor);
    }

    /** The game's server on these files, the JVM's http proxy pointed at it; stopServing() ends it. */
    public static GameFileServer serve(File files) throws IOException {
        server = new GameFileServer();
        server.start(files);
        GameFileServer.proxyTo(server);
        return server;
    }

    public static void stopServing() {
        GameFileServer.proxyTo(null);
        if (server != null) server.stop();
        server = null;
    }

    /** Waits for the GL work queued on the view so far (the renderer's loaders). */
    public static void awaitLoaders(MultiContextGLSurfaceView view) throws InterruptedException {
        final CountDownLatch loaded = new CountDownLatch(1);
        view.requestAsyncGLEvent((context, gl) -> loaded.countDown());
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
    }

    /** The .daex cache of a .dae as GLRenderer writes it: model, animation, alpha blending, textures, texture animation. */
    @SuppressWarnings("unchecked")
    public static void writeDaex(byte[] dae, File daex, ArrayList<Integer> alphaBlending,
                                 Map<String, byte[]> textures, Map<String, float[][]> texanim) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(daex))) {
            final AnimatedModelData raw = ColladaLoader.loadColladaModel(new ByteArrayInputStream(dae), 3);
            out.writeObject(raw);
            final Object[] built = ColladaLoader.buildAnimatedModel(raw);
            out.writeObject(ColladaLoader.populateAnimatedModel(new ByteArrayInputStream(dae),
                    (List<Object3DData>) built[1], (AnimatedModelData) built[0]));
            out.writeObject(alphaBlending);
            out.writeObject(textures);
            out.writeObject(texanim);
        }
    }

    /** The media players created from now on. */
    public static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    public static int playing(List<MediaPlayer> players) {
        int n = 0;
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
        return n;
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
