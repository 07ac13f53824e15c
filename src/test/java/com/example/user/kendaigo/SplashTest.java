/*
 * Runs Splash under Robolectric and checks the static state it leaves before it hands over to
 * MapsActivity. That state covers the sensor flags, the settings from the settings.properties
 * asset, the white wall image and, in remote mode, the file listing from a server that GameHost
 * serves from a temporary folder. Each test waits until Splash is finishing, and most then check
 * that its next started activity is MapsActivity. The remote tests replace the settings asset
 * through the RemoteSettings shadow, and the static settings and listing are cleared after every
 * test.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        GameHost.stopServing();
        // Splash.properties and MapsActivity.list_baseurl are static, so they are emptied here to
        // keep one test's settings and listing out of the next test.
        Splash.properties.clear();
        MapsActivity.list_baseurl.clear();
    }

    private static Splash start() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The looper is driven until Splash reports that it is finishing, so everything Splash did
        // before finishing is in place for the checks.
        GameHost.idleUntil(splash::isFinishing);
        return splash;
    }

    private static void assertOpensTheMap(Splash splash) {
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutGyroAndStepDetectorLoadsTheSettingsAndOpensTheMap() throws Exception {
        final Splash splash = start();
        assertFalse(Splash.gyro_available);
        assertFalse(Splash.stepdetector_available);
        assertEquals("false", Splash.properties.getProperty("use_remote_markerdata"));
        assertEquals("true", Splash.properties.getProperty("show_sun"));
        // A pixel value of -1 is 0xFFFFFFFF, which is opaque white.
        assertEquals(-1, BitmapFactory.decodeByteArray(Splash.whitewall, 0, Splash.whitewall.length).getPixel(0, 0));
        // In local mode no listing is made.
        assertTrue(MapsActivity.list_baseurl.isEmpty());
        assertOpensTheMap(splash);
    }

    @Test
    public void withGyroAndStepDetectorSetsBothFlags() throws Exception {
        // The gyroscope and step detector are registered before Splash is built, so Splash finds
        // them.
        GameHost.sensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_STEP_DETECTOR);
        start();
        assertTrue(Splash.gyro_available);
        assertTrue(Splash.stepdetector_available);
    }

    @Test
    @Config(shadows = RemoteSettings.class)
    public void inRemoteModeListsTheServersFilesBeforeOpeningTheMap() throws Exception {
        final File files = folder.newFolder("gamedev");
        // The served folder holds a marker data file, a model file and a subfolder. The listing
        // expects the subfolder as "chara/" and the files by their bare names, in the asserted
        // order.
        new File(files, "markerdataKGO.json").createNewFile();
        new File(files, "chara.obj").createNewFile();
        new File(files, "chara").mkdir();
        GameHost.serve(files);
        assertOpensTheMap(start());
        assertEquals("[chara/, chara.obj, markerdataKGO.json]", MapsActivity.list_baseurl.toString());
    }

    @Test
    @Config(shadows = RemoteSettings.class)
    public void inRemoteModeWithoutTheServerStillOpensTheMap() throws Exception {
        // The server is started and stopped at once, so nothing answers the listing request.
        // Splash must still open the map and leave the list empty.
        GameHost.serve(folder.getRoot()).stop();
        assertOpensTheMap(start());
        assertTrue(MapsActivity.list_baseurl.isEmpty());
    }

    /** The settings file as a developer sets it for the remote marker data. */
    @Implements(AssetManager.class)
    public static class RemoteSettings extends ShadowArscAssetManager14 {
        /**
         * The shadowed AssetManager instance, which the reflector uses for every other asset.
         */
        @RealObject
        AssetManager real;

        @Implementation
        protected InputStream open(String fileName, int accessMode) throws IOException {
            // Only settings.properties is replaced, with remote marker data on and the sun shown.
            if (fileName.equals("settings.properties")) {
                return new ByteArrayInputStream("use_remote_markerdata=true\nshow_sun=true\n".getBytes());
            }
            // Every other asset goes through the @Direct reflector. It calls AssetManager's own
            // open rather than this shadow again, which avoids endless recursion.
            return reflector(AssetManagerReflector.class, real).open(fileName, accessMode);
        }
    }

    @ForType(AssetManager.class)
    interface AssetManagerReflector {
        @Direct
        InputStream open(String fileName, int accessMode) throws IOException;
    }
}
