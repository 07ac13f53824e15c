package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import stubs.GameFileServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameFileServer server;

    @After
    public void tearDown() {
        GameFileServer.proxyTo(null);
        if (server != null) server.stop();
        Splash.properties.clear();
        MapsActivity.list_baseurl.clear();
    }

    private Splash start() {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static void assertOpensTheMap(Splash splash) {
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutGyroAndStepDetectorLoadsTheSettingsAndOpensTheMap() {
        final Splash splash = start();
        assertFalse(Splash.gyro_available);
        assertFalse(Splash.stepdetector_available);
        assertEquals("false", Splash.properties.getProperty("use_remote_markerdata"));
        assertEquals("true", Splash.properties.getProperty("show_sun"));
        assertEquals(-1, BitmapFactory.decodeByteArray(Splash.whitewall, 0, Splash.whitewall.length).getPixel(0, 0));
        assertTrue(MapsActivity.list_baseurl.isEmpty());
        assertOpensTheMap(splash);
    }

    @Test
    public void withGyroAndStepDetectorSetsBothFlags() {
        final SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        start();
        assertTrue(Splash.gyro_available);
        assertTrue(Splash.stepdetector_available);
    }

    @Test
    @Config(shadows = RemoteSettings.class)
    public void inRemoteModeListsTheServersFilesBeforeOpeningTheMap() throws Exception {
        final File files = folder.newFolder("gamedev");
        new File(files, "markerdataKGO.json").createNewFile();
        new File(files, "chara.obj").createNewFile();
        new File(files, "chara").mkdir();
        server = new GameFileServer();
        server.start(files);
        GameFileServer.proxyTo(server);

        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        for (int i = 0; i < 100 && shadowOf(splash).getNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        assertEquals("[chara/, chara.obj, markerdataKGO.json]", MapsActivity.list_baseurl.toString());
    }

    @Test
    @Config(shadows = RemoteSettings.class)
    public void inRemoteModeWithoutTheServerStillOpensTheMap() throws Exception {
        server = new GameFileServer();
        server.start(folder.getRoot());
        server.stop();
        GameFileServer.proxyTo(server);
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MapsActivity.list_baseurl.isEmpty());
    }

    /** The settings file as a developer sets it for the remote marker data. */
    @Implements(AssetManager.class)
    public static class RemoteSettings extends ShadowArscAssetManager14 {
        @RealObject
        AssetManager real;

        @Implementation
        protected InputStream open(String fileName, int accessMode) throws IOException {
            if (fileName.equals("settings.properties")) {
                return new ByteArrayInputStream("use_remote_markerdata=true\nshow_sun=true\n".getBytes());
            }
            return reflector(AssetManagerReflector.class, real).open(fileName, accessMode);
        }
    }

    @ForType(AssetManager.class)
    interface AssetManagerReflector {
        @Direct
        InputStream open(String fileName, int accessMode) throws IOException;
    }
}
