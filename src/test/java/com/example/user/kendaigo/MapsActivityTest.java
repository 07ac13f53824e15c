/*
 * Drives MapsActivity under Robolectric with the DeviceAssets shadow and checks the game on the
 * map: which characters load and how saved progress is cut down to them, and how fixes move the
 * user, show or hide characters and add up walked distance. Further tests cover the compass, the
 * search and marker-tap toasts, the back-key dialog, and how models, icon and BGM reach the app's
 * files. Characters come either from the bundled data or, through startRemote, from a local server
 * that GameHost runs over a per-test copy of the /gameserver resources. Fixes are fed with
 * GameHost.fix. Results are read from MapsActivity's static fields, the map's markers, the toasts
 * and the preferences returned by prefs().
 */
package com.example.user.kendaigo;

import static com.example.user.kendaigo.GameHost.START_LAT;
import static com.example.user.kendaigo.GameHost.START_LNG;
import static com.example.user.kendaigo.GameHost.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;

import com.example.user.objloader.ObjLoader;
import com.example.user.objloader.Objx_writer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.DeviceAssets.class)
public class MapsActivityTest {
    /**
     * The hidden character. It has no marker until it is met, yet it is counted by the search
     * while unseen.
     */
    private static final String CAT = "幻の猫";
    // about 5.6 m north
    private static final double STEP = 0.00005;
    /**
     * Each test gets a fresh folder, removed afterwards, so served files can be copied and changed
     * freely.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        GameHost.prepare();
    }

    @After
    public void tearDown() {
        // Stops any server a test started, so the next test begins without one.
        GameHost.stopServing();
    }

    private static MapsActivity start() {
        // setup() takes the activity through create, start and resume, so it is running when
        // returned.
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    private static GoogleMap map(MapsActivity activity) {
        // A one-slot array lets the lambda store the map. Idling the looper runs the callback, and
        // null is returned if the map never became ready.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker user(GoogleMap map) {
        // The user marker is the only marker without a title. The method returns null if the user
        // marker is not on the map yet.
        for (Marker m : map.getMarkers()) if (m.getTitle() == null) return m;
        return null;
    }

    private static Marker marker(String title) {
        // Throws if no loaded character has this title. Returns null for a character that has not
        // been placed yet, as CAT is before it is met.
        return MapsActivity.profsList.get(title).getMarker();
    }

    // a jump is ignored once; a second fix at the same place is taken
    private static void teleport(double latitude) {
        GameHost.fix(latitude, START_LNG);
        GameHost.fix(latitude, START_LNG);
    }

    private static void assertToast(String text) {
        // Only the latest toast is compared; earlier toasts are not checked.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private File gameServerFiles() throws Exception {
        final File files = folder.newFolder();
        // The copy keeps the test resources untouched when a test writes archives into the folder.
        // Turning the resource URI into a File needs the resources to be on the file system, not
        // inside a jar.
        FileUtils.copyDirectory(new File(getClass().getResource("/gameserver").toURI()), files);
        return files;
    }

    // the server on files, listed in MapsActivity.list_baseurl as Splash lists it, and the map in remote mode
    private MapsActivity startRemote(File files) throws Exception {
        // Directories get a trailing slash, so a folder m_dae is listed as "m_dae/".
        for (File f : files.listFiles()) MapsActivity.list_baseurl.add(f.getName() + (f.isDirectory() ? "/" : ""));
        GameHost.serve(files);
        // The remote setting is in place before the activity is built.
        Splash.properties.setProperty("use_remote_markerdata", "true");
        return start();
    }

    /**
     * Saved lists are filtered on load, not copied as they are. "gone" drops out of both lists. 学生
     * is a loaded character, yet it also drops out of DESTROYED while it stays in DESTROYEDALL.
     */
    @Test
    public void bundledCharactersLoadWithSavedProgressCutToThem() {
        prefs().edit().putString("DESTROYED", "[\"教授A\",\"学生\",\"gone\"]")
                .putString("DESTROYEDALL", "[\"学生\",\"gone\"]").commit();
        start();
        assertEquals(new HashSet<>(Arrays.asList("教授A", "ロボット", "学生", CAT, "案内板")),
                MapsActivity.profsList.keySet());
        assertEquals("[教授A]", MapsActivity.profsDestroyed.toString());
        assertEquals("[学生]", MapsActivity.allCharactersDestroyed.toString());
    }

