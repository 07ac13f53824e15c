/*
 * Runs the main map screen of a location game. It loads character marker data from a remote JSON
 * file or a bundled asset, restores saved progress from SharedPreferences, and shows a tilted
 * Google Map that follows the device. Positions arrive from a bound LocationService through a
 * local "LocationUpdated" broadcast; each accepted position moves the user marker, extends the
 * path lines and runs updateDisplayedInfo, which decides for each character whether its marker
 * appears and fetches icons, music and 3D model files for it. Accelerometer and magnetometer
 * readings are fused into a compass heading that rotates the camera, but only after onMapLoaded
 * has set mapRendered. Tapping a marker within its tap distance records progress or opens the
 * camera preview, and character data, progress lists and the current position sit in public static
 * fields.
 */
package com.example.user.kendaigo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the map, sensor, map-loaded and marker-click callbacks itself, so this one instance
 * is handed to getMapAsync, SensorManager.registerListener, setOnMapLoadedCallback and
 * setOnMarkerClickListener.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, LocationListener, SensorEventListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Set in onCreate and returned by getInstance, so callbacks such as the marker-data error
     * listener can reach a Context.
     */
    private static MapsActivity instance;
    /**
     * Chooses what an in-range tap on a hidden character does in onMarkerClick: true starts
     * CameraPreviewActivity, false shows the message and records the character directly.
     */
    Boolean ARview = true;
    public static LocationService locationService;
    private static final String LOG_TAG = "CurrentLocation";
    /**
     * Copies of every accepted position in arrival order, holding only latitude, longitude and
     * altitude; addPolyline reads its tail to build both path lines.
     */
    private ArrayList<Location> locationList = new ArrayList<>();

    private GoogleMap mMap;
    /**
     * Latest raw readings of each sensor; onSensorChanged computes a heading only once both are
     * non-null.
     */
    private float[] magneticValues = null;
    private float[] accelerometerValues = null;
    private SensorManager sensor;
    private Toast tst;
    private ToastHelper tsth;
    /**
     * Raised by CountDown five seconds after onCreate; if a sensor event then arrives while one
     * reading is still missing, a single toast is shown and the flag drops back to false.
     */
    private Boolean sensorWarning = false;

    /**
     * Platform line separator, used to split toast texts over two lines.
     */
    final public static String BR = System.getProperty("line.separator");
    final public static String FS = File.separator;
    private static final int bnumber=361923985;
    private static final String burl="http://www.university.example/~gamedev";
    /**
     * Names available under baseurl; updateDisplayedInfo checks it to pick which 3D model format
     * to download, and a folder is looked up with a trailing separator.
     */
    public static ArrayList<String> list_baseurl = new ArrayList<>();
    private static final String MAIL_TO="mailto:gamedev@university.example";

    /**
     * Cleared each time updateDisplayedInfo re-registers the map-loaded callback; while false,
     * onSensorChanged leaves the camera bearing alone.
     */
    private boolean mapRendered = false; //flag for map load completion

    /**
     * Mirrors the system allow-mock-location setting as read by checkMockLocation; while true,
     * updateDisplayedInfo returns without doing anything.
     */
    public static boolean mockLocation = false;
    public static boolean usingEmulator = false;
    public static ArrayList<Double> sensorValueDeviation = new ArrayList<>();

    // remote directory that holds the marker data and its resources
    public static final String baseurl = burl + FS + bnumber + FS;
    /**
     * Titles of characters flagged Importance, filled once marker data is parsed; its size is the
     * total shown in the progress toast.
     */
    private ArrayList<String> importantProfs = new ArrayList<>();
    /**
     * Titles of every parsed character, used to drop saved entries of allCharactersDestroyed that
     * no longer match the current data.
     */
    private ArrayList<String> allCharacters = new ArrayList<>();

    // Declared variables related to Background Music
    private BgmPlayer bgm;

    // Vibration object
    public static Vibrator vib;
    /**
     * Copy of the last accepted position; null until the first broadcast, which the search button
     * and the receiver depend on.
     */
    public static Location deviceLocation = null;
    /**
     * Last received position, accepted or not, holding latitude, longitude and altitude only; it
     * feeds the jump filter in the receiver and the step distance in updateDisplayedInfo.
     */
    private static Location previousLocation = null;
    /**
     * Metres; a new position this far or farther from previousLocation is neither drawn nor
     * processed.
     */
    private static float locChangeThreshold = 20;
    /**
     * Metres walked near each hidden character, keyed by title and saved as CUMDIST; it drives the
     * random meeting chance in updateDisplayedInfo.
     */
    private static HashMap<String, Float> cumulatedDist = new HashMap<>();
    /**
     * Titles of hidden characters the player has met, saved as ALREADYMET so their markers keep
     * showing after a restart.
     */
    private static ArrayList<String> alreadyMet = new ArrayList<>();
    /**
     * Timestamp in milliseconds of the last position handled by updateDisplayedInfo; 0 means none
     * yet.
     */
    private static long previous_time = 0;

    /**
     * Titles of important characters tapped in range, saved as DESTROYED; stays null until marker
     * data has been loaded.
     */
    public static ArrayList<String> profsDestroyed;
    public static ArrayList<String> allCharactersDestroyed;
    /**
     * Title of the marker tapped last; onMarkerClick resets it to an empty string only when the
     * tap was out of range.
     */
    public static String currentHitKey;

    /**
     * Character data keyed by Title; filled by setData2 and read by the search button, marker
     * clicks and updateDisplayedInfo.
     */
    public static HashMap<String, LatLngBean> profsList = new HashMap<>();
    public static Explosion explosion;
    public static ExplosionWithoutEffect explosionWithoutEffect;
    /**
     * Downloaded or cached icon bitmaps keyed by the character's icon string.
     */
    public static HashMap<String, Bitmap> networkIcons = new HashMap<>();
    private Handler handlerOnUIThread;
    private RequestQueue mQueue;
    /**
     * Azimuth, pitch and roll in radians from SensorManager.getOrientation; only the azimuth at
     * index 0 is used.
     */
    float[] orientationValues = new float[3];
    /**
     * Low-pass filtered azimuth in radians, carried from one sensor event to the next.
     */
    private double newbearing_p;

    /**
     * Line width in pixels of the recent-path line; polylineWidthOld is the width of the long
     * history line.
     */
    int polylineWidth = 10;
    int polylineWidthOld = 2;
    /**
     * False for five seconds after a user drag starts and while a follow animation runs;
     * updateDisplayedInfo recentres the camera only when true.
     */
    boolean zoomable = true;
    private Marker userPositionMarker;
    private Circle locationAccuracyCircle;
    /**
     * Created in onMapReady; drawUserPositionMarker adds no marker until it exists, so positions
     * arriving earlier only show up with a later one.
     */
    private BitmapDescriptor userPositionMarkerBitmapDescriptor;
    /**
     * runningPathPolyline holds at most the five latest points; runningPathPolylineOld grows with
     * every logged position until clearPolyline removes both on pause.
     */
    private Polyline runningPathPolyline;
    private Polyline runningPathPolylineOld;

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    public static boolean netWorkCheck(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Reads the secure allow-mock-location setting, where the value "1" turns mockLocation on;
     * onPause always calls it and onResume only below API 18.
     */
    private void checkMockLocation() {
        final String mock = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        mockLocation = mock.equals("1");
    }

    /**
     * Builds one LatLngBean per JSON entry and stores it in profsList under its Title, so a later
     * entry with the same Title replaces the earlier one. Optional fields fall back when null:
     * distances and rates to 0, the tap distance to 50 m, destroyCondition to {0.4, 0.3} and
     * doubleAttack to 1.0. An entry missing a required field throws while the arguments are built,
     * so it is logged and skipped before put and the loop moves on.
     */
    private void setData2(JSONArray jsonMarkdata) {
        for (int i = 0; i < jsonMarkdata.length(); i++) {
            try {
                final JSONObject markdata = jsonMarkdata.getJSONObject(i);
                // The icon resource id is looked up by name among the app drawables; an unknown
                // name gives 0, which updateDisplayedInfo treats as an icon to load from the
                // preferences cache or the network.
                profsList.put(markdata.getString("Title"), new LatLngBean(
                        markdata.getString("Title"),
                        markdata.getString("Snippet"),
                        (float) markdata.getDouble("Latitude"),
                        (float) markdata.getDouble("Longitude"),
                        markdata.isNull("Bottom") ? 0 : (float) markdata.getDouble("Bottom"),
                        markdata.isNull("Top") ? 0 : (float) markdata.getDouble("Top"),
                        // DistShowJudge set 'false'
                        markdata.isNull("DistShowJudge") ? 0 : (float) markdata.getDouble("DistShowJudge"),
                        // DistTapJudge set default:50 meters
                        markdata.isNull("DistTapJudge") ? 50 : (float) markdata.getDouble("DistTapJudge"),
                        // MeetRate set 'false'
                        markdata.isNull("MeetRate") ? 0 : (float) markdata.getDouble("MeetRate"),
                        // "Icon" set 'defgeomarker' -> for pink geomarker
                        markdata.isNull("Icon") ? "defgeomarker" : markdata.getString("Icon"),
                        // drawable resource id of the icon, 'defgeomarker' by default
                        markdata.isNull("Icon") ? getResources().getIdentifier("defgeomarker", "drawable", "com.example.user.kendaigo") : getResources().getIdentifier(markdata.getString("Icon"), "drawable", "com.example.user.kendaigo"),
                        markdata.getString("Message"),
                        markdata.isNull("Importance") ? false : markdata.getBoolean("Importance"),
                        markdata.isNull("BGM") ? null : markdata.getString("BGM"),
                        markdata.isNull("3D") ? null : markdata.getString("3D"),
                        markdata.isNull("3DBottom") ? 0 : (float) markdata.getDouble("3DBottom"),
                        markdata.isNull("3DTop") ? 0 : (float) markdata.getDouble("3DTop"),
                        markdata.isNull("3DDirection") ? 0 : (float) markdata.getDouble("3DDirection"),
                        markdata.isNull("StrongEnemy") ? 0 : markdata.getInt("StrongEnemy"),
                        markdata.isNull("WeakEnemy") ? 0 : markdata.getInt("WeakEnemy"),
                        markdata.isNull("destroyCondition") ? new float[]{0.4f, 0.3f} : optJsonArray2floatArray(markdata.optJSONArray("destroyCondition")),
                        markdata.isNull("doubleAttack") ? 1.0f : (float) markdata.getDouble("doubleAttack")
                ));
                // When no separate 3DBottom or 3DTop is given, the model reuses the marker's
                // Bottom and Top; e.g. Bottom 2 with 3DBottom absent stores 2 as the 3D bottom.
                if (profsList.get(markdata.getString("Title")).get3DBottom() == 0 && !markdata.isNull("Bottom")) {
                    profsList.get(markdata.getString("Title")).set3DBottom((float) markdata.getDouble("Bottom"));
                }
                if (profsList.get(markdata.getString("Title")).get3DTop() == 0 && !markdata.isNull("Top")) {
                    profsList.get(markdata.getString("Title")).set3DTop((float) markdata.getDouble("Top"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts each element with optInt, so a non-numeric element becomes 0 and the result is
     * always as long as the JSON array.
     */
    int[] optJsonArray2intArray(JSONArray jsonArray) {
        final int[] intArray = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            intArray[i] = jsonArray.optInt(i);
        }
        return intArray;
    }

    /**
     * Same conversion for floats; optDouble gives NaN for an element that is not a number and the
     * cast keeps NaN. Used for destroyCondition, e.g. [0.5, 0.2] becomes {0.5f, 0.2f}.
     */
    float[] optJsonArray2floatArray(JSONArray jsonArray) {
        final float[] floatArray = new float[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            floatArray[i] = (float) jsonArray.optDouble(i);
        }
        return floatArray;
    }

    /**
     * Reads a bundled asset as UTF-8 in one read sized by available(), returning null if the asset
     * can't be opened or read.
     */
    private String loadJSONFromAsset(String jsonFileName) {
        String json = null;
        try {
            InputStream is = getAssets().open(jsonFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Keeps in srcArray1 only strings that also occur in srcArray2, changing srcArray1 in place
     * and returning it. E.g. saved [A, X, B] against current [A, B, C]: the copy minus the current
     * list leaves [X], and removing X from the saved list leaves [A, B].
     */
    private ArrayList<String> subtractArray(ArrayList<String> srcArray1, ArrayList<String> srcArray2) {
        ArrayList<String> secretArray = new ArrayList<>(srcArray1);
        secretArray.removeAll(srcArray2);
        srcArray1.removeAll(secretArray);
        return srcArray1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Installs ErrorReporter as the handler for uncaught exceptions on every thread before any
        // other setup can fail.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
        ErrorReporter.setup(this);
        ErrorReporter.bugreport(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // keep Screen ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize variables related to Background Music
        bgm = new BgmPlayer(this, R.raw.kendai, 0.5f);

        // Instantiate the RequestQueue
        mQueue = Volley.newRequestQueue(this);

        // pre-made explosion animation
        explosion = new Explosion(this);
        explosionWithoutEffect = new ExplosionWithoutEffect(this);


        try {
            final List<String> assetFiles = Arrays.asList(getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The property use_remote_markerdata picks the source: the string "true" fetches
        // markerdataKGO.json from baseurl through Volley, anything else parses the bundled
        // markerdata.json right here.
        if (Splash.properties.getProperty("use_remote_markerdata").equals("true")) {
            final String url = baseurl + "markerdataKGO.json";
            final MyJsonObjectRequest markerdataReq = new MyJsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // Entries live under the "contents" array; a missing key throws
                                // and leaves profsList empty and profsDestroyed null.
                                final JSONArray jsonMarkdata = jsonObject.getJSONArray("contents");
                                setData2(jsonMarkdata);
                                final SharedPreferences preferences = getSharedPreferences("MY_PREF", MODE_PRIVATE);
                                final String destroyedSrc = preferences.getString("DESTROYED", null);
                                // Progress is stored as a Gson JSON array of titles; a missing
                                // preference makes fromJson return null, which is replaced by an
                                // empty list.
                                profsDestroyed = new Gson().fromJson(destroyedSrc, new TypeToken<ArrayList<String>>() {
                                }.getType());
                                if (profsDestroyed == null) profsDestroyed = new ArrayList<>();

                                final String allDestroyedSrc = getSharedPreferences("MY_PREF", MODE_PRIVATE).getString("DESTROYEDALL", null);
                                allCharactersDestroyed = new Gson().fromJson(allDestroyedSrc, new TypeToken<ArrayList<String>>() {
                                }.getType());
                                if (allCharactersDestroyed == null) allCharactersDestroyed = new ArrayList<>();

                                // Important titles and all titles are collected from the freshly
                                // parsed data before the saved lists are trimmed against them.
                                for (Map.Entry<String, LatLngBean> entry : profsList.entrySet()) {
                                    if (entry.getValue().getImportance()) {
                                        importantProfs.add(entry.getKey());
                                    }
                                    allCharacters.add(entry.getKey());
                                }
                                // keep only the saved entries that still exist in the current marker data
                                profsDestroyed = subtractArray(profsDestroyed, importantProfs);
                                allCharactersDestroyed = subtractArray(allCharactersDestroyed, allCharacters);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("Volley", "Network failed..");
                    // Only a missing connection gets a toast, shown through ToastHelper with a
                    // duration argument of 20000; other failures are only logged.
                    if (error instanceof NoConnectionError) {
                        Log.e("Volley", "Network Connection Error..");
                        ToastHelper.makeText(MapsActivity.getInstance().getApplicationContext(),
                                "ネットワークに繋がっていないようです" + BR + "繋いだ後アプリを再起動してください",
                                20000).show();
                    }
                }
            });
            // Set retry rule : 3 seconds, max retry 10 times, no backoff
            markerdataReq.setRetryPolicy(new DefaultRetryPolicy(3000, 10, 0.0f));
            mQueue.add(markerdataReq);
        } else {
            JSONObject jsonObject;
            // Starts as an empty array, so if the asset JSON cannot be parsed setData2 receives no
            // entries and the rest of the setup still runs.
            JSONArray jsonMarkdata = new JSONArray();
            try {
                jsonObject = new JSONObject(loadJSONFromAsset("markerdata.json"));
                jsonMarkdata = jsonObject.getJSONArray("contents");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setData2(jsonMarkdata);
            final SharedPreferences preferences = getSharedPreferences("MY_PREF", MODE_PRIVATE);
            final String destroyedSrc = preferences.getString("DESTROYED", null);
            profsDestroyed = new Gson().fromJson(destroyedSrc, new TypeToken<ArrayList<String>>() {
            }.getType());
            if (profsDestroyed == null) profsDestroyed = new ArrayList<>();

            final String allDestroyedSrc = getSharedPreferences("MY_PREF", MODE_PRIVATE).getString("DESTROYEDALL", null);
            allCharactersDestroyed = new Gson().fromJson(allDestroyedSrc, new TypeToken<ArrayList<String>>() {
            }.getType());
            if (allCharactersDestroyed == null) allCharactersDestroyed = new ArrayList<>();

            for (Map.Entry<String, LatLngBean> entry : profsList.entrySet()) {
                if (entry.getValue().getImportance()) {
                    importantProfs.add(entry.getKey());
                }
                allCharacters.add(entry.getKey());
            }
            // keep only the saved entries that still exist in the current marker data
            profsDestroyed = subtractArray(profsDestroyed, importantProfs);
            allCharactersDestroyed = subtractArray(allCharactersDestroyed, allCharacters);
        }

        // Walked distances and met characters are restored outside both branches, independent of
        // when marker data arrives.
        final String cumulatedDistSrc = getSharedPreferences("MY_PREF", MODE_PRIVATE).getString("CUMDIST", null);
        cumulatedDist = new Gson().fromJson(cumulatedDistSrc, new TypeToken<HashMap<String, Float>>() {
        }.getType());
        if (cumulatedDist == null) cumulatedDist = new HashMap<>();

        final String alreadyMetSrc = getSharedPreferences("MY_PREF", MODE_PRIVATE).getString("ALREADYMET", null);
        alreadyMet = new Gson().fromJson(alreadyMetSrc, new TypeToken<ArrayList<String>>() {
        }.getType());
        if (alreadyMet == null) alreadyMet = new ArrayList<>();
        else Log.d("Recovered alreadyMet: ", alreadyMet.toString());

        setContentView(R.layout.activity_maps);

        sensor = (SensorManager) getSystemService(SENSOR_SERVICE);
        vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Fires once after 5000 ms to arm sensorWarning; the tick interval equals the total, so
        // onTick has nothing to do.
        new CountDown(5000, 5000).start();

        // Binding creates LocationService if needed; serviceConnection then starts its updates,
        // and positions come back through the LocationUpdated broadcast registered below.
        bindService(new Intent(getApplication(), LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        locationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Location _location = intent.getParcelableExtra("location");
                // A position no closer than locChangeThreshold to the previous one is ignored, yet
                // previousLocation still moves to it. E.g. positions at the start, 35 m away, then
                // 40 m from the start: the second is dropped (35 ≥ 20) and the third accepted,
                // being 5 m from the second.
                if (previousLocation != null) {
                    if (previousLocation.distanceTo(_location) < locChangeThreshold) {
                        // Order matters: updateDisplayedInfo still finds the prior position in
                        // previousLocation, because previousLocation is replaced only after these
                        // calls.
                        deviceLocation = (Location) ParcelableHelper.immediateDeepCopy(_location);
                        addlocationList(_location);
                        drawUserPositionMarker(deviceLocation);
                        updateDisplayedInfo(deviceLocation);
                        // Path lines are added only while the service's isLogging is true, which
                        // updateDisplayedInfo sets once the map is ready.
                        if (locationService.isLogging) addPolyline();
                    }
                } else {
                    deviceLocation = (Location) ParcelableHelper.immediateDeepCopy(_location);
                    addlocationList(_location);
                    drawUserPositionMarker(deviceLocation);
                    updateDisplayedInfo(deviceLocation);
                    if (locationService.isLogging) addPolyline();
                }
                // Only coordinates and altitude are kept, so previousLocation carries no time or
                // accuracy.
                previousLocation = new Location("dummyprvider");
                previousLocation.setLatitude(_location.getLatitude());
                previousLocation.setLongitude(_location.getLongitude());
                previousLocation.setAltitude(_location.getAltitude());
            }
        };

        predictedLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Location _location = intent.getParcelableExtra("location");
            }
        };

        // Both receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them; onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdateReceiver, new IntentFilter("LocationUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(predictedLocationReceiver, new IntentFilter("PredictLocation"));

        ((ImageView) findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button counts characters within 100 m whose DistShowJudge is non-zero
                // and adds a progress line; it does nothing before the first accepted position.
                if (deviceLocation == null) return;
                final LatLng myposition = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                String toastText;
                String ptsEarnedText;
                float nearPoint = 100;
                int nearman = 0;
                for (Map.Entry<String, LatLngBean> entry : profsList.entrySet()) {
                    final LatLngBean val = entry.getValue();
                    final LatLng otherprofs = new LatLng(val.getLatitude(), val.getLongitude());
                    final float dist = distGeopoints(myposition, otherprofs);
                    if (dist < nearPoint) {
                        if (val.getDistShowJudge() != 0.0f) {
                            ++nearman;
                        }
                    }
                }
                if (nearman == 0) {
                    toastText = (int) nearPoint + "m以内には誰もいません";
                } else {
                    toastText = (int) nearPoint + "m以内に隠れキャラも含め" + nearman + "人";
                }
                // profsDestroyed is null until marker data is loaded, e.g. while the remote
                // request is pending, so a wait message replaces the counts.
                if (profsDestroyed == null) {
                    Toast.makeText(MapsActivity.getInstance().getApplicationContext(), "まだキャラクターのデータが得られていません", Toast.LENGTH_LONG).show();
                } else {
                    if (profsDestroyed.size() == 0) {
                        ptsEarnedText = "まだ誰からも質問をもらっていません";
                    } else if (profsDestroyed.size() == importantProfs.size()) {
                        ptsEarnedText = "コンプリートですがまだ隠れキャラがいるかもしれません";
                    } else {
                        ptsEarnedText = "出題者" + importantProfs.size() + "人中" + profsDestroyed.size() + "人から質問をもらいました";
                    }
                    Toast.makeText(MapsActivity.getInstance().getApplicationContext(), toastText + BR + ptsEarnedText, Toast.LENGTH_LONG).show();
                }
            }
        });

        // CageActivityに遷移してcage画面を開く
        ((ImageView) findViewById(R.id.cage)).setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MapsActivity.this, CageActivity.class);
                startActivity(intent);
            }
        });

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null and the drawing and display
        // methods skip their map work.
        mapFragment.getMapAsync(this);
    }

    /**
     * Returns the most recently created activity, or null before any onCreate has run.
     */
    public static MapsActivity getInstance() {
        return instance;
    }

    /**
     * draw current position marker
     *
     * @param location
     */
    private void drawUserPositionMarker(Location location) {
        final LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        if (userPositionMarker == null) {
            if (mMap != null && userPositionMarkerBitmapDescriptor != null) {
                userPositionMarker = mMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .flat(true)
                        .anchor(0.5f, 0.5f)
                        .icon(userPositionMarkerBitmapDescriptor));
            }
        } else {
            userPositionMarker.setPosition(latlng);
        }
    }

    /**
     * draw circle to indicate the location accuracy
     *
     * @param location
     */
    private void drawLocationAccuracyCircle(Location location) {
        // Negative accuracy is skipped; after creation only the centre follows new positions, so
        // the radius stays at the first accuracy.
        if (location.getAccuracy() < 0) {
            return;
        }
        final LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        if (locationAccuracyCircle == null) {
            if (mMap != null) {
                locationAccuracyCircle = mMap.addCircle(new CircleOptions()
                        .center(latlng)
                        .fillColor(Color.argb(32, 0, 0, 200))
                        .strokeColor(Color.argb(32, 0, 0, 200))
                        .strokeWidth(0.0f)
                        .radius(location.getAccuracy()));
            }
        } else {
            locationAccuracyCircle.setCenter(latlng);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.AVAILABLE:
                Log.d("debug", "LocationProvider.AVAILABLE");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                break;
        }
    }

    /**
     * Degree-based low-pass step: when input and output differ by more than 300 degrees the target
     * is rewritten before blending with factor a, and a result beyond ±180 is folded back by 360.
     */
    private double lowpass_angle(double input, double output, double a) {
        double omin = output;
        double dt = input - output;
        if (Math.abs(dt) > 300 && input < 0) {
            omin = 360 - input;
            dt = omin - output;
        } else if (Math.abs(dt) > 300 && input > 0) {
            omin = -360 + input;
            dt = omin - output;
        }
        double o = dt * a + output;
        if (o > 180) {
            o = o - 360.0;
        } else if (o < -180) {
            o = o + 360.0;
        }
        return o;
    }

    /**
     * Low-pass filter for angles in radians: blends the unit vectors of input and output with
     * weight a and takes atan2, so there is no jump at ±π. E.g. output 0, input π/2 and a 0.06
     * give atan2(0.06, 0.94) ≈ 0.064 rad.
     */
    private double lowpass_angle2(double input, double output, double a) {
        return Math.atan2(a * Math.sin(input) + (1 - a) * Math.sin(output),
                a * Math.cos(input) + (1 - a) * Math.cos(output));
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerValues = event.values.clone();
                break;
        }

        if (magneticValues != null && accelerometerValues != null) {
            // getRotationMatrix accepts 4×4 matrices, hence length 16; remapping AXIS_X and AXIS_Y
            // onto themselves leaves the device axes unchanged.
            final float[] inR = new float[16];
            final float[] inclination = new float[16];
            final float[] outR = new float[16];
            SensorManager.getRotationMatrix(inR, inclination, accelerometerValues, magneticValues);
            SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
            SensorManager.getOrientation(outR, orientationValues);

            if (mMap != null) {
                // Rotation waits until onMapLoaded sets mapRendered, which updateDisplayedInfo
                // clears after each marker pass.
                if (!mapRendered) return;
                final CameraPosition currentCameraPosition = mMap.getCameraPosition();
                // A factor of 0.06 moves the heading about 6 percent of the way to the new azimuth
                // per event, smoothing sensor noise.
                newbearing_p = lowpass_angle2(orientationValues[0], newbearing_p, 0.06f);
                float newbearing = rad2deg((float) newbearing_p);
                // Differences under 2 degrees leave the camera alone, so small jitter does not
                // move the map.
                if (smaller_deg(currentCameraPosition.bearing, newbearing, 2))
                    return;
                if (userPositionMarker != null) userPositionMarker.setRotation(newbearing);
                final CameraPosition latestCameraPosition = CameraPosition.builder(currentCameraPosition)
                        .bearing(newbearing).build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(latestCameraPosition));
            }
        } else if (sensorWarning) {
            Toast.makeText(this, R.string.no_sensor_pls_restart, Toast.LENGTH_LONG).show();
            sensorWarning = false;
        }
    }

    /**
     * Tells whether a and b, in degrees, differ by less than threshold_deg: a negative difference
     * is moved into 0..360 and then taken modulo 180. E.g. 90 and 89 give 1, true; 10 and 350 give
     * 20, false; a difference of 181 also gives 1, true.
     */
    private boolean smaller_deg(final float a, final float b, final float threshold_deg) {
        float diff = a - b;
        diff = (diff < 0) ? diff + 360 : diff;
        if (diff % 180 < threshold_deg)
            return true;
        else
            return false;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen; e.g. 32 dp on a
     * density-2.0 screen is 64 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    // This method is for converting to the size of the mapmarker
    public Bitmap resizeMapIcons(int icon, Bitmap b, int BITMAP_SIZE) {
        Bitmap bitmap;
        int targetWidth = 0;
        int targetHeight = 0;
        if (icon != 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), icon);
        } else {
            bitmap = b;
        }

        if (bitmap == null) {
            Log.e("resizeMapIcons", "Imagebitmap is null!");
        }

        final float targetSize = dipToPixels(getApplicationContext(), BITMAP_SIZE);
        targetWidth = (int) targetSize;
        targetHeight = (int) targetSize;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            targetHeight = (int) (targetSize / bitmap.getWidth() * bitmap.getHeight());
        } else {
            targetWidth = (int) (targetSize / bitmap.getHeight() * bitmap.getWidth());
        }

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
    }

    /**
     * Keeps the LocationService instance once bound and starts its updates; the class-name check
     * ignores any other component connecting through this object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getClassName().endsWith("LocationService")) {
                locationService = ((LocationService.LocationServiceBinder) service).getService();
                locationService.startUpdatingLocation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().endsWith("LocationService")) {
                locationService = null;
            }
        }
    };

    /**
     * One-shot timer whose only effect is raising sensorWarning when it finishes.
     */
    private class CountDown extends CountDownTimer {
        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            sensorWarning = true;
        }
    }

    /**
     * Pending timer that re-enables following after a gesture; a new gesture cancels it so the
     * five seconds start over.
     */
    Timer zoomBlockingTimer;

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Only user gestures pause following, not moves the app starts itself. E.g. two
                // drags 3 s apart keep following off until 5 s after the second.
                if (i == REASON_GESTURE) {
                    zoomable = false;
                    if (zoomBlockingTimer != null) zoomBlockingTimer.cancel();
                    handlerOnUIThread = new Handler();
                    final TimerTask blockingTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs its task on its own thread, so the reset is posted to
                            // the Handler created here on the UI thread, where zoomable is read.
                            handlerOnUIThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    zoomBlockingTimer = null;
                                    zoomable = true;
                                }
                            });
                        }
                    };
                    zoomBlockingTimer = new Timer();
                    zoomBlockingTimer.schedule(blockingTask, 5000);
                }
            }
        });

        // Start view before any position: tilt 60, zoom 18.5, facing north; later positions pan
        // the camera when following is on.
        LatLng initlatlng = new LatLng(34.8250538, 132.9762933);
        CameraPosition initcampos = new CameraPosition.Builder()
                .tilt(60) //Camera tilt angle, 0<=tilt<=90
                .zoom(18.5f)
                .target(initlatlng)
                .bearing(0)
                .build();
        // The callback is registered again so onMapLoaded can set mapRendered once rendering
        // finishes.
        mapRendered = false;
        mMap.setOnMapLoadedCallback(this);
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker m) {
                return null;
            }

            @Override
            public View getInfoContents(Marker m) {
                final Context cxt = getApplicationContext();
                final LinearLayout info = new LinearLayout(cxt);
                // Orientation is vertical
                info.setOrientation(LinearLayout.VERTICAL);

                final TextView title = new TextView(cxt);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(m.getTitle());

                final TextView snippet = new TextView(cxt);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(m.getSnippet());

                // Each line is added only when present; with neither title nor snippet null is
                // returned and the map uses its default contents.
                if (m.getTitle() != null) info.addView(title);
                if (m.getSnippet() != null) info.addView(snippet);
                if (m.getTitle() != null || m.getSnippet() != null) {
                    return info;
                }
                return null;
            }
        });

        mMap.setOnMarkerClickListener(this);
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(initcampos));
        // The descriptor is made once; drawUserPositionMarker needs it before it can add the user
        // marker.
        if (userPositionMarkerBitmapDescriptor == null) {
            userPositionMarkerBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.my_marker);
        }
    }

    /**
     * send mail
     */
    private void callmailer() {
        if (locationService.locationList.size() == 0) return;
        final StringBuilder sb = new StringBuilder();
        sb.append("Latitide,Longitude,Altitude,Time\n"); // add CSV header
        for (Location l : locationService.locationList) {
            sb.append(String.valueOf(l.getLatitude()));
            sb.append(",");
            sb.append(String.valueOf(l.getLongitude()));
            sb.append(",");
            sb.append(String.valueOf(l.getAltitude()));
            sb.append(",");
            sb.append(String.valueOf(l.getTime()));
            sb.append("\n");
        }
        final String body = new String(sb);
        // create alert dialog
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.reversedkendai);

        // set title of alert dialog
        alertDialog.setTitle(R.string.log_report);

        // set message of alert dialog
        alertDialog.setMessage(R.string.log_report_message);

        // when the positive button is pressed, open the mailer with the location log
        alertDialog.setPositiveButton(R.string.bug_report_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_SENDTO with a mailto URI limits the choice to mail apps; subject and body
                // go in as extras.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(MAIL_TO))
                        .putExtra(Intent.EXTRA_SUBJECT, "Kendai GO location log")
                        .putExtra(Intent.EXTRA_TEXT, body));
            }
        });

        alertDialog.setNegativeButton(R.string.bug_report_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // show alert dialog
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        //do nothing
    }

    @Override
    public void onProviderEnabled(String arg0) {
        //do nothing
    }

    @Override
    public void onProviderDisabled(String arg0) {
        //do nothing
    }

    @Override
    public void onDestroy() {
        try {
            if (locationUpdateReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateReceiver);
            if (predictedLocationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(predictedLocationReceiver);
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < 18) {
            checkMockLocation();
        }
        bgm.start();
        if (mQueue != null) {
            mQueue.start();
        }

        final List<Sensor> sensors_magnetic = sensor.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        final List<Sensor> sensors_accelerometer = sensor.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensors_magnetic.size() == 0 || sensors_accelerometer.size() == 0) {
            Toast.makeText(this, R.string.no_sensor_pls_restart, Toast.LENGTH_LONG).show();
        } else {
            sensor.registerListener(this, sensors_magnetic.get(0), SensorManager.SENSOR_DELAY_UI);
            sensor.registerListener(this, sensors_accelerometer.get(0), SensorManager.SENSOR_DELAY_UI);
        }
        // Uses the saved deviceLocation so markers reflect the last position at once; a null
        // location only logs.
        updateDisplayedInfo(deviceLocation);
    }

    @Override
    public void onPause() {
        super.onPause();

        bgm.stop();
        if (mQueue != null) {
            mQueue.stop();
        }
        clearPolyline();
        checkMockLocation();
        sensor.unregisterListener(this);
    }

    // This method searches the target line in the text file
    public static ArrayList<String> searchLine(final String getFile, final String regex) {
        final ArrayList<String> matchLines = new ArrayList<>();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(getFile);
            BufferedReader reader = new BufferedReader(fileReader);

            String text;
            while ((text = reader.readLine()) != null) {
                final Pattern p = Pattern.compile(regex);
                final Matcher m = p.matcher(text);

                if (m.find()) matchLines.add(text);
            }
            reader.close();
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return matchLines;
    }

    /**
     * Central pass run for each accepted position and on resume. For every character it decides
     * visibility from DistShowJudge, adds walked distance, rolls the meeting chance for hidden
     * characters, creates markers and starts icon, BGM and 3D model downloads, then saves
     * progress, turns logging on and recentres the camera. Nothing happens without a map, for a
     * null location or while mockLocation is set.
     */
    public void updateDisplayedInfo(Location location) {
        if (location == null) {
            Log.e(LOG_TAG, "location is null.");
            return;
        } else if (mockLocation) {
            Log.e(LOG_TAG, "The location appears to be mock.");
            return;
        }
        if (mMap != null) {
            final LatLng myposition = new LatLng(location.getLatitude(), location.getLongitude());

            if (usingEmulator) {
                if (mockLocation)
                    Toast.makeText(this, R.string.no_mock_location, Toast.LENGTH_LONG).show();
            }

            if (!mockLocation) {
                // distance is metres from the previous position and d_time milliseconds, set to 1
                // on the first call so the division below has a non-zero divisor; the speed is
                // therefore metres per millisecond.
                final float distance = (previousLocation != null) ? previousLocation.distanceTo(location) : 0;
                final long d_time = previous_time != 0 ? location.getTime() - previous_time : 1;
                Log.e("cumulated dist", "d_time is " + (float) d_time / 1000 + " sec.");
                // E.g. 5 m in 2000 ms gives 0.0025 m/ms, logged as 2.5 m/s.
                float dist_speed = distance / d_time;
                Log.e("cumulated dist", "Running speed is " + dist_speed * 1000 + " m/sec.");
                previous_time = location.getTime();
                for (Map.Entry<String, LatLngBean> entry : profsList.entrySet()) {
                    final LatLngBean latLngData = entry.getValue();
                    final LatLng profspos = new LatLng(latLngData.getLatitude(), latLngData.getLongitude());
                    final float dist = distGeopoints(myposition, profspos);
                    // hide out of range markers.
                    // a DistShowJudge of 0 means the character is shown regardless of distance.
                    if (dist < latLngData.getDistShowJudge() || latLngData.getDistShowJudge() == 0.0f) {
                        // Walking counts only near a hidden character (DistShowJudge non-zero),
                        // within a minute of the last position and below 0.01 m/ms, i.e. 10 m/s;
                        // e.g. 5 m in 2 s adds 5 m to that title's total.
                        if (previousLocation != null && latLngData.getDistShowJudge() != 0 && d_time < 60000 && dist_speed < 1.0 / 100) {
                            if (cumulatedDist.get(latLngData.getTitle()) == null)
                                cumulatedDist.put(latLngData.getTitle(), distance);
                            else {
                                float temp_cumulation = cumulatedDist.get(latLngData.getTitle()) + distance;
                                cumulatedDist.put(latLngData.getTitle(), temp_cumulation);
                            }
                        }

                        // Characters with DistShowJudge 0, no MeetRate, or already in alreadyMet
                        // count as met and are shown at once.
                        boolean have_ever_met = true;

                        if (!alreadyMet.contains(latLngData.getTitle()) && latLngData.getDistShowJudge() != 0 && latLngData.getMeetRate() != 0) {
                            have_ever_met = false;
                            if (previousLocation != null) {
                                final float prev_dist = previousLocation.distanceTo(location);
                                // A roll happens only for a step of 1 to 10 m once some distance
                                // has accumulated. The chance is cumulated distance divided by
                                // MeetRate against Math.random(): e.g. 30 m with MeetRate 100
                                // gives 0.3, a 30 percent chance per such step, and from 100 m on
                                // the meeting is certain.
                                if (!(prev_dist < 1 || prev_dist > 10) && cumulatedDist.get(latLngData.getTitle()) != null) {
                                    float threshold = cumulatedDist.get(latLngData.getTitle()) / latLngData.getMeetRate();
                                    if (threshold > Math.random()) {
                                        have_ever_met = true;
                                        Log.e("Rate to show", threshold + ", which random 0..1 does not exceed, so you meet " + latLngData.getTitle() + "!");
                                        if (!alreadyMet.contains(latLngData.getTitle()))
                                            alreadyMet.add(latLngData.getTitle());
                                    }
                                }
                            }
                        }
                        if(have_ever_met) {
                            // Markers are created hidden and revealed further down. A non-zero
                            // icon id is decoded as a drawable; zero means the icon is loaded by
                            // name from the preferences cache or the network.
                            if (latLngData.getMarker() == null) {
                                if (latLngData.getIcon() != 0) {
                                    latLngData.setMarker(mMap.addMarker(new MarkerOptions()
                                            .position(profspos).visible(false)
                                            .icon(BitmapDescriptorFactory
                                                    .fromBitmap(resizeMapIcons(latLngData.getIcon(), null, 32)))
                                            .title(latLngData.getTitle())
                                            .snippet(latLngData.getSnippet())));
                                } else {
                                    final SharedPreferences preferences = getSharedPreferences("MY_PREF", MODE_PRIVATE);
                                    final String encodedIcon = preferences.getString(latLngData.getIconString(), null);
                                    Bitmap iconBitmap = null;
                                    Bitmap resizedIconbitmap = null;
                                    // A Base64 PNG cached under the icon string is decoded and
                                    // icon becomes Integer.MAX_VALUE, so later passes take the
                                    // non-zero branches and send no request; otherwise the
                                    // professor drawable is used until the download below replaces
                                    // the marker.
                                    if (encodedIcon != null) {
                                        final byte[] decodedByte = Base64.decode(encodedIcon, Base64.DEFAULT);
                                        iconBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                                        Bitmap mutableBitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        latLngData.setIcon(Integer.MAX_VALUE);
                                        networkIcons.put(latLngData.getIconString(), mutableBitmap);
                                        resizedIconbitmap = resizeMapIcons(0, iconBitmap, 32);
                                    } else {
                                        resizedIconbitmap = resizeMapIcons(getResources()
                                                .getIdentifier("professor", "drawable", "com.example.user.kendaigo"), null, 32);
                                    }
                                    latLngData.setMarker(mMap.addMarker(new MarkerOptions()
                                            .position(profspos).visible(false)
                                            .icon(BitmapDescriptorFactory.fromBitmap(resizedIconbitmap))
                                            .title(latLngData.getTitle())
                                            .snippet(latLngData.getSnippet())));
                                }
                            }// download BGM
                            // The BGM name is cleared to "" before downloading so later passes
                            // don't start the transfer again; the file goes to the app files
                            // directory and is attached once the download reports a result, or at
                            // once if a non-empty copy exists.
                            if (latLngData.getBGMString() != null && !latLngData.getBGMString().equals("")) {
                                final String BGMFilename = latLngData.getBGMString();
                                latLngData.setBGMString("");
                                final File downloadBGM = new File(getFilesDir(), BGMFilename);
                                if (!downloadBGM.exists() || downloadBGM.length() == 0) {
                                    final String source_addres = baseurl + BGMFilename;
                                    DownloadFile getBGMFile = new DownloadFile();
                                    getBGMFile.setOnCallBack(new DownloadFile.CallBackTask() {
                                        @Override
                                        public void CallBack(String result) {
                                            super.CallBack(result);
                                            if (result != null) {
                                                latLngData.setBGMFile(downloadBGM);
                                            }
                                        }
                                    });
                                    getBGMFile.execute(source_addres, downloadBGM.toString());
                                } else {
                                    latLngData.setBGMFile(downloadBGM);
                                }
                            }

                            // Model setup runs only while no download is in progress
                            // (is_downloading_3D is "none") and no file is set. Local files are
                            // preferred in the order .objx, .obj, .daex, .dae, with .objz and
                            // .daez archives unzipped into the files directory first.
                            if (latLngData.get3DString() != null && latLngData.is_downloading_3D.equals("none") && latLngData.get3DFile().equals("")) {
                                final String TDModel = latLngData.get3DString();
                                final File objx_file = new File(getFilesDir(), TDModel);
                                File zipped_objx_file = new File(objx_file + ".objz");
                                // decompress zip archive if objx is not extracted.
                                if (zipped_objx_file.exists() && zipped_objx_file.length() != 0) {
                                    final File unzipped_objx_file = new File(objx_file + ".objx");
                                    if (!unzipped_objx_file.exists() || unzipped_objx_file.length() == 0) {
                                        try {
                                            ZipManager.unzip(zipped_objx_file.toString(), getFilesDir().toString());
                                            zipped_objx_file.delete();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                final File objx_file_exists = new File(objx_file + ".objx");
                                final boolean objx_exists = objx_file_exists.exists() && objx_file_exists.length() != 0;

                                final File obj_file_exists = new File(objx_file + ".obj");
                                boolean obj_exists = obj_file_exists.exists() && obj_file_exists.length() != 0;

                                // decompress zip archive if daex is not extracted.
                                final File zipped_daex_file = new File(objx_file + ".daez");
                                if (zipped_daex_file.exists() && zipped_daex_file.length() != 0) {
                                    final File unzipped_daex_file = new File(objx_file + ".daex");
                                    if (!unzipped_daex_file.exists() || unzipped_daex_file.length() == 0) {
                                        try {
                                            ZipManager.unzip(zipped_daex_file.toString(), getFilesDir().toString());
                                            zipped_daex_file.delete();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                final File daex_file_exists = new File(objx_file + ".daex");
                                final boolean daex_exists = daex_file_exists.exists() && daex_file_exists.length() != 0;

                                boolean dae_exists;
                                final File dae_file_exists = new File(objx_file + ".dae");
                                dae_exists = dae_file_exists.exists() && dae_file_exists.length() != 0;


                                // copy the bundled assets if no model file exists locally.
                                if (!obj_exists && !objx_exists && !dae_exists && !daex_exists) {
                                    try {
                                        final List<String> assetFiles = Arrays.asList(getResources().getAssets().list(""));
                                        if (assetFiles.contains(TDModel + ".obj")) {
                                            FileCopyAC(TDModel + ".obj", objx_file + ".obj");
                                            if (assetFiles.contains(TDModel + ".mtl"))
                                                FileCopyAC(TDModel + ".mtl", objx_file + ".mtl");
                                            if (assetFiles.contains(TDModel)) {
                                                final List<String> modelAssets = Arrays.asList(getResources().getAssets().list(TDModel));
                                                if (!objx_file.exists()) objx_file.mkdir();
                                                for (String modelAsset : modelAssets) {
                                                    FileCopyAC(TDModel + FS + modelAsset, objx_file + FS + modelAsset);
                                                }
                                            }
                                            obj_exists = true;
                                        } else if (assetFiles.contains(TDModel + ".dae")) {
                                            FileCopyAC(TDModel + ".dae", objx_file + ".dae");
                                            if (assetFiles.contains(TDModel)) {
                                                final List<String> modelAssets = Arrays.asList(getResources().getAssets().list(TDModel));
                                                if (!objx_file.exists()) objx_file.mkdir();
                                                for (String modelAsset : modelAssets) {
                                                    FileCopyAC(TDModel + FS + modelAsset, objx_file + FS + modelAsset);
                                                }
                                            }
                                            dae_exists = true;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (objx_exists) {
                                    latLngData.set3DFile(objx_file + ".objx");
                                } else if (obj_exists) {
                                    latLngData.set3DFile(objx_file + ".obj");
                                } else if (daex_exists) {
                                    latLngData.set3DFile(objx_file + ".daex");
                                } else if (dae_exists) {
                                    latLngData.set3DFile(objx_file + ".dae");
                                } else if (!dae_exists) {
                                    if (list_baseurl.contains(TDModel + ".objx") || list_baseurl.contains(TDModel + ".objz"))
                                        latLngData.is_downloading_3D = "objx";
                                    else if (list_baseurl.contains(TDModel + ".daex") || list_baseurl.contains(TDModel + ".daez")) {
                                        latLngData.is_downloading_3D = "daex";
                                    } else if (list_baseurl.contains(TDModel + ".obj")) {
                                        latLngData.is_downloading_3D = "obj";
                                    } else {
                                        latLngData.is_downloading_3D = "dae";
                                    }

                                    final String dst_mtl = objx_file + ".mtl";
                                    // texdst and texsrc are parallel lists of local and remote
                                    // texture paths; finish_tex grows as textures arrive, and
                                    // finish_dl_mtl and finish_dl_obj become non-null when their
                                    // files arrive.
                                    final ArrayList<String> texdst = new ArrayList<>();
                                    // shared by the callbacks on the main thread and the thread waiting for them
                                    final List<String> texsrc = Collections.synchronizedList(new ArrayList<String>());
                                    final AtomicReference<String> finish_dl_mtl = new AtomicReference<>();
                                    final List<String> finish_tex = Collections.synchronizedList(new ArrayList<String>());
                                    final AtomicBoolean dl_failed = new AtomicBoolean();
                                    String dst_obj;
                                    DownloadFile getmtlFile = new DownloadFile();
                                    getmtlFile.setOnCallBack(new DownloadFile.CallBackTask() {
                                        @Override
                                        public void CallBack(String result) {
                                            super.CallBack(result);
                                            if (result != null) {
                                                // Each map_Kd line in the material file names a
                                                // texture as its second whitespace-separated token;
                                                // names that resolve outside the files directory,
                                                // e.g. ../x.png, are skipped and the rest are
                                                // fetched from baseurl.
                                                final ArrayList<String> recMaplist = searchLine(dst_mtl, "map_Kd");
                                                finish_dl_mtl.set(result);
                                                for (String rec : recMaplist) {
                                                    final String[] values = rec.split("[\\s]+");
                                                    final String src_texfile = values[1];
                                                    if (!isInsideDirectory(getFilesDir(), new File(getFilesDir(), src_texfile))) {
                                                        continue;
                                                    }
                                                    texdst.add(getFilesDir() + File.separator + src_texfile);
                                                    texsrc.add(baseurl + src_texfile);
                                                }
                                                if (!objx_file.exists()) {
                                                    objx_file.mkdir();
                                                }
                                                for (int i = 0; i < texdst.size(); i++) {
                                                    DownloadFile getTexFile = new DownloadFile();
                                                    // push texture image filename into finish_tex ArrayList when downloaded
                                                    getTexFile.setOnCallBack(new DownloadFile.CallBackTask() {
                                                        @Override
                                                        public void CallBack(String result) {
                                                            super.CallBack(result);
                                                            if (result != null) {
                                                                finish_tex.add(result);
                                                            } else dl_failed.set(true);
                                                        }
                                                    });
                                                    getTexFile.execute(texsrc.get(i), texdst.get(i));
                                                }
                                            } else dl_failed.set(true);
                                        }
                                    });

                                    final AtomicReference<String> finish_dl_obj = new AtomicReference<>();
                                    DownloadFile getobjFile = new DownloadFile();
                                    getobjFile.setOnCallBack(new DownloadFile.CallBackTask() {
                                        @Override
                                        public void CallBack(String result) {
                                            super.CallBack(result);
                                            if (result != null) {
                                                finish_dl_obj.set(result);
                                            } else dl_failed.set(true);
                                        }
                                    });

                                    // following fraction is for download control

                                    if (list_baseurl.contains(TDModel + ".objz")) {
                                        finish_dl_mtl.set("none");
                                        dst_obj = objx_file + ".objx";
                                        getobjFile.execute(baseurl + TDModel + ".objz", objx_file + ".objz");
                                    } else if (list_baseurl.contains(TDModel + ".objx")) {
                                        finish_dl_mtl.set("none");
                                        dst_obj = objx_file + ".objx";
                                        getobjFile.execute(baseurl + TDModel + ".objx", dst_obj);
                                    } else if (list_baseurl.contains(TDModel + ".daez")) {
                                        finish_dl_mtl.set("none");
                                        dst_obj = objx_file + ".daex";
                                        getobjFile.execute(baseurl + TDModel + ".daez", objx_file + ".daez");
                                    } else if (list_baseurl.contains(TDModel + ".daex")) {
                                        finish_dl_mtl.set("none");
                                        dst_obj = objx_file + ".daex";
                                        getobjFile.execute(baseurl + TDModel + ".daex", dst_obj);
                                    } else if (list_baseurl.contains(TDModel + ".obj")) {
                                        getmtlFile.execute(baseurl + TDModel + ".mtl", dst_mtl);
                                        dst_obj = objx_file + ".obj";
                                        getobjFile.execute(baseurl + TDModel + ".obj", dst_obj);
                                    } else {
                                        finish_dl_mtl.set("none");
                                        dst_obj = objx_file + ".dae";
                                        getobjFile.execute(baseurl + TDModel + ".dae", dst_obj);
                                        // When the listing contains a folder named after the
                                        // model, its HTML index is downloaded and parsed with
                                        // Jsoup: rows of the first table from index 3 on give a
                                        // file name in their second cell, each fetched into the
                                        // model's local folder.
                                        if (list_baseurl.contains(TDModel + FS)) {
                                            final File dir_contents = new File(getFilesDir(), TDModel + "_dirconts");
                                            final DownloadFile getDirConts = new DownloadFile();
                                            getDirConts.setOnCallBack(new DownloadFile.CallBackTask() {
                                                @Override
                                                public void CallBack(String result) {
                                                    super.CallBack(result);
                                                    if (result != null) {
                                                        Document doc = null;
                                                        try {
                                                            doc = Jsoup.parse(dir_contents, "UTF-8");
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        final Elements table = doc.select("table");
                                                        final Element exd_table = table.get(0);
                                                        final Elements dirs = exd_table.select("tr");
                                                        for (int i = 3; i < dirs.size(); i++) {
                                                            final Elements tds = dirs.get(i).select("td");
                                                            if (tds.size() > 0) {
                                                                if (!isInsideDirectory(objx_file, new File(objx_file, tds.get(1).text()))) {
                                                                    continue;
                                                                }
                                                                texdst.add(objx_file + File.separator + tds.get(1).text());
                                                                texsrc.add(baseurl + TDModel + File.separator + tds.get(1).text());
                                                            }
                                                        }
                                                        if (texsrc.size() != 0 && !objx_file.exists()) {
                                                            objx_file.mkdir();
                                                        }
                                                        for (int i = 0; i < texdst.size(); i++) {
                                                            DownloadFile getTexFile = new DownloadFile();
                                                            // push texture image filename into finish_tex ArrayList when downloaded
                                                            getTexFile.setOnCallBack(new DownloadFile.CallBackTask() {
                                                                @Override
                                                                public void CallBack(String result) {
                                                                    super.CallBack(result);
                                                                    if (result != null) {
                                                                        finish_tex.add(result);
                                                                    } else dl_failed.set(true);
                                                                }
                                                            });
                                                            getTexFile.execute(texsrc.get(i), texdst.get(i));
                                                        }
                                                        // The temporary index file is removed once its
                                                        // entries have been queued.
                                                        dir_contents.delete();
                                                    } else dl_failed.set(true);
                                                }
                                            });
                                            getDirConts.execute(baseurl + TDModel + FS, dir_contents.getPath());
                                        }
                                    }
                                    // Polls every 100 ms off the UI thread until a download fails
                                    // or the object file, the material file and all queued
                                    // textures are in; e.g. with 3 texture URLs queued it waits
                                    // until finish_tex holds 3 results.
                                    final Thread checkDLfinish = new Thread(new Runnable() {
                                        public void run() {
                                            // waiting for finish download, or for a download to fail
                                            while (!dl_failed.get() && (finish_tex.size() < texsrc.size() || finish_dl_mtl.get() == null || finish_dl_obj.get() == null)
                                                    ) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                            // after a failure the next fix near the character downloads the model again
                                            if (dl_failed.get()) latLngData.is_downloading_3D = "none";
                                            else latLngData.set3DFile(dst_obj);
                                        }
                                    });
                                    checkDLfinish.start();
                                }

                            }

                            // Both branches reveal a hidden marker and vibrate 300 ms for
                            // important characters. With icon still 0 a PNG named after the icon
                            // string is requested; on success it is cached as Base64 in
                            // preferences, the marker is rebuilt with it and icon becomes
                            // Integer.MAX_VALUE so no further request is made.
                            if (latLngData.getIcon() != 0) {
                                if (!latLngData.getMarker().isVisible()) {
                                    latLngData.getMarker().setVisible(true);
                                    // vibrate smartphone for 300msec
                                    if (latLngData.getImportance()) vib.vibrate(300);
                                }
                            } else {
                                if (!latLngData.getMarker().isVisible()) {
                                    latLngData.getMarker().setVisible(true);
                                    // vibrate smartphone for 300msec
                                    if (latLngData.getImportance()) vib.vibrate(300);
                                }
                                final String request_url = baseurl + latLngData.getIconString() + ".png";
                                final ImageRequest imgReq = new ImageRequest(request_url, new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        final Bitmap mutableBitmap = response.copy(Bitmap.Config.ARGB_8888, true);

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        byte[] byteArrayImage = baos.toByteArray();
                                        final String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                                        mutableBitmap.recycle();
                                        // Save the icon image on preference
                                        getSharedPreferences("MY_PREF", MODE_PRIVATE)
                                                .edit().putString(latLngData.getIconString(), encodedImage).apply();
                                        latLngData.getMarker().remove();
                                        networkIcons.put(latLngData.getIconString(), response);
                                        latLngData.setMarker(mMap.addMarker(new MarkerOptions()
                                                .position(profspos).visible(true)
                                                .icon(BitmapDescriptorFactory
                                                        .fromBitmap(resizeMapIcons(0, response, 32)))
                                                .title(latLngData.getTitle())
                                                .snippet(latLngData.getSnippet())));
                                        latLngData.setIcon(Integer.MAX_VALUE);
                                        vib.vibrate(300);
                                    }
                                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                });
                                // Image requests time out after 2500 ms and retry up to 5 times
                                // with backoff multiplier 1.0.
                                imgReq.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0f));
                                mQueue.add(imgReq);
                            }
                        }
                    } else {
                        // Outside DistShowJudge the marker is only hidden, so it is kept for when
                        // the player comes back.
                        if (latLngData.getMarker() != null) {
                            latLngData.getMarker().setVisible(false);
                        }
                    }
                }

                // Re-arms the map-loaded callback so compass rotation in onSensorChanged waits
                // until the changed markers have rendered.
                mapRendered = false;
                mMap.setOnMapLoadedCallback(this);

                String cumdists_text = "";
                for (String k : cumulatedDist.keySet()) {
                    cumdists_text += k + ": " + String.format("%.2f", cumulatedDist.get(k)) + ", ";
                }
                Log.e("cumulated dist", cumdists_text);

                // Walked distances and met characters are saved after every pass so a restart
                // keeps the meeting progress.
                final Gson gson = new Gson();
                final String distSrc = gson.toJson(cumulatedDist);
                getSharedPreferences("MY_PREF", MODE_PRIVATE).edit().putString("CUMDIST", distSrc).apply();
                final String metSrc = gson.toJson(alreadyMet);
                getSharedPreferences("MY_PREF", MODE_PRIVATE).edit().putString("ALREADYMET", metSrc).apply();

                // Logging is turned on once the map has handled a position, which lets the
                // receiver start drawing path lines.
                if ((locationService != null) && (!locationService.isLogging)) {
                    locationService.isLogging = true;
                }

                // Recentres on the device only when no gesture or earlier animation is active;
                // both animation callbacks re-enable following.
                if (zoomable) {
                    zoomable = false;
                    // move map camera. zooming is inhibited when map is scrolling
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(myposition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            zoomable = true;
                        }

                        @Override
                        public void onCancel() {
                            zoomable = true;
                        }
                    });
                }
            }
        }
    }

    // calculate distance [meter] from 2 latlng instance
    private float distGeopoints(LatLng sto, LatLng dest) {
        final float[] dist_results = new float[3];
        Location.distanceBetween(sto.latitude, sto.longitude, dest.latitude, dest.longitude, dist_results);
        return dist_results[0];
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Closing Application");
            dialog.setMessage("Are you sure you want to close this application?");
            dialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
            dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void startGPS() {
    }

    /**
     * Called when the map finishes rendering; lets compass camera rotation run again.
     */
    public void onMapLoaded() {
        if (!mapRendered) mapRendered = true;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        currentHitKey = marker.getTitle();
        final LatLngBean linkedMarker = profsList.get(currentHitKey);
        // Markers without profsList data, such as the untitled user position marker, keep the
        // default behaviour.
        if (linkedMarker == null) return false;
        final float distance = distGeopoints(new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude()),
                new LatLng(linkedMarker.getLatitude(), linkedMarker.getLongitude()));
        // A toast still showing from an earlier tap is cancelled so messages don't queue up.
        if (tst != null) tst.cancel();
        if (tsth != null) tsth.cancel();
        if (linkedMarker.getDistTapJudge() > distance) {
            if (linkedMarker.getDistShowJudge() == 0) {
                tst = Toast.makeText(this, linkedMarker.getMessage(), Toast.LENGTH_LONG);
                tst.show();
                return false;
            }
            if (!ARview) {
                tsth = ToastHelper.makeText(this, linkedMarker.getMessage(), 20000);
                tsth.show();

                // Each title is recorded at most once and only for important characters, then the
                // whole list is saved.
                if (!profsDestroyed.contains(currentHitKey)) {
                    if (profsList.get(currentHitKey).getImportance()) {
                        profsDestroyed.add(currentHitKey);
                        String destroyedSrc = new Gson().toJson(profsDestroyed);
                        getSharedPreferences("MY_PREF", MODE_PRIVATE).edit().putString("DESTROYED", destroyedSrc).apply();
                    }
                }
                return false;
            } else {
                if (currentHitKey == null)
                    Log.e("Null current profs", "currentHitKey is null!");
                else if (profsList.get(currentHitKey) == null)
                    Log.e("Null current profs", "profsList size: " + profsList.size());

                startActivity(new Intent(this, CameraPreviewActivity.class));
            }
            return true;
        } else {
            String disttotap;
            // The shortfall is distance minus DistTapJudge: e.g. 120 m with a 50 m limit shows
            // 70m, 1550 m shows 2km since 1.5 rounds up, and a shortfall under 0.5 m rounds to 0
            // and shows the little_closer text.
            int beam = Math.round(distance - linkedMarker.getDistTapJudge());
            if (beam == 0) {
                disttotap = getString(R.string.little_closer);
            } else if (distance - linkedMarker.getDistTapJudge() < 1000) {
                disttotap = Math.round(distance - linkedMarker.getDistTapJudge()) + "m";
            } else {
                disttotap = Math.round((distance - linkedMarker.getDistTapJudge()) / 1000.0) + "km";
            }
            tst = Toast.makeText(this, getString(R.string.come_closer1) + disttotap + getString(R.string.come_closer2), Toast.LENGTH_SHORT);
            tst.show();
        }
        currentHitKey = "";
        return false;
    }

    /**
     * Appends a copy holding only latitude, longitude and altitude under a fixed provider label.
     */
    private void addlocationList(Location location) {
        locationList.add(new Location("dummyprovider"));
        locationList.get(locationList.size() - 1).setLatitude(location.getLatitude());
        locationList.get(locationList.size() - 1).setLongitude(location.getLongitude());
        locationList.get(locationList.size() - 1).setAltitude(location.getAltitude());
    }

    /**
     * Keeps two lines: the thick recent one starts from the last two positions and keeps the five
     * newest points, and the thin history one starts once more than five positions exist with the
     * last six and then gains every new one. E.g. after the seventh position the recent line holds
     * positions 3 to 7.
     */
    private void addPolyline() {
        if (runningPathPolyline == null) {
            if (locationList.size() > 1) {
                final Location prev1 = locationList.get(locationList.size() - 2);
                final Location post = locationList.get(locationList.size() - 1);
                final LatLng prevLatLng1 = new LatLng(prev1.getLatitude(), prev1.getLongitude());
                final LatLng postLatLng = new LatLng(post.getLatitude(), post.getLongitude());

                runningPathPolyline = mMap.addPolyline(new PolylineOptions().add(prevLatLng1, postLatLng).width(polylineWidth).color(Color.parseColor("#801B60FE")).geodesic(true));
            }
        } else {
            final Location post = locationList.get(locationList.size() - 1);
            final LatLng postLatLng = new LatLng(post.getLatitude(), post.getLongitude());
            final List<LatLng> list = runningPathPolyline.getPoints();
            list.add(postLatLng);
            // keep only the latest 5 points
            if (list.size() > 5) list.remove(0);
            runningPathPolyline.setPoints(list);
        }

        if (runningPathPolylineOld == null) {
            if (locationList.size() > 5) {
                final int location_range_size = 5;
                final List<LatLng> list = new ArrayList<LatLng>();
                final Location prev1 = locationList.get(locationList.size() - 1 - location_range_size);
                final LatLng prevLatLng1 = new LatLng(prev1.getLatitude(), prev1.getLongitude());
                list.add(prevLatLng1);
                // Walks from the fifth-newest to the newest position, so with the older point
                // added above the list holds the six latest positions in time order.
                for (int prev_diff_number = location_range_size - 1; prev_diff_number > -1; --prev_diff_number) {
                    final Location post = locationList.get(locationList.size() - 1 - prev_diff_number);
                    final LatLng postLatLng = new LatLng(post.getLatitude(), post.getLongitude());
                    list.add(postLatLng);
                }

                runningPathPolylineOld = mMap.addPolyline(
                        new PolylineOptions().width(polylineWidthOld).color(Color.parseColor("#5010309E")).geodesic(true));
                runningPathPolylineOld.setPoints(list);
            }
        } else {
            final Location post = locationList.get(locationList.size() - 1);
            final LatLng postLatLng = new LatLng(post.getLatitude(), post.getLongitude());
            final List<LatLng> list = runningPathPolylineOld.getPoints();
            list.add(postLatLng);
            runningPathPolylineOld.setPoints(list);
        }
    }

    /**
     * Removes both lines from the map and nulls them so addPolyline recreates them from
     * locationList.
     */
    private void clearPolyline() {
        if (runningPathPolyline != null) {
            runningPathPolyline.remove();
            runningPathPolyline = null;
        }

        if (runningPathPolylineOld != null) {
            runningPathPolylineOld.remove();
            runningPathPolylineOld = null;
        }
    }

    /**
     * Copies an asset to a file path in 1 KB chunks; both streams are closed in finally blocks
     * even when a read or write throws, and the IOException reaches the caller.
     */
    public void FileCopyAC(String src, String dst) throws IOException {
        final InputStream in = getAssets().open(src);
        try {
            final OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Converts radians to degrees, e.g. π/2 to 90.
     */
    private float rad2deg(float rad) {
        return rad * 180.0f / (float) Math.PI;
    }

    /**
     * Resolves both paths canonically, following .. segments and links, and accepts target only
     * when it lies below baseDir; baseDir itself does not match, and a resolution error returns
     * false.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            final String basePath = baseDir.getCanonicalPath();
            final String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Assigned in onCreate, registered there for LocationUpdated and PredictLocation, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver locationUpdateReceiver;
    private BroadcastReceiver predictedLocationReceiver;
}
