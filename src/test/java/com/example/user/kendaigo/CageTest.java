/*
 * Robolectric tests that drive the game's cage screen and its 3D model viewer from start to end.
 * Each test saves the caught-character lists in prefs, starts MapsActivity, clicks its cage button
 * and builds CageActivity from the intent that click started. Viewer tests then click a cage row
 * and build GL20ModelEx1 from the next intent. They pull its renderer out by reflection and call
 * surface creation, size, the loader wait and a frame by hand, because no GL thread runs. The
 * fields are filled in order, openCage before view, and touch events share one clock that moves 10
 * ms per event.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.user.objloader.GLES;
import com.example.user.objloader.ObjLoader;
import com.example.user.objloader.Object3D;
import com.example.user.objloader.Objx_writer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native graphics make decoded bitmaps carry real pixels, which the centre-colour checks compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<MediaPlayer> players;
    private CageActivity cage;
    private ActivityController<GL20ModelEx1> viewer;
    private GLRendererCage renderer;
    /**
     * down keeps the time of the last ACTION_DOWN and is reused as the down time of every later
     * event of that gesture.
     */
    private long time = SystemClock.uptimeMillis(), down;

    @Before
    public void reset() {
        // The viewer keeps these in statics, and Robolectric keeps statics between tests, so an
        // earlier test's pinch or fling would leak in without this.
        GL20ModelEx1.pinchScale = 1f;
        GL20ModelEx1.flingAccumX = GL20ModelEx1.flingAccumY = GL20ModelEx1.rotationV_X = GL20ModelEx1.rotationV_Y = 0f;
        GameHost.prepare();
    }

    /** Starts the map with these caught characters (JSON lists, as the game saves them). */
    private MapsActivity map(String destroyed, String allDestroyed) {
        // commit writes synchronously, so the activity reads the values during setup; a null value
        // removes the key, as the empty-cage test needs.
        GameHost.prefs().edit().putString("DESTROYED", destroyed)
                .putString("DESTROYEDALL", allDestroyed).commit();
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    private void openCage(MapsActivity maps) {
        maps.findViewById(R.id.cage).performClick();
        // The listener is set after the map has started, so the list holds only players created
        // from here on, which the cage creates.
        players = GameHost.players();
        cage = Robolectric.buildActivity(CageActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
    }

    /** The characters' models in the app's files as the AR battle leaves them: .objx; .daex with textures and their animation. */
    private void modelFiles() throws Exception {
        GLES.context = app;
        new Objx_writer(ObjLoader.load("sample_obj.obj@Assets"), new File(app.getFilesDir(), "sample_obj.objx").getPath());
        // One alpha-blending entry, one texture keyed by its asset path and one texture animation
        // keyed by the file name, as the viewer test then finds under "sample_dae.png".
        GameHost.writeDaex(IOUtils.toByteArray(app.getAssets().open("sample_dae.dae")),
                new File(app.getFilesDir(), "sample_dae.daex"), new ArrayList<>(Collections.singletonList(1)),
                new HashMap<>(Collections.singletonMap("sample_dae/sample_dae.png",
                        IOUtils.toByteArray(app.getAssets().open("sample_dae/sample_dae.png")))),
                new HashMap<>(Collections.singletonMap("sample_dae.png", new float[][]{{2}, {0, 0}, {0.5f, 0}})));
    }

    /** Clicks that row of the cage; runs the viewer it opens, its surface as the host makes it, and a frame. */
    private void view(int row) throws Exception {
        final ListView list = cage.findViewById(R.id.list_view);
        // Each call replaces viewer and renderer, so later checks see only the newest viewer.
        list.performItemClick(list.getChildAt(row), row, row);
        viewer = Robolectric.buildActivity(GL20ModelEx1.class, shadowOf(cage).getNextStartedActivity()).setup();
        renderer = ReflectionHelpers.getField(GL20ModelEx1.glView, "mRenderer");
        // GL arguments are null and the size is 360 by 640, portrait.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 360, 640);
        // Without this wait the frame could draw before the loaders have set the model that
        // model() reads.
        GameHost.awaitLoaders(GL20ModelEx1.glView);
        renderer.onDrawFrame(null);
    }

    private Object3D model() {
        return ReflectionHelpers.getField(renderer, "model");
    }

    /** Fingers at x0, y0, x1, y1..., 10 ms after the last event. */
    private void touch(int action, float... xy) {
        // Two numbers make one finger, so touch(ACTION_MOVE, 50, 300, 350, 300) gives two
        // pointers; an odd last number is dropped.
        final int n = xy.length / 2;
        final MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        final MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second finger keeps id 1 through a whole
            // gesture.
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        time += 10;
        // For example, a DOWN at clock T+10 sets down to T+10, and the MOVE after it is stamped
        // T+20 with down time T+10.
        if (action == MotionEvent.ACTION_DOWN) down = time;
        viewer.get().dispatchTouchEvent(MotionEvent.obtain(down, time, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((ListView) cage.findViewById(R.id.list_view)).getChildAt(position);
    }

    /**
     * The centre pixel serves as a fingerprint to tell images apart.
     */
    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int colour(int drawable) {
        return centre(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    @Test
    public void cageListsImportantOnesThenHiddenOnesWithTheirImagesPowerAndMusic() throws Exception {
        // a character shown by a downloaded icon, kept in prefs; another whose icon never came
        final byte[] icon = IOUtils.toByteArray(app.getAssets().open("sample_dae/sample_dae.png"));
        // ATTACKPOWER 2 shows as "x2.0", and the Base64 icon is stored under the key that
        // setIconString names below.
        app.getSharedPreferences("MY_PREF", 0).edit().putFloat("ATTACKPOWER", 2f)
                .putString("cat", Base64.encodeToString(icon, Base64.DEFAULT)).commit();
        // Rows come out as the first list in its order, then the rest of the second list in its
        // order, marked as hidden.
        final MapsActivity maps = map("[\"ロボット\",\"教授A\"]", "[\"学生\",\"教授A\",\"幻の猫\",\"ロボット\"]");
        // as a remote Icon naming no drawable leaves them
        MapsActivity.profsList.get("幻の猫").setIcon(0);
        MapsActivity.profsList.get("幻の猫").setIconString("cat");
        MapsActivity.profsList.get("学生").setIcon(0);
        openCage(maps);

        assertEquals(app.getString(R.string.caught_so_far), text(cage, R.id.titleText));
        assertEquals(app.getString(R.string.attack_coe) + ": x2.0", text(cage, R.id.itemText));
        final String hidden = app.getString(R.string.hidden_chr);
        final String[] titles = {"ロボット", "教授A", hidden + "学生", hidden + "幻の猫"};
        final int[] colours = {colour(R.drawable.defgeomarker), colour(R.drawable.professor),
                colour(R.drawable.professor), centre(BitmapFactory.decodeByteArray(icon, 0, icon.length))};
        // If these were equal, the row checks could not tell the two drawables apart.
        assertNotEquals(colours[0], colours[1]);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.text)).getText().toString());
            assertEquals(colours[i], centre(((BitmapDrawable) ((ImageView) row(i).findViewById(R.id.image)).getDrawable()).getBitmap()));
        }
        // The cage starts exactly one player.
        assertEquals(1, GameHost.playing(players));
    }

    @Test
    public void cageTitleSaysEmptyOrNoDataYet() {
        // Both keys are removed; with no ATTACKPOWER saved the coefficient shows x1.0.
        openCage(map(null, null));
        assertEquals(app.getString(R.string.its_empty), text(cage, R.id.titleText));
        assertEquals(app.getString(R.string.attack_coe) + ": x1.0", text(cage, R.id.itemText));
        // remote marker data that has not come yet
        Splash.properties.setProperty("use_remote_markerdata", "true");
        // The first map filled these statics, so they are cleared to act as remote data that has
        // not arrived.
        MapsActivity.profsDestroyed = MapsActivity.allCharactersDestroyed = null;
        openCage(map(null, null));
        assertEquals("まだデータが得られていません", text(cage, R.id.titleText));
        assertEquals(0, ((ListView) cage.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void viewerShowsTheMessageAndTheModelFromFilesOrIconScaledToItsHeight() throws Exception {
        modelFiles();
        openCage(map("[\"ロボット\",\"教授A\"]", "[\"教授A\",\"ロボット\",\"幻の猫\"]"));
        // Row 1 is 教授A. 1.8 / 1.6 = 1.125 scales its 1.6 height to 1.8.
        view(1);
        assertEquals("よく来たね。私を倒してみなさい。", text(viewer.get(), R.id.textViewModel));
        assertEquals(1.6f, model().figure.h, 1e-5f);
        assertEquals(900f, model().figure.maxradius_mm, 1e-2f);
        assertEquals(1.8f / 1.6f, model().scale.y, 1e-5f);

        view(0);
        // The .daex written above loads as one object with one texture.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(renderer, "objects")).size());
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(renderer, "textures")).size());
        assertNotNull(CameraPreviewActivity.getTexpcsanim().get("sample_dae.png"));
        // the Z_UP box is 2 high and 1 deep: sized by its height
        assertEquals(2f, model().figure.h, 1e-5f);
        // 1.5 / 2 = 0.75 scales the height of 2 to 1.5.
        assertEquals(1.5f / 2f, model().scale.y, 1e-5f);
        // A second frame with the animated model must draw as well.
        renderer.onDrawFrame(null);

        // Row 2 is the hidden character: its model is 0.75 wide with a 250 mm radius and a scale
        // of 0.5.
        view(2);
        assertEquals("にゃー。見つかってしまった。", text(viewer.get(), R.id.textViewModel));
        assertEquals(0.75f, model().figure.w, 1e-5f);
        assertEquals(250f, model().figure.maxradius_mm, 1e-2f);
        assertEquals(0.5f, model().scale.y, 1e-5f);
    }

    @Test
    public void gesturesTurnSpinZoomAndPanTheModel() throws Exception {
        modelFiles();
        openCage(map("[\"教授A\"]", "[\"教授A\"]"));
        view(0);
        final float[] expected = new float[16];
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        // 50 px of horizontal drag turns the model 5 degrees about y, 0.1 degree per pixel.
        Matrix.setRotateM(expected, 0, 5, 0, 1, 0);
        assertArrayEquals(expected, GL20ModelEx1.mAccumulatedRotation, 1e-5f);
        // let go while moving fast: a spin that turns it a frame and slows by 0.3 a frame
        touch(MotionEvent.ACTION_MOVE, 250, 300);
        touch(MotionEvent.ACTION_UP, 250, 300);
        final float spin = GL20ModelEx1.rotationV_X;
        assertTrue(spin < -1);
        final float[] before = GL20ModelEx1.mAccumulatedRotation.clone();
        renderer.onDrawFrame(null);
        assertEquals(spin + 0.3f, GL20ModelEx1.rotationV_X, 1e-4f);
        Matrix.setRotateM(expected, 0, -spin - 0.3f, 0, 1, 0);
        // The frame's turn is applied before the rotation already built up; with spin -2, it turns
        // 1.7 degrees and the speed becomes -1.7.
        Matrix.multiplyMM(expected, 0, expected.clone(), 0, before, 0);
        assertArrayEquals(expected, GL20ModelEx1.mAccumulatedRotation, 1e-5f);
        // a tap stops the spin and the auto-rotation
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals(0f, GL20ModelEx1.rotationV_X, 0f);
        final float angle = model().rotate.y;
        renderer.onDrawFrame(null);
        assertEquals(angle, model().rotate.y, 0f);
        // A second tap starts the auto-rotation again at 0.3 a frame.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        renderer.onDrawFrame(null);
        assertEquals(angle + 0.3f, model().rotate.y, 1e-5f);
        // pinch out (taken up at 300 px apart, so 400 px zooms 4/3), then drag both fingers 400 px right and 200 px up
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 50, 300, 350, 300);
        touch(MotionEvent.ACTION_MOVE, 0, 300, 400, 300);
        // Both fingers move 400 px right and 200 px up, which the position checks map to 1 and 0.5
        // units.
        touch(MotionEvent.ACTION_MOVE, 400, 100, 800, 100);
        touch(MotionEvent.ACTION_POINTER_UP | second, 400, 100, 800, 100);
        touch(MotionEvent.ACTION_UP, 400, 100);
        renderer.onDrawFrame(null);
        // 1.125 × 4/3 = 1.5.
        assertEquals(1.8f / 1.6f * 4 / 3, model().scale.y, 1e-4f);
        assertEquals(1f, model().position.x, 1e-5f);
        assertEquals(0.5f, model().position.y, 1e-5f);
        // Pausing resets the zoom and the pan totals to their start values.
        viewer.pause();
        assertEquals(1f, GL20ModelEx1.pinchScale, 0f);
        assertEquals(0f, GL20ModelEx1.flingAccumX, 0f);
        assertEquals(0f, GL20ModelEx1.flingAccumY, 0f);
    }
}
