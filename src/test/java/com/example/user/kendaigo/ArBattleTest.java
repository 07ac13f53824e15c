/*
 * Robolectric tests that drive the AR battle end to end. Each test opens the map and moves the GPS
 * fix to about 15 m south of a character. It then taps the character's marker to start
 * CameraPreviewActivity and plays the host's part: it brings up the overlay and GL surfaces and
 * calls onDrawFrame by hand with a proxy GL10. Static state in GLRenderer, CameraPreviewActivity
 * and CameraOverlayView outlives each test, so setUp resets it first. Sensor readings and location
 * fixes go in through GameHost. Results are read from the gauge, sounds, toasts, preferences and
 * the model's position. The helpers run in the order map, walk, open, surface, and leave must come
 * before a character is opened again.
 */
package com.example.user.kendaigo;

import static android.os.Looper.getMainLooper;
import static com.example.user.kendaigo.GameHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.example.user.objloader.Figure;
import com.example.user.objloader.Object3D;
import com.example.user.objloader.Vector3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The AR battle, opened by tapping a character's marker on the map from 15 m south of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.DeviceAssets.class)
public class ArBattleTest {
    /**
     * Titles under which MapsActivity.profsList holds the three characters. In these tests the
     * professor has an .obj model and three enemies, the robot a Collada model, and the student
     * only an icon.
     */
    private static final String PROF = "教授A", ROBOT = "ロボット", STUDENT = "学生";
    /**
     * Degrees of latitude for standing south of a character: 0.000135 × π/180 × 6 371 000 m ≈ 15.0
     * m. That is why the model stands at posZ 15 and the overlay shows 15.0 m.
     */
    private static final double SOUTH = 0.000135;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences where tests preset DESTROYED, DESTROYEDALL and ATTACKPOWER and read back what a
     * battle saved.
     */
    private final SharedPreferences prefs = GameHost.prefs();
    /**
     * Texts and bitmaps from the most recent draw(); cleared at the start of each one.
     */
    private final List<Object> drawn = new ArrayList<>();
    private MapsActivity maps;
    private ActivityController<CameraPreviewActivity> controller;
    private CameraPreviewActivity battle;
    private GLRenderer renderer;
    private CameraOverlayView overlay;
    private ProgressBar gauge;
    private int width, height;
    /**
     * True between surface() and leave(), so tearDown destroys the overlay surface only when a
     * test left it up.
     */
    private boolean drawing;
    /** The device's GL: what glReadPixels finds under a touch (0: nothing drawn there). */
    private int pixel = 0xff808080;
    /**
     * The proxy answers glReadPixels by writing pixel as an int at index 0 of argument 6, the
     * pixels buffer; every other GL call does nothing and returns null. Setting pixel to 0 makes a
     * tap find nothing drawn under it.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels")) ((ByteBuffer) args[6]).putInt(0, pixel);
                return null;
            });

    @Before
    public void setUp() {
        // what the battles of earlier tests left in the statics
        Object3D.is_loaded = false;
        GLRenderer.model = new Object3D();
        ReflectionHelpers.setStaticField(GLRenderer.class, "sunmodel", new Object3D());
        GLRenderer.enemymodels.clear();
        GLRenderer.is_model_drawn = false;
        CameraPreviewActivity.explosionPointsSize.clear();
        CameraPreviewActivity.explosionPoints3D2.clear();
        CameraPreviewActivity.explosionPoints3D2Large.clear();
        CameraPreviewActivity.explosionPoints3D2withoutEffect.clear();
        CameraPreviewActivity.mCameraOrientation = new CameraOrientation();
        CameraPreviewActivity.setTexpcsdata(new HashMap<>());
        CameraPreviewActivity.setTexpcsanim(new HashMap<>());
        CameraOverlayView.escapeBtn = null;
        GameHost.prepare();
        // The default phone has an accelerometer and a magnetometer but no gyro; the gyro tests
        // call phone(true) before fighting.
        phone(false);
        // Sets view angles of 62.5 degrees across and 48 degrees down on the shadow camera's
        // parameters before any battle opens a camera.
        final Camera camera = Camera.open();
        final Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("vertical-view-angle", "48.0");
        camera.setParameters(parameters);
        camera.release();
    }

    @After
    public void tearDown() {
        // Takes down an overlay surface the test left drawing, so it does not run on after the
        // test.
        if (drawing) overlay.surfaceDestroyed(overlay.getHolder());
    }

    /** The phone's sensors, and the flags Splash sets from them. */
    private void phone(boolean gyro) {
        // With a gyro the phone lists gyroscope, rotation vector and linear acceleration; without
        // one it lists only accelerometer and magnetic field.
        GameHost.sensors(gyro ? new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_LINEAR_ACCELERATION} : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD});
        Splash.gyro_available = gyro;
        // No step detector is reported, so the step test feeds linear acceleration readings
        // instead.
        Splash.stepdetector_available = false;
    }

    private LatLngBean map(String title) {
        // Starts MapsActivity and idles the main looper so its posted work finishes before the
        // character is looked up by title.
        maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return MapsActivity.profsList.get(title);
    }

    /** Walks to 15 m south of the character. */
    private LatLngBean walk(LatLngBean character) {
        // Sets the fix SOUTH degrees below the character at the same longitude. The character is
        // returned so calls chain, as in walk(map(title)).
        GameHost.fix(character.getLatitude() - SOUTH, character.getLongitude());
        return character;
    }

    /** Taps the character's marker: the battle starts. */
    private void open(LatLngBean character) {
        // onMarkerClick must report the click as handled. The battle is then built from the intent
        // recorded on the map's shadow.
        assertTrue(maps.onMarkerClick(character.getMarker()));
        controller = Robolectric.buildActivity(CameraPreviewActivity.class, shadowOf(maps).getNextStartedActivity()).setup();
        battle = controller.get();
        // mGLRenderer is private to the activity, so reflection reads it.
        renderer = ReflectionHelpers.getField(battle, "mGLRenderer");
        // The content view's first child holds the battle's views: index 2 is the overlay and
        // index 3 the gauge. A change in child order breaks these casts.
        final ViewGroup layout = (ViewGroup) ((ViewGroup) battle.findViewById(android.R.id.content)).getChildAt(0);
        overlay = (CameraOverlayView) layout.getChildAt(2);
        gauge = (ProgressBar) layout.getChildAt(3);
        width = battle.getResources().getDisplayMetrics().widthPixels;
        // The height is taken from the activity's dispHeight_px rather than from the display
        // metrics, and it is the height passed to every projection here.
        height = CameraPreviewActivity.dispHeight_px;
    }

    /** Walks up to the character and taps it; the battle's surfaces come up. */
    private LatLngBean fight(String title) throws Exception {
        final LatLngBean character = walk(map(title));
        open(character);
        surface();
        return character;
    }

    /** The host's part: the surfaces come up, the loaders finish, a frame and the overlay are drawn. */
    private void surface() throws Exception {
        overlay.surfaceCreated(overlay.getHolder());
        drawing = true;
        // The renderer gets the proxy GL and the window size before the loaders are awaited.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        // Waits for the model loaders before the first frame, so that frame and every later one
        // see the loaded model and enemies.
        GameHost.awaitLoaders(CameraPreviewActivity.mCameraOverlayView2);
        renderer.onDrawFrame(gl);
        draw();
    }

    /** Draws the overlay on a canvas that notes the texts and placed bitmaps. */
    private void draw() throws Exception {
        drawn.clear();
        // drawBoard gets a canvas over a new bitmap the size of the window. Its drawText and
        // drawBitmap(Bitmap, Matrix, Paint) record into drawn without painting; other draw calls
        // paint as usual.
        overlay.drawBoard(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn.add(bitmap);
            }
        });
    }

    private void leave() {
        // The surface goes first, then the flag is cleared, then the activity is paused, stopped
        // and destroyed, so the next open builds a new battle.
        overlay.surfaceDestroyed(overlay.getHolder());
        drawing = false;
        controller.pause().stop().destroy();
    }

    /** A finger at x, y of the window. */
    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; the event goes through the activity's own
        // dispatch.
        battle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Taps where the point is seen: the renderer picks at the end of its next frame, the gauge shows it on the one after. */
    private void tapAt(Vector3 point) {
        renderer.onDrawFrame(gl);
        // DisplayPoint3 projects the world point into window x and y, using the view of the frame
        // just drawn.
        final int[] xy = GLRenderer.DisplayPoint3(point, height, width);
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(MotionEvent.ACTION_UP, xy[0], xy[1]);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
    }

    /** The middle of the character, standing from the ground up to its top. */
    private Vector3 middle(float top) {
        // x and z follow the figure, so the point moves with the model after a step or a fix.
        return new Vector3(GLRenderer.model.figure.posX, top / 2, GLRenderer.model.figure.posZ);
    }

    /** The i-th enemy, flown to that place. */
    private enemyModel enemy(int i, float x, float y, float z) {
        final enemyModel enemy = GLRenderer.enemymodels.get(i);
        // Only the position is replaced. The same enemyModel is returned so tests can check
        // stillalive on it later.
        enemy.position = new Vector3(x, y, z);
        return enemy;
    }

    /** Hits the enemy in plain view, above the character, until it explodes; returns the hits taken. */
    private int kill(enemyModel enemy) {
        // Before every tap the enemy is put back at (0, 3, 10), ahead of the player and above the
        // line of sight, because tapAt draws frames in which it can move. The cap of nine taps
        // ends the loop if hits stop landing. In these tests the count is 1 for the first two
        // enemies and 3 for the third.
        int hits = 0;
        for (; enemy.stillalive() && hits < 9; hits++) {
            enemy.position = new Vector3(0, 3, 10);
            tapAt(enemy.position);
        }
        return hits;
    }

    private ShadowSoundPool sounds() {
        // Shadow of the activity's sound pool; its wasResourcePlayed tells whether ting, step2,
        // magiccure2 or swish1 has played.
        return shadowOf(CameraPreviewActivity.mSoundEffectPool);
    }

    private int gaugeColour() {
        // Idles the main looper so pending UI work lands first. The colour comes from the progress
        // layer's colour filter as 0xAARRGGBB: green 0xff00ff00, yellow 0xffffff00, red
        // 0xffff0000.
        shadowOf(getMainLooper()).idle();
        return ((PorterDuffColorFilter) ((LayerDrawable) gauge.getProgressDrawable())
                .findDrawableByLayerId(android.R.id.progress).getColorFilter()).getColor();
    }

    /** The toast the battle keeps for the character's fall. */
    private String keptToast() {
        // Shows the battle's stored toast again and returns its text, so a test can read that
        // message even after later toasts.
        CameraPreviewActivity.tst.show();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private List<DataSource> recordPlayed() {
        final List<DataSource> played = new ArrayList<>();
        // Records every media source prepared from now on and gives it a 1000 ms duration, so
        // tests can see which track was chosen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return played;
    }

    private DataSource bundledTrack() {
        // The bundled track as a resource URI, for comparing with the sources recordPlayed
        // collects.
        return DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.bgm_maoudamashii_neorock81cut));
    }

    @Test
    public void opensWithTheCameraTheDownloadedBgmAndTheModelTowardTheCharacter() throws Exception {
        final List<DataSource> played = recordPlayed();
        final LatLngBean student = map(STUDENT);
        final File bgm = new File(app.getFilesDir(), "student.ogg");
        // A one-byte student.ogg is written to the files folder and set as the student's BGM name.
        // The battle then plays that file and not the bundled track.
        Files.write(bgm.toPath(), new byte[]{1});
        student.setBGMString(bgm.getName());
        open(walk(student));
        surface();
        assertNotNull(CameraPreviewActivity.mCamera);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.no_camera_no_play)));
        assertTrue(played.contains(DataSource.toDataSource(app, Uri.fromFile(bgm))));
        assertFalse(played.contains(bundledTrack()));
        // The student is 15 m north of the player, which puts the model at x 0 and z 15, within
        // 0.2.
        assertEquals(0, GLRenderer.model.figure.posX, 0.2);
        assertEquals(15, GLRenderer.model.figure.posZ, 0.2);
        assertEquals(student.getMessage(), keptToast());
    }

    @Test
    public void withoutCameraItToastsAndPlaysTheBundledTrackForAnAlreadyDeadCharacter() {
        // With no camera info, the battle has no camera: it shows the no_camera_no_play toast and
        // goes on.
        ShadowCamera.clearCameraInfo();
        final List<DataSource> played = recordPlayed();
        // DESTROYEDALL holds a JSON array of titles. Listing the student marks it dead before the
        // battle opens, so the kept toast reads already_dead and the bundled track plays.
        prefs.edit().putString("DESTROYEDALL", "[\"" + STUDENT + "\"]").commit();
        open(walk(map(STUDENT)));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_camera_no_play)));
        assertTrue(played.contains(bundledTrack()));
        assertEquals(app.getString(R.string.already_dead), keptToast());
    }

    private void assertSeenInTheMiddle(float x, float y, float z) {
        // Draws a frame, then checks that the point projects to the window centre within 2 pixels,
        // that is, the camera looks straight at it.
        renderer.onDrawFrame(gl);
        final int[] xy = GLRenderer.DisplayPoint3(new Vector3(x, y, z), height, width);
        assertEquals(width / 2, xy[0], 2);
        assertEquals(height / 2, xy[1], 2);
    }

    @Test
    public void withGyroTheRotationVectorAndGyroAreFused() throws Exception {
        phone(true);
        fight(STUDENT);
        // held upright, the camera facing east
        send(Sensor.TYPE_ROTATION_VECTOR, 0, .5f, -.5f, -.5f, .5f);
        // Two still gyro readings 20 ms apart, with timestamps in nanoseconds, start the gyro's
        // clock with zero rates.
        send(Sensor.TYPE_GYROSCOPE, 1000000000L, 0, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 1020000000L, 0, 0, 0);
        // Facing east is azimuth π/2 and level is pitch 0; the point 10 m along -x at eye height
        // is then dead ahead.
        assertEquals(Math.PI / 2, CameraPreviewActivity.mCameraOrientation.Azimuth, 0.01);
        assertEquals(0, CameraPreviewActivity.mCameraOrientation.Pitch, 0.01);
        assertSeenInTheMiddle(-10, CameraPreviewActivity.USERHEIGHT, 0);
        // a quarter turn to the left in a second: the gyro outvotes the rotation vector
        send(Sensor.TYPE_GYROSCOPE, 2020000000L, 0, (float) (Math.PI / 2), 0);
        assertEquals(0, CameraPreviewActivity.mCameraOrientation.Azimuth, 0.01);
        assertSeenInTheMiddle(0, CameraPreviewActivity.USERHEIGHT, 10);
    }

    @Test
    public void withoutGyroTheCompassAndAccelerometerTurnTheViewGradually() throws Exception {
        fight(STUDENT);
        // held upright, the camera facing east: north is to the phone's left, down is its -y
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, -20, -40, 0);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f, 0);
        // Azimuth follows at once from a single pair of readings.
        assertEquals(Math.PI / 2, CameraPreviewActivity.mCameraOrientation.Azimuth, 0.01);
        renderer.onDrawFrame(gl);
        // the view follows through a low-pass: it has not turned there yet
        assertTrue(Math.abs(GLRenderer.DisplayPoint3(new Vector3(-10, CameraPreviewActivity.USERHEIGHT, 0), height, width)[0] - width / 2) > width);
        // Sixty more identical accelerometer readings let the filtered view settle on east.
        for (int i = 0; i < 60; i++) send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f, 0);
        assertSeenInTheMiddle(-10, CameraPreviewActivity.USERHEIGHT, 0);
    }

    @Test
    public void aStepAndALocationFixMoveThePlayer() throws Exception {
        phone(true);
        fight(STUDENT);
        // Location and the model's distance before the step, kept for comparison.
        final double latitude = CameraPreviewActivity.deviceLocationCPA.getLatitude();
        final double longitude = CameraPreviewActivity.deviceLocationCPA.getLongitude();
        final float distance = GLRenderer.model.figure.posZ;
        // walking north, the phone goes up, down, up and down again
        for (float[] phase : new float[][]{{8, 1}, {6, -2}, {6, 2}, {4, -2}}) {
            // Each phase is a count of readings and a z acceleration, sent 50 ms apart: 8 at +1, 6
            // at -2, 6 at +2, 4 at -2, 1.2 s in all. The battle counts this as one step.
            for (int i = 0; i < phase[0]; i++) {
                send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 1, phase[1]);
                Thread.sleep(50);
            }
        }
        assertTrue(sounds().wasResourcePlayed(R.raw.step2));
        // One 0.7 m step north adds 0.7 / 6 371 000 rad of latitude, about 6.3e-6 degrees, and
        // brings the character 0.7 m nearer.
        assertEquals(latitude + Math.toDegrees(0.7 / 6371000), CameraPreviewActivity.deviceLocationCPA.getLatitude(), 1e-8);
        assertEquals(longitude, CameraPreviewActivity.deviceLocationCPA.getLongitude(), 1e-9);
        assertEquals(distance - 0.7, GLRenderer.model.figure.posZ, 0.05);

        // 0.00005 degrees north is about 5.56 m.
        final double north = latitude + 0.00005;
        GameHost.fix(north, longitude);
        // Right after the fix the location has moved less than halfway there, so a fix is
        // approached over time.
        assertTrue(CameraPreviewActivity.deviceLocationCPA.getLatitude() < latitude + 0.000025);
        // Idles until the location reaches the fix.
        GameHost.idleUntil(() -> Math.abs(CameraPreviewActivity.deviceLocationCPA.getLatitude() - north) < 1e-9);
        assertEquals(north, CameraPreviewActivity.deviceLocationCPA.getLatitude(), 1e-9);
        Thread.sleep(100);
        // The fix is measured from the starting latitude, so the step's 0.7 m is taken into it:
        // the model ends 5.55 m nearer than at first, within 0.05.
        assertEquals(distance - 5.55, GLRenderer.model.figure.posZ, 0.05);
    }

    @Test
    public void anIconOnlyCharacterIsABoxWithoutEnemiesNorSunWhenTheSunIsOff() throws Exception {
        // With show_sun off, the sun model keeps a height of 0.
        Splash.properties.setProperty("show_sun", "false");
        final LatLngBean student = fight(STUDENT);
        final Figure box = GLRenderer.model.figure;
        final Bitmap icon = BitmapFactory.decodeResource(app.getResources(), student.getIcon());
        // The box keeps the icon's width-to-height ratio.
        assertEquals((float) icon.getWidth() / icon.getHeight(), box.w / box.h, 1e-6);
        assertTrue(Object3D.is_loaded);
        assertEquals("", student.get3DFile());
        assertTrue(GLRenderer.enemymodels.isEmpty());
        assertEquals(0, ((Object3D) ReflectionHelpers.getStaticField(GLRenderer.class, "sunmodel")).figure.h, 0);
    }

    @Test
    public void anObjModelIsCachedAsObjxAndLoadedFromItNextTime() throws Exception {
        final LatLngBean prof = fight(PROF);
        final File objx = new File(app.getFilesDir(), "sample_obj.objx");
        // After the first load, the character's 3D file points at the .objx written beside the
        // .obj.
        assertEquals(objx.getPath(), prof.get3DFile());
        assertTrue(objx.length() > 0);
        final Figure figure = GLRenderer.model.figure;
        // maxradius_mm is half the largest dimension, scaled so the figure's height is 1800 mm. A
        // figure 2 wide, 1 high and 1 long gives 2 / 2 × 1800 / 1 = 1800.
        assertEquals(Math.max(figure.w, Math.max(figure.h, figure.l)) / 2 * 1800 / figure.h, figure.maxradius_mm, 0.01);
        assertEquals(3, GLRenderer.enemymodels.size());
        // The sun model is sized to 1000 mm.
        assertEquals(1000, ((Object3D) ReflectionHelpers.getStaticField(GLRenderer.class, "sunmodel")).figure.maxradius_mm, 0);

        leave();
        // With the .obj deleted, the reopened battle can get the model only from the .objx. A new
        // Figure of the same height shows it was read back.
        assertTrue(new File(app.getFilesDir(), "sample_obj.obj").delete());
        open(prof);
        surface();
        assertNotSame(figure, GLRenderer.model.figure);
        assertEquals(figure.h, GLRenderer.model.figure.h, 0);
    }

    @Test
    public void aColladaModelIsCachedWithTexturesAndTexanimAndADefeatedOneHasNoEnemies() throws Exception {
        // Listing the robot in DESTROYED gives it no enemies in the battle.
        prefs.edit().putString("DESTROYED", "[\"" + ROBOT + "\"]").commit();
        final LatLngBean robot = walk(map(ROBOT));
        final File folder = new File(app.getFilesDir(), "sample_dae");
        // texanim sits in the model's folder: a comment line, a blank line, then a name with u0
        // and u v pairs. The 0.25 from this line is read back into texpcsanim under skin.
        Files.write(new File(folder, "texanim").toPath(), "# u0, then u v pairs\n\nskin 0.5 0 0.25 0 0.5\n".getBytes());
        open(robot);
        surface();
        final File daex = new File(app.getFilesDir(), "sample_dae.daex");
        assertEquals(daex.getPath(), robot.get3DFile());
        // After caching, the .dae file and its folder are gone, so the .daex must carry the 84
        // bytes of the png and the texanim data.
        assertFalse(new File(app.getFilesDir(), "sample_dae.dae").exists());
        assertFalse(folder.exists());
        assertEquals(84, CameraPreviewActivity.getTexpcsdata().get("sample_dae/sample_dae.png").length);
        assertEquals(0.25f, CameraPreviewActivity.getTexpcsanim().get("skin")[1][1], 0);
        assertTrue(GLRenderer.model.figure.h > 0);
        assertTrue(GLRenderer.enemymodels.isEmpty());

        leave();
        // Clearing both maps before reopening makes the second battle restore them from the .daex
        // alone.
        CameraPreviewActivity.setTexpcsdata(new HashMap<>());
        CameraPreviewActivity.setTexpcsanim(new HashMap<>());
        open(robot);
        surface();
        assertEquals(84, CameraPreviewActivity.getTexpcsdata().get("sample_dae/sample_dae.png").length);
        assertEquals(0.25f, CameraPreviewActivity.getTexpcsanim().get("skin")[1][1], 0);
    }

    @Test
    public void aMissingOrUnreadableCachedModelLeavesTheCharacterOutAndTheBattleOn() throws Exception {
        final LatLngBean prof = walk(map(PROF));
        final File unreadable = new File(app.getFilesDir(), "cut.objx");
        Files.write(unreadable.toPath(), new byte[]{1, 2, 3});
        // One path that does not exist and one three-byte file that is too short for an object
        // stream. Each leaves the figure with height 0, yet the battle still gets its three
        // enemies.
        for (File objx : new File[]{new File(app.getFilesDir(), "gone.objx"), unreadable}) {
            prof.set3DFile(objx.getPath());
            open(prof);
            surface();
            assertEquals(0, GLRenderer.model.figure.h, 0);
            assertEquals(3, GLRenderer.enemymodels.size());
            leave();
        }
    }

    @Test
    public void enemiesProtectTheCharacterUntilKilledThenItFadesRecoversAndFalls() throws Exception {
        final LatLngBean prof = fight(PROF);
        // The professor is 1.8 m tall, so its middle is at 0.9.
        final Vector3 middle = middle(1.8f);
        // All three enemies are moved 20 m behind the player, out of the line of sight, so the tap
        // reaches the character.
        for (int i = 0; i < 3; i++) enemy(i, 0, 5, -20);
        tapAt(middle);
        // While enemies live, the character is shielded: the tap only plays ting, and the gauge
        // stays at 100 and green.
        assertTrue(sounds().wasResourcePlayed(R.raw.ting));
        assertEquals(100, gauge.getProgress());
        assertEquals(0xff00ff00, gaugeColour());

        // The first two enemies fall to one hit each and the third takes three; magiccure2 plays
        // only once the last one is gone.
        assertEquals(1, kill(GLRenderer.enemymodels.get(0)));
        // After a kill the overlay draws the explosion's first frame, the compass and the distance
        // 15.0 m.
        draw();
        assertTrue(drawn.contains(MapsActivity.explosion.frame(0)));
        assertTrue(drawn.contains(ReflectionHelpers.getField(overlay, "compassbmp")));
        assertTrue(drawn.contains("15.0 m"));
        assertEquals(1, kill(GLRenderer.enemymodels.get(1)));
        assertFalse(sounds().wasResourcePlayed(R.raw.magiccure2));
        assertEquals(3, kill(GLRenderer.enemymodels.get(2)));
        assertTrue(sounds().wasResourcePlayed(R.raw.magiccure2));

        tapAt(middle);
        // With the shield gone, a hit takes the gauge from 100 to 60.
        assertEquals(60, gauge.getProgress(), 1);
        final long hit = System.currentTimeMillis();
        Thread.sleep(500);
        renderer.onDrawFrame(gl);
        // The gauge regains 0.03 per millisecond, 30 per second, so after 500 ms it reads about
        // 75.
        assertEquals(60 + (System.currentTimeMillis() - hit) * 0.03, gauge.getProgress(), 2);
        tapAt(middle);
        // A second hit turns the gauge yellow; nothing is saved yet.
        assertEquals(0xffffff00, gaugeColour());
        assertFalse(prefs.contains("DESTROYEDALL"));
        // Up to three more taps bring it to 0 and red. The professor is then saved in both
        // DESTROYED and DESTROYEDALL, ATTACKPOWER rises to 2, and the professor's message is
        // toasted.
        for (int i = 0; i < 3 && gauge.getProgress() > 0; i++) tapAt(middle);
        assertEquals(0xffff0000, gaugeColour());
        assertEquals("[\"" + PROF + "\"]", prefs.getString("DESTROYED", null));
        assertEquals("[\"" + PROF + "\"]", prefs.getString("DESTROYEDALL", null));
        assertEquals(2f, prefs.getFloat("ATTACKPOWER", 0), 0);
        assertEquals(prof.getMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapPicksTheNearestThingHit() throws Exception {
        fight(PROF);
        final Vector3 middle = middle(1.8f);
        // on the line of sight to the character's middle: one before it, one behind it
        final enemyModel before = enemy(0, 0, 1.6f - 0.7f * 8 / 15, 8), behind = enemy(1, 0, 1.6f - 0.7f * 25 / 15, 25);
        enemy(2, 0, 5, -20);
        // pixel 0 makes glReadPixels report nothing drawn, so the tap hits nothing and the nearer
        // enemy survives.
        pixel = 0;
        tapAt(middle);
        assertTrue(before.stillalive());
        pixel = 0xff808080;
        // With a pixel drawn, the nearest thing hit, the enemy at 8 m, takes the hit, and no ting
        // plays.
        tapAt(middle);
        assertFalse(before.stillalive());
        assertFalse(sounds().wasResourcePlayed(R.raw.ting));
        // The next tap reaches the character, still shielded by the enemy behind it, so ting plays
        // and that enemy is untouched.
        tapAt(middle);
        assertTrue(sounds().wasResourcePlayed(R.raw.ting));
        assertTrue(behind.stillalive());
    }

    @Test
    public void anEnemyReachingThePlayerEndsTheGameAndHitsThenOnlyTing() throws Exception {
        fight(PROF);
        // gameovercount is 25 until an enemy reaches the player; up to 2000 frames are drawn while
        // waiting for it to drop.
        for (int i = 0; i < 2000 && GLRenderer.gameovercount == 25; i++) renderer.onDrawFrame(gl);
        assertTrue(GLRenderer.gameovercount < 25);
        for (int i = 0; i < 3; i++) kill(GLRenderer.enemymodels.get(i));
        // After the game is over, killing every enemy plays no magiccure2, and a hit on the
        // character only plays ting and leaves the gauge at 100.
        assertFalse(sounds().wasResourcePlayed(R.raw.magiccure2));
        tapAt(middle(1.8f));
        assertTrue(sounds().wasResourcePlayed(R.raw.ting));
        assertEquals(100, gauge.getProgress());
    }

    @Test
    public void aRaisedAttackPowerFellsAMinorCharacterSavedOnlyAmongAll() throws Exception {
        prefs.edit().putFloat("ATTACKPOWER", 2f).commit();
        fight(STUDENT);
        // At attack power 2 the student drops from 100 to 20 in one hit, and to 0 with the next.
        tapAt(middle(1.7f));
        assertEquals(20, gauge.getProgress(), 1);
        tapAt(middle(1.7f));
        assertEquals(0, gauge.getProgress());
        // A minor character is saved only in DESTROYEDALL; DESTROYED stays unset and the attack
        // power stays 2.
        assertEquals("[\"" + STUDENT + "\"]", prefs.getString("DESTROYEDALL", null));
        assertNull(prefs.getString("DESTROYED", null));
        assertEquals(2f, prefs.getFloat("ATTACKPOWER", 0), 0);
    }

    private static List<Thread> sensorChecks() {
        final List<Thread> checks = new ArrayList<>();
        // Picks the checkSensorDeviation threads out of every live thread in the JVM.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CameraOverlayView.checkSensorDeviation) checks.add(t);
        return checks;
    }

    @Test
    public void oneSensorCheckRunsThroughTheBattleAndEndsWithIt() throws Exception {
        final List<Thread> earlier = sensorChecks();
        fight(STUDENT);
        for (int i = 0; i < 3; i++) tapAt(middle(1.7f));
        final List<Thread> running = sensorChecks();
        // Threads left by earlier tests are taken out, so only the checks this battle started are
        // counted.
        running.removeAll(earlier);
        assertEquals(1, running.size());
        leave();
        // After leave, the check must end within 3 s.
        running.get(0).join(3000);
        assertFalse(running.get(0).isAlive());
    }

    @Test
    public void explosionsPlayOnTheImageViewTheyStartOn() {
        // A plain activity hosts two image views. Each kind of explosion, started on its own view,
        // must leave that view's drawable running.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        final ImageView large = new ImageView(activity), small = new ImageView(activity);
        layout.addView(large);
        layout.addView(small);
        activity.setContentView(layout);
        new Explosion(activity).start(large);
        new ExplosionWithoutEffect(activity).start(small);
        // Idling the looper lets posted work run before the drawables are checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(((AnimationDrawable) large.getDrawable()).isRunning());
        assertTrue(((AnimationDrawable) small.getDrawable()).isRunning());
    }

    @Test
    public void theEscapeButtonOrTheBackKeyLeavesTheBattle() throws Exception {
        final LatLngBean student = walk(map(STUDENT));
        // The same character is opened twice, left once by the escape button and once by the back
        // key.
        for (int way = 0; way < 2; way++) {
            open(student);
            surface();
            if (way == 0) {
                // the middle of where the overlay draws the button
                final int[] at = new int[2];
                overlay.getLocationInWindow(at);
                // The button's rect is in overlay coordinates, so the overlay's position in the
                // window is added.
                final int x = at[0] + CameraOverlayView.escapeBtn.rect.centerX(), y = at[1] + CameraOverlayView.escapeBtn.rect.centerY();
                touch(MotionEvent.ACTION_DOWN, x, y);
                // Pressing alone does not finish the battle; the release does, and swish1 is not
                // played.
                assertFalse(battle.isFinishing());
                touch(MotionEvent.ACTION_UP, x, y);
                assertFalse(sounds().wasResourcePlayed(R.raw.swish1));
            } else {
                // onKeyDown must report the back key as handled.
                assertTrue(battle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            }
            assertTrue(battle.isFinishing());
            leave();
            // no longer moved by location fixes
            final Location where = CameraPreviewActivity.deviceLocationCPA;
            // After leaving, a new fix halfway toward the character must not replace
            // deviceLocationCPA.
            GameHost.fix(student.getLatitude() - SOUTH / 2, student.getLongitude());
            Thread.sleep(200);
            assertSame(where, CameraPreviewActivity.deviceLocationCPA);
        }
    }
}