    @Test
    public void serverCharactersLoadWithSavedProgressCutToThem() throws Exception {
        // 教授A is not a server character, so only obj remains from the saved list.
        prefs().edit().putString("DESTROYED", "[\"obj\",\"教授A\"]").commit();
        startRemote(gameServerFiles());
        // The server's character data arrives asynchronously. profsDestroyed becomes non-null once
        // that data is loaded, so the test waits for it.
        GameHost.idleUntil(() -> MapsActivity.profsDestroyed != null);
        assertEquals(new HashSet<>(Arrays.asList("obj", "objx", "objz", "dae", "daez", "daex")),
                MapsActivity.profsList.keySet());
        assertEquals("[obj]", MapsActivity.profsDestroyed.toString());
    }

    @Test
    public void fixesFromSplashMoveTheUserShowNearCharactersAndDrawThePath() {
        // The map starts from the intent Splash would send, as it does on a real start.
        final Intent next = shadowOf(Robolectric.buildActivity(Splash.class).setup().get()).getNextStartedActivity();
        final GoogleMap map = map(Robolectric.buildActivity(MapsActivity.class, next).setup().get());
        GameHost.fix(START_LAT, START_LNG);
        assertEquals(new LatLng(START_LAT, START_LNG), user(map).getPosition());
        for (String title : new String[]{"教授A", "ロボット", "学生", "案内板"}) assertTrue(marker(title).isVisible());
        assertNull(marker(CAT));
        // The first fix makes the device vibrate.
        assertTrue(shadowOf(MapsActivity.vib).isVibrating());

        GameHost.fix(START_LAT + STEP, START_LNG);
        final LatLng walked = new LatLng(START_LAT + STEP, START_LNG);
        assertEquals(walked, user(map).getPosition());
        // The two fixes, about 5.6 m apart, become the points of the first polyline.
        assertEquals(Arrays.asList(new LatLng(START_LAT, START_LNG), walked), map.getPolylines().get(0).getPoints());
        // walked distance near each character but the signboard
        assertEquals(new HashSet<>(Arrays.asList("教授A", "ロボット", "学生", CAT)),
                new Gson().fromJson(prefs().getString("CUMDIST", null), HashMap.class).keySet());
        // ALREADYMET is written once the user has met characters.
        assertNotNull(prefs().getString("ALREADYMET", null));

        // a jump of 33 m is a GPS error
        GameHost.fix(START_LAT + 7 * STEP, START_LNG);
        assertEquals(walked, user(map).getPosition());

        // The user ends up about 1.1 km north. 教授A is hidden there, while the signboard stays
        // visible at that distance.
        teleport(START_LAT + 0.01);
        assertEquals(new LatLng(START_LAT + 0.01, START_LNG), user(map).getPosition());
        assertFalse(marker("教授A").isVisible());
        assertTrue(marker("案内板").isVisible());
    }

    @Test
    public void hiddenCharacterIsMetOnlyWhenWalkingAfterEnoughDistanceAndStaysMet() {
        // CAT starts with a saved walked distance of 200.
        prefs().edit().putString("CUMDIST", "{\"" + CAT + "\":200}").commit();
        final ActivityController<MapsActivity> first = Robolectric.buildActivity(MapsActivity.class).setup();
        GameHost.fix(START_LAT, START_LNG);
        // Two fixes at the same place mean no walking, so CAT stays unmet despite its saved
        // distance.
        GameHost.fix(START_LAT, START_LNG);
        assertNull(marker(CAT));
        GameHost.fix(START_LAT + STEP, START_LNG);
        // One step of about 5.6 m reveals CAT without vibration and records it in ALREADYMET.
        assertTrue(marker(CAT).isVisible());
        assertFalse(shadowOf(MapsActivity.vib).isVibrating());
        assertEquals("[\"" + CAT + "\"]", prefs().getString("ALREADYMET", null));

        // The first activity is destroyed before a second one starts. The second activity then
        // shows CAT on its first fix, with no step taken.
        first.pause().stop().destroy();
        start();
        GameHost.fix(START_LAT, START_LNG);
        assertTrue(marker(CAT).isVisible());
    }

