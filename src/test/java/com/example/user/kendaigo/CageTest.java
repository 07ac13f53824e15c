package com.example.user.kendaigo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private CageActivity cage;
    private long time = SystemClock.uptimeMillis();

    @Before
    public void reset() {
        MapsActivity.profsList.clear();
        MapsActivity.profsDestroyed = null;
        MapsActivity.allCharactersDestroyed = null;
        Object3D.is_loaded = false;
        GL20ModelEx1.pinchScale = 1f;
        GL20ModelEx1.flingAccumX = GL20ModelEx1.flingAccumY = GL20ModelEx1.rotationV_X = GL20ModelEx1.rotationV_Y = 0f;
        GameHost.prepare();
    }

    /** Starts the map with these caught characters (JSON lists, as the game saves them) and clicks its cage button. */
    private void openCage(String destroyed, String allDestroyed) {
        app.getSharedPreferences("MY_PREF", 0).edit().putString("DESTROYED", destroyed)
                .putString("DESTROYEDALL", allDestroyed).commit();
        final MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.cage).performClick();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        cage = Robolectric.buildActivity(CageActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((ListView) cage.findViewById(R.id.list_view)).getChildAt(position);
    }

    private int colour(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private int colour(int drawable) {
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }

    @Test
    public void cageListsImportantOnesThenHiddenOnesWithTheirImagesPowerAndMusic() throws Exception {
        // a character shown by a downloaded icon, kept in prefs; another whose icon never came
        final byte[] icon = IOUtils.toByteArray(app.getAssets().open("sample_dae/sample_dae.png"));
        app.getSharedPreferences("MY_PREF", 0).edit().putFloat("ATTACKPOWER", 2f)
                .putString("cat", Base64.encodeToString(icon, Base64.DEFAULT)).commit();
        openCage("[\"ロボット\",\"教授A\"]", "[\"学生\",\"教授A\",\"幻の猫\",\"ロボット\"]");
        // (set after the map loaded the marker data, as a remote Icon naming no drawable would give)
        MapsActivity.profsList.get("幻の猫").setIcon(0);
        MapsActivity.profsList.get("幻の猫").setIconString("cat");
        MapsActivity.profsList.get("学生").setIcon(0);
        cage = Robolectric.buildActivity(CageActivity.class, cage.getIntent()).setup().get();

        assertEquals(app.getString(R.string.caught_so_far), text(cage, R.id.titleText));
        assertEquals(app.getString(R.string.attack_coe) + ": x2.0", text(cage, R.id.itemText));
        final String hidden = app.getString(R.string.hidden_chr);
        final String[] titles = {"ロボット", "教授A", hidden + "学生", hidden + "幻の猫"};
        final int[] colours = {colour(R.drawable.defgeomarker), colour(R.drawable.professor),
                colour(R.drawable.professor), BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(0, 0)};
        assertNotEquals(colours[0], colours[1]);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.text)).getText().toString());
            assertEquals(colours[i], colour(row(i)));
        }
        int playing = 0;
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) playing++;
        assertEquals(1, playing);
    }

    @Test
    public void cageTitleSaysEmptyOrNoDataYet() {
        openCage(null, null);
        assertEquals(app.getString(R.string.its_empty), text(cage, R.id.titleText));
        assertEquals(app.getString(R.string.attack_coe) + ": x1.0", text(cage, R.id.itemText));
        // remote marker data that has not come yet
        Splash.properties.setProperty("use_remote_markerdata", "true");
        MapsActivity.profsDestroyed = MapsActivity.allCharactersDestroyed = null;
        openCage(null, null);
        assertEquals("まだデータが得られていません", text(cage, R.id.titleText));
        assertEquals(0, ((ListView) cage.findViewById(R.id.list_view)).getCount());
    }
}