    @Test
    public void aStepAfterAMinutesPauseCountsNoWalkNearAHiddenCharacter() {
        start();
        GameHost.fix(START_LAT, START_LNG);
        // A minute passes with no fix before the step. The step then adds nothing, CUMDIST is
        // saved as an empty map, and CAT stays unmet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        GameHost.fix(START_LAT + STEP, START_LNG);
        assertNull(marker(CAT));
        assertEquals("{}", prefs().getString("CUMDIST", null));
    }

    @Test
    public void losingTheLocationServiceDropsIt() {
        // With this flag, Robolectric calls onServiceDisconnected when the activity unbinds, and
        // the test expects the static reference to be gone afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(true);
        final ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        assertNotNull(MapsActivity.locationService);
        controller.pause().stop().destroy();
        // Idling runs any disconnect callback that was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MapsActivity.locationService);
    }

    @Test
    public void compassTurnsTheCameraAndTheUserMarker() {
        // Both compass sensors exist before the activity starts, and a fix comes before the
        // readings.
        GameHost.sensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        final GoogleMap map = map(start());
        GameHost.fix(START_LAT, START_LNG);

        // lying flat, its top to the east
        GameHost.send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.8f);
        // Gravity lies entirely on z, and the field's horizontal part points along −x. North is
        // therefore at the device's left, so its top faces east, a bearing of 90°. The check
        // accepts any bearing strictly between 2 and 90, and the user marker must be rotated by
        // the same amount.
        GameHost.send(Sensor.TYPE_MAGNETIC_FIELD, 2, -20, 0, -40);
        final float bearing = map.getCameraPosition().bearing;
        assertTrue(String.valueOf(bearing), bearing > 2 && bearing < 90);
        assertEquals(bearing, user(map).getRotation(), 0);
    }

    @Test
    public void searchCountsCharactersWithin100mAndTellsTheProgress() {
        // With 教授A saved as destroyed, the progress reads 1 of 2. The count of 4 characters within
        // 100 m includes CAT, which has no marker yet.
        prefs().edit().putString("DESTROYED", "[\"教授A\"]").commit();
        final MapsActivity activity = start();
        GameHost.fix(START_LAT, START_LNG);
        activity.findViewById(R.id.search).performClick();
        assertToast("100m以内に隠れキャラも含め4人" + MapsActivity.BR + "出題者2人中1人から質問をもらいました");

        // Adding ロボット makes the progress 2 of 2, which gives the complete message. The second
        // search runs about 1.1 km north, where no one is within 100 m.
        MapsActivity.profsDestroyed.add("ロボット");
        teleport(START_LAT + 0.01);
        activity.findViewById(R.id.search).performClick();
        assertToast("100m以内には誰もいません" + MapsActivity.BR + "コンプリートですがまだ隠れキャラがいるかもしれません");
    }

    @Test
    public void searchBeforeTheServersDataSaysNoDataYet() throws Exception {
        // The empty root folder is served, so no character data arrives and the search says that
        // it has none.
        final MapsActivity activity = startRemote(folder.getRoot());
        GameHost.fix(START_LAT, START_LNG);
        activity.findViewById(R.id.search).performClick();
        assertToast("まだキャラクターのデータが得られていません");
    }

    @Test
    public void tapStartsTheBattleShowsASignOrAsksToComeCloser() {
        final MapsActivity activity = start();
        GameHost.fix(START_LAT, START_LNG);
        // Tapping the signboard returns false, shows its message and starts nothing. Tapping 教授A
        // within reach returns true, opens CameraPreviewActivity and records the character as
        // currentHitKey.
        assertFalse(activity.onMarkerClick(marker("案内板")));
        assertToast("ようこそキャンパスへ。キャラクターを探して歩こう。");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.onMarkerClick(marker("教授A")));
        assertEquals(CameraPreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("教授A", MapsActivity.currentHitKey);

        // From about 334 m north the signboard asks the user to come closer in metres. From about
        // 2.2 km north it asks in kilometres.
        teleport(START_LAT + 0.003);
        activity.onMarkerClick(marker("案内板"));
        assertToast("あと228m近づいてください");
        teleport(START_LAT + 0.02);
        activity.onMarkerClick(marker("案内板"));
        assertToast("あと2km近づいてください");
    }

    @Test
    public void bundledModelsAreCopiedToTheAppsFilesAndSet() throws Exception {
        final MapsActivity activity = start();
        GameHost.fix(START_LAT, START_LNG);
        final File files = activity.getFilesDir();
        // The bundled OBJ and DAE models are copied from the assets into the files directory
        // together with their material and texture folder. The beans then point at the copies.
        assertEquals(new File(files, "sample_obj.obj").getPath(), MapsActivity.profsList.get("教授A").get3DFile());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(files, "sample_obj/tex.png")),
                IOUtils.toByteArray(activity.getAssets().open("sample_obj/tex.png")));
        assertTrue(new File(files, "sample_obj.mtl").exists());
        assertEquals(new File(files, "sample_dae.dae").getPath(), MapsActivity.profsList.get("ロボット").get3DFile());
        assertTrue(new File(files, "sample_dae/sample_dae.png").exists());
    }

    @Test
    public void serverIconBgmAndModelsInEachFormAreFetched() throws Exception {
        final File srv = gameServerFiles();
        // m_objx.objx is built from the served OBJ, then packed with a texture into m_objz.objz.
        new Objx_writer(ObjLoader.load(new File(srv, "m_obj.obj").getPath()), new File(srv, "m_objx.objx").getPath());
        // a folder's file comes first, with no entry of its own for the folder
        zip(new File(srv, "m_objz.objz"), "m_objz/tex.png", new File(srv, "kgo_icon.png"), "m_objz.objx", new File(srv, "m_objx.objx"));
        final File dae = new File(srv, "m_dae.dae");
        // The DAE comes from the static_mesh.dae resource, and its texture is the server icon. The
        // daex is written from this DAE and then zipped into m_daez.daez.
        FileUtils.copyURLToFile(getClass().getResource("/static_mesh.dae"), dae);
        FileUtils.copyFile(new File(srv, "kgo_icon.png"), new File(srv, "m_dae/t.png"));
        GameHost.writeDaex(Files.readAllBytes(dae.toPath()), new File(srv, "m_daex.daex"),
                new ArrayList<>(), new HashMap<>(), new HashMap<>());
        zip(new File(srv, "m_daez.daez"), "m_daez.daex", new File(srv, "m_daex.daex"));
        final MapsActivity activity = startRemote(srv);
        // Waits for the server's character data before the first fix.
        GameHost.idleUntil(() -> MapsActivity.profsDestroyed != null);
        GameHost.fix(START_LAT, START_LNG);

        final File files = activity.getFilesDir();
        final LatLngBean obj = MapsActivity.profsList.get("obj");
        // Models, icon and BGM arrive in the background. The wait ends once every bean has a 3D
        // file, obj's icon equals Integer.MAX_VALUE, its BGM file is set, and the icon and the DAE
        // texture exist.
        GameHost.idleUntil(() -> {
            for (LatLngBean bean : MapsActivity.profsList.values()) if (bean.get3DFile().isEmpty()) return false;
            return obj.getIcon() == Integer.MAX_VALUE && obj.getBGMFile() != null
                    && new File(files, "kgo_icon.png").exists() && new File(files, "m_dae/t.png").exists();
        });
        // Each archive maps to the file it holds: objz maps to m_objz.objx and daez maps to
        // m_daez.daex, each extracted under its entry's name.
        final String[][] forms = {{"obj", "m_obj.obj"}, {"objx", "m_objx.objx"}, {"objz", "m_objz.objx"},
                {"dae", "m_dae.dae"}, {"daez", "m_daez.daex"}, {"daex", "m_daex.daex"}};
        for (String[] form : forms) {
            assertEquals(new File(files, form[1]).getPath(), MapsActivity.profsList.get(form[0]).get3DFile());
            assertTrue(form[1], new File(files, form[1]).length() > 0);
        }
        assertTrue(new File(files, "m_obj.mtl").exists());
        assertTrue(new File(files, "m_objz/tex.png").exists());
        assertTrue(new File(files, "kgo_icon.png").exists());
        assertTrue(new File(files, "m_dae/t.png").exists());

        // The icon is kept in the preferences as Base64 and decodes to a bitmap 2 px wide.
        final byte[] icon = Base64.decode(prefs().getString("kgo_icon", null), 0);
        assertEquals(2, BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
        final List<Marker> markers = map(activity).getMarkers();
        int objMarkers = 0;
        for (Marker m : markers) if ("obj".equals(m.getTitle())) objMarkers++;
        // There is exactly one marker titled obj, so fetching left no duplicate marker.
        assertEquals(1, objMarkers);
        assertTrue(obj.getMarker().isVisible() && markers.contains(obj.getMarker()));
        assertArrayEquals(Files.readAllBytes(new File(srv, "bgm.wav").toPath()), Files.readAllBytes(obj.getBGMFile().toPath()));
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        final MapsActivity activity = start();
        // The back key is consumed and opens a confirmation dialog. Its negative button closes the
        // dialog, and the activity keeps running.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close this application?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aModelArchiveCutShortIsFetchedAgainAtTheNextFix() throws Exception {
        final File srv = gameServerFiles();
        final File objx = new File(srv, "m_objx.objx"), objz = new File(srv, "m_objz.objz");
        new Objx_writer(ObjLoader.load(new File(srv, "m_obj.obj").getPath()), objx.getPath());
        zip(objz, "m_objz.objx", objx);
        final byte[] archive = Files.readAllBytes(objz.toPath());
        // The served archive is cut to half its bytes, so the first fetch cannot be extracted.
        Files.write(objz.toPath(), Arrays.copyOf(archive, archive.length / 2));
        final MapsActivity activity = startRemote(srv);
        GameHost.idleUntil(() -> MapsActivity.profsDestroyed != null);
        final LatLngBean bean = MapsActivity.profsList.get("objz");
        GameHost.fix(START_LAT, START_LNG);
        // After the failed fetch, is_downloading_3D is back at "none" and no 3D file is set.
        GameHost.idleUntil(() -> bean.is_downloading_3D.equals("none"));
        assertEquals("", bean.get3DFile());

        // With the full archive restored, the next fix fetches it again, and the extracted file
        // matches the objx byte for byte.
        Files.write(objz.toPath(), archive);
        GameHost.fix(START_LAT, START_LNG);
        GameHost.idleUntil(() -> !bean.get3DFile().isEmpty());
        final File extracted = new File(activity.getFilesDir(), "m_objz.objx");
        assertEquals(extracted.getPath(), bean.get3DFile());
        assertArrayEquals(Files.readAllBytes(objx.toPath()), Files.readAllBytes(extracted.toPath()));
    }

    /** A zip of these entries: a name, then the file it holds, for each. */
    private static void zip(File zip, Object... entries) throws Exception {
        // Closing the stream writes the zip's central directory. Entries go in the given order
        // with no folder entries, and an odd count of arguments throws at entries[i + 1].
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(Files.readAllBytes(((File) entries[i + 1]).toPath()));
            }
        }
    }
}
