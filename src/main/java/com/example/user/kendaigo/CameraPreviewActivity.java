/*
 * Shows the live camera image under a transparent OpenGL layer and a 2D overlay for one target
 * profile, `MapsActivity.profsList.get(MapsActivity.currentHitKey)`, and keeps that target's
 * on-screen position current. Two sources move the shared `deviceLocationCPA`. A local broadcast
 * glides it toward each new location fix in 20 bell-weighted steps on a worker thread. When a
 * gyroscope is present, a step detector fed by integrated linear acceleration moves it 0.7 m per
 * recognised step. After each move, elevation, azimuth and distance to the target are handed to
 * `GLRenderer.model.figure`. Orientation comes either from a gyroscope and rotation-vector fusion
 * or from accelerometer plus magnetometer, and is published to `mCameraOrientation` and the
 * renderer. `onCreate` builds the views, music and receiver. `onResume` opens the camera, sounds
 * and sensors, and `onPause` releases them again.
 */
package com.example.user.kendaigo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.example.user.objloader.Object3D;
import com.example.user.sensorFusion.Matrix;
import com.example.user.sensorFusion.MatrixF4x4;
import com.example.user.sensorFusion.Quaternion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The `LocationListener` callbacks are left empty: position arrives through the "LocationUpdated"
 * broadcast and the step detector instead, while `SensorEventListener` drives orientation and dead
 * reckoning.
 */
public class CameraPreviewActivity extends Activity
implements LocationListener, SensorEventListener{
    private static final float ALPHALOC = 0.2f;
    /**
     * Angular speed in rad/s above which the gyroscope axis is normalised; slower samples keep
     * their raw axis.
     */
    private static final double EPSILONGYRO = 0.1f;
    /**
     * Slerp weight per rad/s of angular speed; at 2 rad/s the gyroscope estimate moves 0.02 of the
     * way toward the rotation vector.
     */
    private static final float INDIRECT_INTERPOLATION_WEIGHT = 0.01f;
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * A dot product whose absolute value is below this counts one strong outlier toward a panic
     * reset.
     */
    private static final float OUTLIER_PANIC_THRESHOLD = 0.75f;
    /**
     * A dot product whose absolute value is below this means gyroscope and rotation vector
     * disagree, so no correction is blended in.
     */
    private static final float OUTLIER_THRESHOLD = 0.85f;
    /**
     * A reset is attempted once `panicCounter` exceeds this; the counter only returns to zero
     * after an accepted correction or a reset.
     */
    private static final int PANIC_THRESHOLD = 60;
	// camera
    public static Camera mCamera;
    public static MultiContextGLSurfaceView mCameraOverlayView2;
    /**
     * Cleared on every `ACTION_DOWN` and set again on `ACTION_UP`, so a finger held down triggers
     * at most one attack.
     */
    Boolean attackPossible = true;
    /**
     * Vertical field of view in radians after zoom, copied from `thetaV`.
     */
    public static double theta;
    public static ArrayList<int[]> explosionPoints = new ArrayList<int[]>();
    public static ArrayList<float[]> explosionPointsSize = new ArrayList<float[]>();
    public static ArrayList<exppt3d> explosionPoints3D2 = new ArrayList<exppt3d>();
    public static ArrayList<exppt3d> explosionPoints3D2Large = new ArrayList<exppt3d>();
    public static ArrayList<exppt3d> explosionPoints3D2withoutEffect = new ArrayList<exppt3d>();//effectなし用
    public static long hitTime;
    /**
     * Screen height in pixels, used to flip touch y into the bottom-up coordinates passed to the
     * renderer.
     */
    public static int dispHeight_px;
    public static float USERHEIGHT = 1.6f;//身長1.6mを仮定
    /**
     * Working copy of the device position, replaced by the broadcast thread and moved in place by
     * the step detector.
     */
    public static Location deviceLocationCPA = null;
    public static ToastHelper tst = null;
    /**
     * Azimuth, pitch and roll in radians, written by both orientation paths.
     */
    public static CameraOrientation mCameraOrientation = new CameraOrientation();
    public static int maxTexUnits = 8;
    /**
     * Screen pixels per millimetre.
     */
    public static double DENSITY;
    /**
     * Viewing distance in millimetres at which the screen height spans the vertical field of view.
     */
    public static double EPSILON;
    /**
     * Static so the static life-gauge methods can reach it; it is created in `onCreate`, so those
     * methods need that call to have run first.
     */
    private static ProgressBar lifegage;
    //Resource members
    public static SoundPool mSoundEffectPool ;
    /**
     * Sample IDs returned by `SoundPool.load` in `onResume`; they belong to the pool built there
     * and stop meaning anything after `onPause` releases it.
     */
    public static int mSoundIDswish;
    public static int mSoundIDkick;
    public static int mSoundID3Dappears;
    public static int mSoundIDstep;
    public static int mSoundIDting;
    public static int mSoundID3Dunprotected;
    private PerfectLoopMediaPlayer bgm;
    private static Map < String, byte[] > texpcsdata = new HashMap < String, byte[] >();
    private static Map < String, float[][] > texpcsanim = new HashMap < String, float[][] >();
    //service
    BroadcastReceiver locationUpdateReceiver;
    BroadcastReceiver predictedLocationReceiver;
    /**
     * Services are told apart by the suffix of their class name; only a match for
     * "LocationService" stores the bound service in `MapsActivity.locationService` and starts its
     * updates.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (name.getClassName().endsWith("LocationService")) {
                MapsActivity.locationService = ((LocationService.LocationServiceBinder) binder).getService();
                MapsActivity.locationService.startUpdatingLocation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().endsWith("LocationService")) {
                // Clearing the shared reference keeps other code from calling a service that is
                // gone.
                MapsActivity.locationService = null;
            }
        }
    };
    /**
     * Horizontal and vertical fields of view in radians after zoom.
     */
    private static double thetaH, thetaV;
    private GLRenderer mGLRenderer;

    final int MATRIX_SIZE = 16;
    /**
     * Rotation matrix remapped for a portrait camera, reused by both orientation paths.
     */
    float[] outR = new float[MATRIX_SIZE];
    float[] orientationCameraValues = new float[3];
    private float[] magneticValues = new float[3];
    private float[] accelerometerValues = new float[3];
    private float[] linearaccelerationValues = new float[3];
    /**
     * A negative value means the status bar has not been measured yet; the first touch measures it
     * once.
     */
    private int statusbarheight =-100;
    // number of interpolation steps for a location update
    private final int nd=20;
    private final long ti = 1000;
    /**
     * Twenty weights that sum to 1, so adding a difference times each weight in turn covers the
     * whole difference, with small moves at both ends and large ones in the middle.
     */
    private final double[] ndist2 =new double[nd];
    private SensorManager sensor;
    private int curSDstatus;
    /**
     * Wall-clock milliseconds of the previous linear-acceleration event; 0 means there has been
     * none yet.
     */
    private long oldTime;
    private int panicCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //error handling
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());//Exception handler is set!
        ErrorReporter.setup(this);
        ErrorReporter.bugreport(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int DispWidth = dm.widthPixels;
        float xdpi = dm.xdpi;
        // Display height in inches (pixels divided by vertical dpi).
        double DispHeight = (double)(dm.heightPixels) / dm.ydpi;
        dispHeight_px=dm.heightPixels;
        deleteFile("KGOpos.txt");
        // weights of the normal distribution split into 20 bins between -4 and 4
        for(int xi=0; xi<10; ++xi){
            // Bin `xi` holds the normal probability of [-4+0.4·xi, -4+0.4·(xi+1)]; for example xi
            // = 9 covers [-0.4, 0] with about 0.155. The symmetric bin `19-xi` gets the same
            // value.
            ndist2[19-xi]=CNDF(-4.-(xi+1) * -.4)-CNDF(-4.-xi * -.4);
            ndist2[xi]=CNDF(-4.-(xi+1) * -.4)-CNDF(-4.-xi * -.4);
        }
        // The tail mass below -4 and above 4 (about 0.00003 each) goes into the outer bins, so the
        // 20 weights sum to 1.
        ndist2[0]+=CNDF(-4.);
        ndist2[19]+=CNDF(-4.);



        // These stay 0 if opening the camera throws, and the angles derived below are then 0 as
        // well.
        float mFOV=0;
        float dFOV=0;
        // `zm` stays 100 unless zoom is supported and non-zero; at 100 the field of view below is
        // unchanged.
        int zm =100;
        // compute field of view and epsilon
        try{
            mCamera = Camera.open();
            Camera.Parameters param = mCamera.getParameters();
            mFOV = param.getHorizontalViewAngle();
            dFOV = param.getVerticalViewAngle();
            if (param.isZoomSupported () && param.getZoom()!=0) {
                zm = param.getZoom();
            }

        }catch(Exception e){
            ToastHelper.makeText(MapsActivity.getInstance().getApplicationContext(), R.string.no_camera_no_play,
                    1L).show();
            e.printStackTrace();
        }
        // The half-angle tangent is scaled by 100/zm. For a 60° lens, zm = 100 keeps 60°, while zm
        // = 200 gives 2·atan(0.5774/2) ≈ 32.2°.
        double FOVtheta = Math.atan(100*  Math.tan( Math.toRadians(mFOV)/2)/zm)*2;
        thetaH = FOVtheta;
        FOVtheta = Math.atan(100* Math.tan( Math.toRadians(dFOV)/2)/zm)*2;
        thetaV = FOVtheta;
        theta = thetaV;
        // Half the display height in mm divided by tan(theta/2). For example, a 5-inch height (127
        // mm) and a 60° angle give 63.5 / 0.577 ≈ 110 mm.
        EPSILON= DispHeight*25.4f /2.0/Math.tan(theta/2);
        DENSITY= dm.densityDpi/25.4f;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 画面（UI）を全画面表示にして消す
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        {//MediaPlayer
            // The profile for `currentHitKey` must exist here. A profile's own BGM file plays at
            // full volume; otherwise the bundled track plays at 0.2.
            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).getBGMFile()!=null){
                bgm= PerfectLoopMediaPlayer.create(this,
                        MapsActivity.profsList.get(MapsActivity.currentHitKey).getBGMFile().getPath());
                bgm.setVolume(1, 1);
            }else{
                bgm= PerfectLoopMediaPlayer.create(this,
                        R.raw.bgm_maoudamashii_neorock81cut);
                bgm.setVolume(0.2f, 0.2f);
            }
        }
        // A target already in `allCharactersDestroyed` gets the "already dead" text; any other
        // gets its profile message. The toast is kept in `tst` so `onPause` can cancel it.
        if(MapsActivity.allCharactersDestroyed.contains(MapsActivity.currentHitKey)){
            tst = ToastHelper.makeText(getApplicationContext(), R.string.already_dead,
                    30000L);
        }else{
            tst = ToastHelper.makeText(getApplicationContext(), MapsActivity.profsList.get(MapsActivity.currentHitKey).getMessage(),
                    30000L);

        }

        sensor = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Only latitude, longitude and altitude are copied into a new object, so moving this copy
        // never alters `MapsActivity.deviceLocation`.
        deviceLocationCPA= new Location("dummyprovider");
        deviceLocationCPA.setLatitude(MapsActivity.deviceLocation.getLatitude());
        deviceLocationCPA.setLongitude(MapsActivity.deviceLocation.getLongitude());
        deviceLocationCPA.setAltitude(MapsActivity.deviceLocation.getAltitude());

        CameraPreviewView mCameraPreview;
        CameraOverlayView mCameraOverlayView1;
        mCameraPreview = new CameraPreviewView(this);
        mCameraOverlayView1 = new CameraOverlayView(this);
        // The GL view uses OpenGL ES 2 with an 8-bit RGBA and 16-bit depth config and an RGBA_8888
        // surface, so the 3D figure can be composited over the camera.
        mCameraOverlayView2 = new MultiContextGLSurfaceView(this);
        mCameraOverlayView2.setEGLContextClientVersion(2);
        mCameraOverlayView2.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mCameraOverlayView2.getHolder().setFormat(PixelFormat.RGBA_8888);
        mGLRenderer = new GLRenderer(this);
        mCameraOverlayView2.setRenderer(mGLRenderer);
        // With `RENDERMODE_WHEN_DIRTY`, frames are drawn only when a render is requested rather
        // than continuously.
        mCameraOverlayView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(params);

        setContentView(layout);
        // the GL view is stacked below the camera preview before API 26, above it from API 26 on
        if(Build.VERSION.SDK_INT<26) layout.addView(mCameraOverlayView2);
        layout.addView(mCameraPreview);
        if(Build.VERSION.SDK_INT>=26) layout.addView(mCameraOverlayView2);
        layout.addView(mCameraOverlayView1);
        // The life gauge is 200 px wide, placed 200 px from the top and 10 px from the left. It
        // starts full at 100 of 100 but fully transparent, until `changeLifeGageVisibility` raises
        // its alpha.
        lifegage = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
        lifegage.setIndeterminate( false );
        FrameLayout.LayoutParams paramsl2 = new FrameLayout.LayoutParams( 200, ViewGroup.LayoutParams.MATCH_PARENT );
        paramsl2.gravity = Gravity.TOP;
        paramsl2.topMargin = 200;
        paramsl2.leftMargin = 10;
        lifegage.setMax( 100 );
        lifegage.setAlpha(0.0f);
        lifegage.setProgress(100);
        layout.addView(lifegage, paramsl2);

        locationUpdateReceiver = new BroadcastReceiver() {
            // Each "LocationUpdated" broadcast starts a separate thread that animates the move to
            // the location in the "location" extra.
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastの受け取りの設定
                final Location tempLocation = intent.getParcelableExtra("location");

                //アニメーションなんで、ちょっと細かく変化を仕込む…
                new Thread(new Runnable() {
                    Location newLocation = tempLocation;
                    @Override
                    public void run() {
                        synchronized (newLocation) {

                            // The deep copy keeps the new fix's other fields, and the coordinates
                            // are then overwritten with the current position, so the copy is the
                            // starting point of the animation.
                            Location oldLocation = (Location) ParcelableHelper
                                    .immediateDeepCopy(newLocation);
                            oldLocation.setLatitude(deviceLocationCPA.getLatitude());
                            oldLocation.setLongitude(deviceLocationCPA.getLongitude());
                            oldLocation.setAltitude(deviceLocationCPA.getAltitude());
                            // The shared reference is replaced with a fresh object before
                            // stepping, and later steps mutate that new object.
                            deviceLocationCPA = new Location(oldLocation);

                            // Each of the 20 steps adds the full difference times one weight and
                            // sleeps 50 ms, so the glide takes about a second. For example, a
                            // latitude difference of 0.0001 moves by about 0.0000155 in each
                            // middle step.
                            for (int msi = 0; msi < nd; msi++) {
                                deviceLocationCPA.setLatitude(deviceLocationCPA.getLatitude()
                                        + (newLocation.getLatitude() - oldLocation.getLatitude()) * ndist2[msi]);
                                deviceLocationCPA.setLongitude(deviceLocationCPA.getLongitude()
                                        + (newLocation.getLongitude() - oldLocation.getLongitude()) * ndist2[msi]);
                                deviceLocationCPA.setAltitude(deviceLocationCPA.getAltitude()
                                        + (newLocation.getAltitude() - oldLocation.getAltitude()) * ndist2[msi]);
                                if(MapsActivity.profsList.get(MapsActivity.currentHitKey) != null){
                                    //get hitObject's docked Location with user's height
                                    Location docking = new Location("dummyprovider");
                                    // The target coordinates are narrowed to float before use, and
                                    // its altitude is placed at the user's ground level (device
                                    // altitude minus `USERHEIGHT`) plus the profile's bottom
                                    // offset.
                                    docking.setLatitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude().floatValue());
                                    docking.setLongitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude().floatValue());
                                    docking.setAltitude((deviceLocationCPA.getAltitude() - USERHEIGHT)+MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom());
                                    //get elevation angle and azimuth measuring from geographic north
                                    double distBetDevNCPA = deviceLocationCPA.distanceTo(docking);
                                    // The angle is `atan` of the height difference over the ground
                                    // distance. A target 10 m away with bottom 0 sits 1.6 m lower,
                                    // giving atan(-0.16) ≈ -0.159 rad; at zero distance the
                                    // division gives an infinite value and the angle becomes ±π/2.
                                    double elevationAngle = Math.atan((docking.getAltitude()-deviceLocationCPA.getAltitude())/distBetDevNCPA);
                                    // `bearingTo` returns degrees east of true north; it is
                                    // converted to radians and passed negated.
                                    double azimuth = Math.toRadians(deviceLocationCPA.bearingTo(docking));
                                    // Any exception from this call, such as a
                                    // `NullPointerException` while `GLRenderer.model` or its
                                    // figure is unset, is dropped so the glide continues.
                                    try{
                                        GLRenderer.model.figure.setPosition(elevationAngle
                                                , -azimuth, (float)distBetDevNCPA);
                                    }catch(Exception e){
                                    }
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }

                            }
                        }
                    }
                }).start();
            }
        };
        // Registered with LocalBroadcastManager and unregistered on the escape button, the back key
        // and in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationUpdateReceiver,
                new IntentFilter("LocationUpdated"));
    }

    /*動的変更を行う場合**/
    public static void changeLifeGage(final int life){
        // The colour is chosen on the main thread: 60 and above is green, 30 to 59 yellow, and
        // below 30 red, so a life of 45 turns yellow. The progress value itself is set on the
        // calling thread.
        final Drawable drawable = lifegage.getProgressDrawable();
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if(life >= 60 ){
                    // 緑色にする
                    drawable.setColorFilter(Color.parseColor("#00ff00"), PorterDuff.Mode.SRC_IN);
                }else if(life >=30 ){
                    // 黄色にする
                    drawable.setColorFilter(Color.parseColor("#ffff00"), PorterDuff.Mode.SRC_IN);
                }else{
                    // 赤色にする
                    drawable.setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_IN);
                }
                lifegage.setProgressDrawable(drawable);
            }

        });
        lifegage.setProgress(life);
    }
    /**
     * Alpha is only written when it differs from the current value.
     */
    public static void changeLifeGageVisibility(float val){
        if(lifegage.getAlpha()!=val) lifegage.setAlpha(val);
    }
    // cumulative normal distribution function
    double CNDF (double InputX)
    {
        // Uses a polynomial approximation of the standard normal cumulative distribution,
        // evaluated for |x| and mirrored for negative input.
        int sign;

        double OutputX;
        double xInput;
        double xNPrimeofX;
        double expValues;
        double xK2;
        double xK2_2, xK2_3;
        double xK2_4, xK2_5;
        double xLocal, xLocal_1;
        double xLocal_2, xLocal_3;
        // Check for negative value of InputX
        if (InputX < 0.0) {
            // By symmetry, Φ(-x) = 1 - Φ(x), so only the positive side is computed.
            InputX = -InputX;
            sign = 1;
        } else
            sign = 0;

        xInput = InputX;

        // Compute NPrimeX term common to both four & six decimal accuracy calcs
        expValues = Math.exp(-0.5f * InputX * InputX);
        xNPrimeofX = expValues;
        // 0.398942280401 is 1/√(2π), which turns the exponential into the standard normal density
        // φ(x).
        xNPrimeofX = xNPrimeofX * 0.398942280401;

        // `k = 1/(1 + 0.2316419·x)` feeds a five-term polynomial, and the result is 1 -
        // φ(x)·poly(k). At x = 0, k = 1, the polynomial sums to 1.2533141, and times 0.3989423
        // that gives 0.5, so CNDF(0) = 0.5.
        xK2 = 0.2316419 * xInput;
        xK2 = 1.0 + xK2;
        xK2 = 1.0 / xK2;
        xK2_2 = xK2 * xK2;
        xK2_3 = xK2_2 * xK2;
        xK2_4 = xK2_3 * xK2;
        xK2_5 = xK2_4 * xK2;

        xLocal_1 = xK2 * 0.319381530;
        xLocal_2 = xK2_2 * (-0.356563782);
        xLocal_3 = xK2_3 * 1.781477937;
        xLocal_2 = xLocal_2 + xLocal_3;
        xLocal_3 = xK2_4 * (-1.821255978);
        xLocal_2 = xLocal_2 + xLocal_3;
        xLocal_3 = xK2_5 * 1.330274429;
        xLocal_2 = xLocal_2 + xLocal_3;

        xLocal_1 = xLocal_2 + xLocal_1;
        xLocal = xLocal_1 * xNPrimeofX;
        xLocal = 1.0 - xLocal;

        OutputX = xLocal;

        if (sign == 1) {
            // Applies the mirror for inputs that were negative; CNDF(-4) ≈ 0.00003.
            OutputX = 1.0 - OutputX;
        }

        return OutputX;
    }
    /**ステータスバーの高さを取得するメソッドです。 */
    public static int getStatusBarHeight(final Activity activity) {
        // メイン・ウィンドウのView を取得
        final View v = activity.getWindow().getDecorView();
        // View の矩形範囲を取得
        final Rect rect = new Rect();
        // `rect.top` of the visible window frame is taken as the status bar height.
        v.getWindowVisibleDisplayFrame(rect);
        // rect.top がステータスバーの高さ
        return rect.top;
    }
    /**
     * A throwaway `CameraOverlayView` tests whether the touch hit the escape button; a hit
     * unregisters the location receiver and finishes the activity. On `ACTION_DOWN` without
     * escape, an attack is recorded in `hitTime` with a swish. When the target has a 3D string and
     * a 2D image was drawn before, a touch on the icon only plays a "ting"; every other touch goes
     * to the renderer with y flipped. For example, y = 100 on a 1920 px screen becomes 1820.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float dw = event.getX();
        float dh = event.getY();
        if(statusbarheight < 0) statusbarheight = getStatusBarHeight(CameraPreviewActivity.this);
        CameraOverlayView cov = new CameraOverlayView(CameraPreviewActivity.this);
        boolean pressed_ESC = cov.isPressed_ESC((int) dw, (int) dh, event);


        if(pressed_ESC){
            if(locationUpdateReceiver!=null) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationUpdateReceiver);
            CameraPreviewActivity.this.finish();
        }
        if(event.getAction()==MotionEvent.ACTION_DOWN ){
            if(attackPossible&&!pressed_ESC&&CameraOverlayView.escapeBtn!=null&&!CameraOverlayView.escapeBtn.pressed){
                CameraPreviewActivity.hitTime = System.currentTimeMillis();
                mSoundEffectPool.play(mSoundIDswish, 1.0f, 1.0f, 1, 0, 1.0f);
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()!=null
                        && CameraOverlayView.is_drawn2D_previously) {
                    if (new CameraOverlayView(CameraPreviewActivity.this).isPressed_ICON((int) dw, (int) dh, event)) {
                        mSoundEffectPool.play(mSoundIDting, 1.0f, 1.0f, 1, 0, 1.0f);
                    } else {
                        mGLRenderer.onTouch((int) event.getX(), dispHeight_px - (int) event.getY());
                    }
                } else {
                    mGLRenderer.onTouch((int) event.getX(), dispHeight_px - (int) event.getY());
                }
            }
            // The flag is cleared even after an escape press, and only `ACTION_UP` restores it.
            attackPossible=false;
        }else if(event.getAction()==MotionEvent.ACTION_UP){
            attackPossible=true;

        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the escape button: it unregisters the receiver, finishes, and consumes
        // the key. Any other key returns false so default handling proceeds.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(locationUpdateReceiver!=null) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationUpdateReceiver);
            CameraPreviewActivity.this.finish();
            return true;
        }
        return false;
    }
    /**
     * Below Lollipop the deprecated constructor on the music stream is used; from Lollipop on, the
     * pool is built with game-usage, sonification attributes. Both limit playback to
     * `concurrentStreamsN` streams.
     */
    private SoundPool buildSoundPool(int concurrentStreamsN){
        SoundPool sp;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            sp=new SoundPool(concurrentStreamsN, AudioManager.STREAM_MUSIC, 0);
        }else{
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            sp = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .setMaxStreams(concurrentStreamsN)
                    .build();
        }
        return sp;
    }
    @Override
    public void onResume(){
        super.onResume();
        if(mCamera==null){
            //show error
            try{
                mCamera = Camera.open();
            }catch(Exception e){
                ToastHelper.makeText(MapsActivity.getInstance().getApplicationContext(), R.string.no_camera_no_play,
                        1L).show();
                e.printStackTrace();
            }
        }
        mSoundEffectPool = buildSoundPool(6);
        mSoundIDswish= mSoundEffectPool.load(getApplicationContext(), R.raw.swish1, 0);
        mSoundIDkick= mSoundEffectPool.load(getApplicationContext(), R.raw.kick2, 0);
        mSoundID3Dappears = mSoundEffectPool.load(getApplicationContext(), R.raw.tdappears, 0);
        mSoundIDstep = mSoundEffectPool.load(getApplicationContext(), R.raw.step2, 0);
        mSoundIDting = mSoundEffectPool.load(getApplicationContext(), R.raw.ting, 0);
        mSoundID3Dunprotected = mSoundEffectPool.load(getApplicationContext(), R.raw.magiccure2, 0);
        bgm.start();
        // With a gyroscope, the gyroscope, rotation vector and linear acceleration feed fusion and
        // dead reckoning; without one, only magnetometer and accelerometer are registered for the
        // fallback orientation. The step detector sensor is added in either case when available.
        if (Splash.gyro_available) {
            sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            sensor.registerListener(this,sensor.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);

            if (Splash.stepdetector_available) {
                sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_GAME);
            }
        } else {
            sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            if (Splash.stepdetector_available) {
                sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // The GL view has to follow the activity's resume and pause so its render thread and
        // surface are recreated and torn down.
        mCameraOverlayView2.onResume();
    }
    @Override
    public void onPause(){
        // The camera is released and nulled so the next resume reopens it. Registered sensors are
        // dropped, and `GLRenderer.enemymodels` is cleared under its own lock so the render thread
        // does not see a half-cleared list.
        super.onPause();
        //release
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mSoundEffectPool.release();
        bgm.stop();
        bgm.release();
        if(tst!=null)tst.cancel();
        tst = null;
        sensor.unregisterListener(this);
        Object3D.is_loaded = false;

        synchronized (GLRenderer.enemymodels) {
            GLRenderer.enemymodels.clear();
        }
        mCameraOverlayView2.onPause();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // a finish by the system or another path keeps no receiver of this activity
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationUpdateReceiver);
    }
    /**
     * Horizontal heading, atan2(vx, vy), and speed of the integrated velocity; the speed is in
     * mm/s.
     */
    private double movingDir;
    private float movingVelocity;
    private int eventCount = 0;
    /**
     * Each event goes to both the fusion and the dead-reckoning code when a gyroscope exists;
     * otherwise it goes to the accelerometer-plus-compass fallback only.
     */
    public void onSensorChanged(SensorEvent event) {
        if (Splash.gyro_available) {
            improvedorientationsensor2(event);
            positionEstimation(event);
        } else {
            // fallback without gyroscope
            accelerocompass(event);
        }
    }
    /**
     * Integrated position in millimetres; compound assignment narrows each sum back to `long`.
     */
    private long coord[] = new long[3];
    /**
     * World-frame velocity built from acceleration in m/s² times milliseconds, so its unit is
     * mm/s; 1 m/s² over 1000 ms adds 1000.
     */
    private float[] velocity = new float[3];
    /**
     * Low-passed linear acceleration in homogeneous form; w stays 0 so the matrix product applies
     * rotation only.
     */
    private float[] rawAxyzw = new float[4];
    /**
     * Ring buffer of the last eight world-acceleration magnitudes, used to detect standing still.
     */
    private final float[] accHistory = new float[8];
    private int accHistoryCount = 0;
    /**
     * Thresholds are in units of vertical acceleration times 100: a dip below -20, then a rise
     * above 30. Z-normalisation is off, so the zero line stays 0.
     */
    private stepDetector SD2 = new stepDetector(-20.0f, 30.0f, false);
    // step length in metres
    private final double oneStep = 0.7;

    private long steptimestamp;
    private long timestamp;
    /**
     * False until the first rotation-vector event seeds the gyroscope quaternion.
     */
    private boolean positionInitialised = false;

    /**
     * `getQuaternionFromVector` fills this as w, x, y, z.
     */
    private final float[] temporaryQuaternion = new float[4];
    /**
     * Guards the quaternion and matrix written in `setOrientationQuaternionAndMatrix`.
     */
    protected final Object synchronizationToken = new Object();
    protected final MatrixF4x4 currentOrientationRotationMatrix = new MatrixF4x4();
    protected final Quaternion currentOrientationQuaternion = new Quaternion();
    private final Quaternion deltaQuaternion = new Quaternion();
    private Quaternion quaternionGyroscope = new Quaternion();
    private Quaternion quaternionRotationVector = new Quaternion();

    final private Quaternion correctedQuaternion = new Quaternion();
    private final Quaternion interpolatedQuaternion = new Quaternion();
    /**
     * Every event only stores its values; linear-acceleration events alone drive integration, the
     * step state machine, and location moves.
     */
    private void positionEstimation(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magneticValues, 0, 3);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                System.arraycopy(event.values, 0, linearaccelerationValues, 0, 3);
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                steptimestamp = event.timestamp;
                break;
        }

        if (Splash.stepdetector_available && event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            Log.d("step", "Step Detector working; time: " + steptimestamp);
        }
        // The filter moves one tenth of the way toward each sample, so a jump from 0 to 1 m/s²
        // reads 0.1, then 0.19, then 0.271.
        if( event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION){
            // low-pass filter of the linear acceleration
            rawAxyzw[0] += 0.1 * (linearaccelerationValues[0] - rawAxyzw[0]);
            rawAxyzw[1] += 0.1 * (linearaccelerationValues[1] - rawAxyzw[1]) ;
            rawAxyzw[2] += 0.1 * (linearaccelerationValues[2] - rawAxyzw[2]) ;
            rawAxyzw[3] = 0;
            // transform into world coordinates
            float[] acc = new float[4];
            float[] worldInv = new float[MATRIX_SIZE];
            // Multiplies by the inverse of the current orientation matrix to bring the filtered
            // vector into world axes.
            Matrix.invertM(worldInv, 0, currentOrientationRotationMatrix.matrix,0);
            Matrix.multiplyMV(acc, 0, worldInv, 0, rawAxyzw, 0);

            String logLine="";
            boolean isStoppedReset = false;

            final long currentTime = System.currentTimeMillis();
            long timeStep = currentTime - oldTime;
            if (oldTime > 0 && timeStep < 500) {
                // Integration only happens when a previous event exists and the gap is under 500
                // ms; the first event and long gaps just restart the clock. For example, 0.5 m/s²
                // over 20 ms adds 10 mm/s.
                for (int i=0; i<3; i++)
                    velocity[i] += (acc[i] * timeStep);

                // Speeds above 5000 mm/s are shrunk by 5% per event rather than clamped.
                if (vectorlength(velocity) > 5e3f) vectorscale(velocity, 0.95f);

                // check if the user has stopped
                float absAccVal = vectorlengthfloat(acc);
                // Once more than eight magnitudes are stored, a window summing below 2.5 with a
                // spread under 0.2 counts as standing still: velocity is damped by 0.9, and zeroed
                // when the spread is under 0.1. Eight values near 0.2 with a spread of 0.05 would
                // zero it.
                accHistory[accHistoryCount++%accHistory.length] = absAccVal;
                if (accHistoryCount>accHistory.length) {
                    float max=absAccVal, min=absAccVal, sum=0;
                    for (float v : accHistory) {
                        sum += v; if (v>max) max=v; if (v<min) min=v;
                    }
                    if (sum<2.5f && (max-min)<0.2f) {
                        vectorscale(velocity, 0.9f);
                        isStoppedReset=true;
                        if ((max-min)<0.1f)
                            velocity[0] = velocity[1] = velocity[2] = 0;
                    }
                }

                // Position only advances above 0.1 mm/s.
                if (vectorlength(velocity) > 0.1f)
                {
                    for (int i=0; i<3; i++)
                    {
                        coord[i] += (velocity[i] * timeStep)/1000f;
                    }
                }
            }

            // `atan2(x, y)` measures the heading from the +y axis toward +x; z is ignored.
            movingDir = Math.atan2(velocity[0], velocity[1]);
            movingVelocity = (float)Math.sqrt(velocity[0]*velocity[0]+velocity[1]*velocity[1]);

            logLine = (currentTime + "," + String.format("%.2f", velocity[2]) + "," + String.format("%.2f", acc[2]*100)+ "," + String.format("%.2f", Math.toDegrees(movingDir))+ "," +String.format("%.2f", movingVelocity));

            // While standing still is detected, the detector gets 0 instead of the scaled vertical
            // acceleration.
            curSDstatus = SD2.ratchet(isStoppedReset?0f: (acc[2]*100.0f), movingVelocity, movingDir, currentTime);
            // Status 5 is a completed step: it plays the step sound, moves the position 0.7 m
            // along the heading recorded when the step passed its first dip, and updates the
            // figure like the broadcast thread does.
            if (curSDstatus == 5){
                mSoundEffectPool.play(mSoundIDstep, 1.0f, 1.0f, 1, 0, 1.0f);
                Log.d("stepdetector", "D: "+Math.toDegrees(SD2.direction())+
                        ", V: "+SD2.velocity()+
                        ", T:"+SD2.timeStep()[2]);
                double[] newlatlon=
                        movePoint(deviceLocationCPA.getLatitude(),deviceLocationCPA.getLongitude(), oneStep, SD2.direction());
                deviceLocationCPA.setLatitude(newlatlon[0]);
                deviceLocationCPA.setLongitude(newlatlon[1]);
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey) != null){
                    //get hitObject's docked Location with user's height
                    Location docking = new Location("dummyprovider");
                    docking.setLatitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude().floatValue());
                    docking.setLongitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude().floatValue());
                    docking.setAltitude((deviceLocationCPA.getAltitude() - USERHEIGHT)+MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom());
                    //get elevation angle and azimuth measuring from geographic north
                    double distBetDevNCPA = deviceLocationCPA.distanceTo(docking);
                    double elevationAngle = Math.atan((docking.getAltitude()-deviceLocationCPA.getAltitude())/distBetDevNCPA);
                    double azimuth = Math.toRadians(deviceLocationCPA.bearingTo(docking));

                    try{
                        GLRenderer.model.figure.setPosition(elevationAngle
                                , -azimuth, (float)distBetDevNCPA);
                    }catch(Exception e){
                    }
                }
            }

            oldTime = currentTime;
            eventCount++;
        }
    }
    /**
     * Arithmetic mean; an empty argument list returns 0.
     */
    private static float average(float ...a) {
        float sum = 0f;
        for(float i : a)
            sum += i;
        return (a.length != 0) ? sum/a.length : sum;
    }
    /**
     * Returns {min, max}; needs at least one element because it starts from `a[0]`.
     */
    private static float[] minmax(float ...a) {
        float max = a[0];
        float min = a[0];

        for (float i : a) {
            if (i > max)
                max = i;
            if (i < min)
                min = i;
        }
        return new float[] {min, max};
    }
    /**
     * Destination point on a sphere of radius 6,371,000 m for a distance in metres and a heading
     * in radians clockwise from north. For example, 0.7 m north from (0, 0) is 1.0987e-7 rad,
     * which raises latitude by about 6.3e-6°.
     */
    private double[] movePoint(double latitude, double longitude, double distance, double heading) {
        double EARTH = 6371000;
        latitude = Math.toRadians(latitude);
        longitude = Math.toRadians(longitude);

        distance /= EARTH;

        double plat = Math.asin(Math.sin(latitude)*Math.cos(distance) +
                Math.cos(latitude) * Math.sin(distance) * Math.cos(heading));
        double plng = longitude + Math.atan2(Math.sin(heading) * Math.sin(distance) * Math.cos(latitude),
                Math.cos(distance)-Math.sin(latitude)*Math.sin(plat));

        //正規化
        plng = (plng + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        double[] point = {Math.toDegrees(plat), Math.toDegrees(plng)};
        return point;
    }
    private float vectorlength(float v[]) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private float vectorlengthfloat(float v[]) {
        return (float) Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
    }
    private void vectorscale(float v[], float s) {
        v[0] *= s; v[1] *= s; v[2] *= s;
    }

    private float[] calcAbsoluteAcc(float[] a, float[] o) {
        double costheta,sintheta,cosphi,sinphi,cospsi,sinpsi;
        sintheta = Math.sin(-o[1]);	costheta = Math.cos(-o[1]);
        sinphi = Math.sin(-o[0]);	cosphi = Math.cos(-o[0]);
        sinpsi = Math.sin(-o[2]);	cospsi = Math.cos(-o[2]);

        double ax = (a[0]*cosphi + a[2]*sinphi);
        double ay = (a[0]*sintheta*sinphi
                + a[1]*costheta - a[2]*sintheta*cosphi);
        double az = (-a[0]*costheta*sinphi+
                a[1]*sintheta*cosphi +a[2]*costheta*cosphi);
        return new float[] {(float)( ax*cospsi - ay*sinpsi),
                (float)((ax*sinpsi+ay*cospsi)),
                (float) az,0};
    }
    private float[] calcAbsoluteAcc2(float a[], float[] o) {
        double[][]  zrotmatrix = {{Math.cos(-o[2]),-Math.sin(-o[2]),0},
                {Math.sin(-o[2]),Math.cos(-o[2]),0},
                {0,0,1}};
        double[][] xrotmatrix = {{1,0,0},
                {0,Math.cos(-o[1]),-Math.sin(-o[1])},
                {0,Math.sin(-o[1]),Math.cos(-o[1])}};
        double[][] yrotmatrix = {{Math.cos(-o[0]),0,Math.sin(-o[0])},
                {0,1,0},
                {-Math.sin(-o[0]),0,Math.cos(-o[0])}};
        double[][] targetmatrix = mulArray(mulArray(zrotmatrix, yrotmatrix), xrotmatrix);
        float[] ret=new float[4];
        ret[0] = (float) (targetmatrix[0][0]*a[0]+ targetmatrix[0][1]*a[1]+ targetmatrix[0][2]*a[2]);
        ret[1] = (float) (targetmatrix[1][0]*a[0]+ targetmatrix[1][1]*a[1]+ targetmatrix[1][2]*a[2]);
        ret[2] = (float) (targetmatrix[2][0]*a[0]+ targetmatrix[2][1]*a[1]+ targetmatrix[2][2]*a[2]);
        ret[3] = 0;
        return ret;
    }
    double[][] mulArray(double[][] a, double[][] b){
        double[][] c = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double wk1 = 0;
                for (int k = 0; k < 3; k++) {
                    wk1 += a[i][k] * b[k][j];
                }
                c[i][j] = wk1;
            }
        }
        return c;
    }

    /**
     * Rotation-vector events refresh the reference quaternion; gyroscope events integrate the
     * rotation and blend toward that reference. Both store w negated, a sign that
     * `setOrientationQuaternionAndMatrix` undoes.
     */
    private void improvedorientationsensor2(SensorEvent event)
    {

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
        {
			/*the rotation vector is combined with the gyroscope data using a complementary filter
			 */
            SensorManager.getQuaternionFromVector(temporaryQuaternion, event.values);
            //x,y,z,w
            quaternionRotationVector.setXYZW(temporaryQuaternion[1], temporaryQuaternion[2], temporaryQuaternion[3], -temporaryQuaternion[0]);
            //we will use this to 'initialise' the gyroscope calculation on first run
            if (!positionInitialised)
            {
                // The first rotation vector gives the gyroscope integration its starting
                // orientation.
                quaternionGyroscope.set(quaternionRotationVector);
                positionInitialised = true;
            }
        }
        else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            // This timestep's delta rotation to be multiplied by the current rotation
            // after computing it from the gyro sample data.
            if (timestamp != 0) {
                // Timestamps are in nanoseconds; a gap of 20,000,000 ns gives dT = 0.02 s. The
                // first gyroscope event only records its timestamp.
                final float dT = (event.timestamp - timestamp) * CameraPreviewActivity.NS2S;
                // Axis of the rotation sample, not normalized yet.
                float axisX = event.values[0];
                float axisY = event.values[1];
                float axisZ = event.values[2];
                // Calculate the magnitude of the gyro values,  aka angular speed.
                double magnitude = Math.sqrt(
                        axisX * axisX + axisY * axisY + axisZ * axisZ);
                // Normalize the rotation vector.
                if (magnitude > CameraPreviewActivity.EPSILONGYRO) {
                    // Slow rotations keep the unnormalised axis, which shrinks their already small
                    // delta further.
                    axisX /= magnitude;
                    axisY /= magnitude;
                    axisZ /= magnitude;
                }
                // Setup the integration quaternion.
                double thetaOverTwo = dT * magnitude / 2.0;
                // The rotation angle is dT·|ω|. At 1 rad/s over 0.02 s the half-angle is 0.01, so
                // the delta is (axis·sin 0.01, -cos 0.01), with w negated to match the stored
                // sign.
                double sinThetaOverTwo = Math.sin(thetaOverTwo);
                double cosThetaOverTwo = Math.cos(thetaOverTwo);
                deltaQuaternion.setX((float) (axisX * sinThetaOverTwo));
                deltaQuaternion.setY((float) (axisY * sinThetaOverTwo));
                deltaQuaternion.setZ((float) (sinThetaOverTwo * axisZ));
                deltaQuaternion.setW(-(float) cosThetaOverTwo);

                // move current gyro orientation
                deltaQuaternion.multiplyByQuat(quaternionGyroscope, quaternionGyroscope);
                // calculate dot product of quaternions
                float dotProd = quaternionGyroscope.dotProduct(quaternionRotationVector);
                //we will correct only if dot product is high enough.
                if (Math.abs(dotProd) < OUTLIER_THRESHOLD)
                {
                    //count strong outliers towards a panic reset
                    if (Math.abs(dotProd) < OUTLIER_PANIC_THRESHOLD)
                    {
                        // Strong disagreement (|dot| < 0.75) adds to the panic count, while the
                        // pure gyroscope orientation is still published.
                        panicCounter++;
                    }
                    //keep the gyroscope orientation
                    setOrientationQuaternionAndMatrix(quaternionGyroscope);
                }
                else
                {
                    //correct the output with slerp
                    quaternionGyroscope.slerp(quaternionRotationVector, interpolatedQuaternion, (float) (INDIRECT_INTERPOLATION_WEIGHT * magnitude));
                    // The blend weight grows with angular speed, so a still device receives almost
                    // no correction. The blended result becomes the new gyroscope state, and the
                    // panic count restarts.
                    setOrientationQuaternionAndMatrix(interpolatedQuaternion);
                    quaternionGyroscope.copyVec4(interpolatedQuaternion);
                    panicCounter = 0;
                }
                // Past 60 strong outliers, a reset is done only while the device turns slower than
                // 3 rad/s; otherwise the count keeps growing and the check repeats on later
                // events.
                if (panicCounter > PANIC_THRESHOLD)
                {
                    Log.d("Rotation Vector", "Panic counter is bigger than threshold; this indicates a Gyroscope failure. Panic reset is imminent.");
                    // don't do reset while the device is still moving fast
                    if(magnitude<3)
                    {
                        Log.d("Rotation Vector", "Performing Panic-reset. Resetting orientation to rotation-vector value.");
                        //manual gyroscope orientation reset to rotation vector
                        setOrientationQuaternionAndMatrix(quaternionRotationVector);
                        //ensure gyroscope is set to the same quaternion as just set by rotation vector, so that it integrates from the correct starting spot
                        quaternionGyroscope.copyVec4(quaternionRotationVector);
                        panicCounter = 0;
                    }
                    else
                        Log.d("Rotation Vector", String.format("Panic reset delayed due to ongoing motion (user is still shaking the device). Gyroscope Velocity: %.2f > 3", magnitude));
                }
            }
            // The timestamp is updated on every gyroscope event, including the first one.
            timestamp = event.timestamp;
        }
    }
    private void setOrientationQuaternionAndMatrix(Quaternion quaternion)
    {
        // invert w before building the rotation matrix
        correctedQuaternion.set(quaternion);
        // Negating w restores the sign `SensorManager` expects before the matrix is built.
        correctedQuaternion.w(-correctedQuaternion.w() );

        synchronized (synchronizationToken) {
            this.currentOrientationQuaternion.copyVec4(quaternion);
            SensorManager.getRotationMatrixFromVector(currentOrientationRotationMatrix.matrix, correctedQuaternion.array());
            // Inside the lock, the quaternion is stored and the matrix is remapped with X and Z as
            // the new axes for a device held upright. The resulting azimuth, pitch and roll in
            // radians go to both `mCameraOrientation` and the renderer.
            SensorManager.remapCoordinateSystem(currentOrientationRotationMatrix.matrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
            SensorManager.getOrientation(outR, orientationCameraValues);
            CameraPreviewActivity.mCameraOrientation.Azimuth = orientationCameraValues[0];
            CameraPreviewActivity.mCameraOrientation.Pitch = orientationCameraValues[1];
            CameraPreviewActivity.mCameraOrientation.Roll = orientationCameraValues[2];
            mGLRenderer.setState(orientationCameraValues[0], orientationCameraValues[1], orientationCameraValues[2]);
        }
    }
    /**
     * Each magnetometer or accelerometer event overwrites its own vector, and the orientation is
     * rebuilt from the latest pair of vectors.
     */
    private void accelerocompass(SensorEvent event){//orientation from compass and accelerometer only
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magneticValues, 0, 3);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                break;

        }
        // Both arrays are allocated with the object, so this test passes from the first event on,
        // even before the other sensor has reported.
        if(magneticValues != null && accelerometerValues != null) {
            float[] rotationValues = new float[MATRIX_SIZE];
            float[] orientationRawValues = new float[MATRIX_SIZE];
            SensorManager.getRotationMatrix(rotationValues, orientationRawValues, accelerometerValues, magneticValues);
            SensorManager.remapCoordinateSystem(rotationValues, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

            SensorManager.getOrientation(outR, orientationCameraValues); //rad
            mCameraOrientation.Azimuth = orientationCameraValues[0];
            mCameraOrientation.Pitch = orientationCameraValues[1];
            mCameraOrientation.Roll = orientationCameraValues[2];
            mGLRenderer.setState(orientationCameraValues[0], orientationCameraValues[1], orientationCameraValues[2]);
        }

    }
    @Override
    public void onLocationChanged(Location location) {
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
    //byte[] indicates pcs data
    public static Map<String, byte[]> getTexpcsdata() {
        return texpcsdata;
    }
    public static Map<String, float[][]> getTexpcsanim() {
        return texpcsanim;
    }
    /**
     * Replaces the shared map reference; later getters return the new map.
     */
    public static void setTexpcsdata(Map<String, byte[]> texpcsdata2) {
        texpcsdata = texpcsdata2;
    }
    public static void setTexpcsanim(Map<String, float[][]> texpcsanim2) {
        texpcsanim = texpcsanim2;
    }

    /**
     * A state machine over vertical-acceleration samples that recognises a step as a dip, a rise
     * and a return below the zero line within a time window. It also records horizontal speed and
     * heading when the step passes its first dip.
     */
    class stepDetector{
        /**
         * The step length in ms is measured from the first dip to the final zero crossing and must
         * fall between these bounds.
         */
        private final long minTimeStep = 400;
        private final long maxTimeStep = 1700;
        /**
         * Accepted horizontal speed, in mm/s, when the rise after the dip begins.
         */
        private final float maxXYvelocity = 2.5f*1000;
        private final float minXYvelocity = 0.1f*1000;

        /**
         * Time of the latest sample seen in each of the five states, indexed by state.
         */
        private long[] alltimepoints;
        private double SDdirection;
        private float SDvelocity;
        private int SDcounter;
        private long SDstarttime;
        private final float thresVFirstBump;
        private final float thresVSecondBump;
        private float prevVelocity;
        private boolean zNormalisation;

        //Z-nomalisation
        private final int znormdata_nstore = 50;
        private float znorm = 0f;
        private float[] znormdata = new float[znormdata_nstore];
        private int znormidx = 0;
        private float[] mm;
        private float ave;

        public stepDetector(float zFirstBump, float zSecondBump, boolean zNorm) {
            thresVFirstBump = zFirstBump;
            thresVSecondBump = zSecondBump;
            zNormalisation = zNorm;
            // Starts slightly negative, so the first sample cannot count as a downward crossing.
            prevVelocity = -0.1f;
            SDcounter = 0;
            SDstarttime = 0;
            alltimepoints = new long[] {0, 0, 0, 0, 0};
        }
        //states: 0 idle, 1 zero crossed, 2 first bump, 3 rising, 4 second bump; returns 5 on a completed step
        public int ratchet(float velocity, float xyVelocity, double direction, long time) {
            // Stamped before any transition, so it records the state the sample arrived in.
            alltimepoints[SDcounter] = time;

            // Zero Cross Transitions Sensing: Dumb Basic Sensing
            if (SDcounter == 0)
            {
                // State 0 waits for a drop from at or above the zero line to below it.
                if ((prevVelocity-znorm >= 0.0) && (velocity-znorm < 0.0))//zero crossed
                {
                    SDcounter = 1;
                    SDstarttime = time;
                }
            }
            else if (SDcounter == 1) {
                // State 1 waits for the first dip below -20 and restarts the timer there. For
                // example, samples 5, -3, -25 at t = 0 reach state 2.
                if ((velocity-znorm) < thresVFirstBump) {
                    SDcounter = 2;//small bump
                    SDstarttime = time;
                }
            }
            else if (SDcounter == 2) {
                if ((velocity-znorm) > 0.0) {
                    // On the rise back above zero, the step is abandoned if it took over 1700 ms
                    // or horizontal speed is outside 100–2500 mm/s. Otherwise speed and heading
                    // are saved; a rise at t = 300 with 800 mm/s reaches state 3.
                    if ((time - SDstarttime > maxTimeStep) || xyVelocity > maxXYvelocity || xyVelocity < minXYvelocity) {
                        Log.d("stepdetector", "Failed at " + SDcounter + ", V:" + xyVelocity);
                        SDcounter = 0;
                        SDstarttime = 0;
                    } else {
                        SDcounter = 3;
                        SDvelocity = xyVelocity;
                        SDdirection = direction;
                    }
                }
            }
            else if (SDcounter == 3) {
                // Above 30 within the window the step reaches state 4 (say 40 at t = 450). Falling
                // back to or below zero first restarts from state 1.
                if (velocity-znorm > thresVSecondBump) {
                    if (time - SDstarttime > maxTimeStep) {
                        Log.d("stepdetector", "Failed at " + SDcounter);
                        SDcounter = 0;
                        SDstarttime = 0;
                    } else SDcounter = 4;
                } else if (velocity-znorm <= 0.0) {
                    SDcounter = 1;//2は消化済みなので…
                    SDstarttime = time;
                }
            }
            else if (SDcounter == 4) {
                // The zero crossing after the second bump ends the step and immediately starts the
                // next one in state 1. A crossing at t = 600 lasts 600 ms, which is inside
                // 400–1700, so 5 is returned.
                if (velocity-znorm <= 0.0) { //zeroCross
                    long timeStep = time - SDstarttime;
                    SDcounter = 1;
                    SDstarttime = time;//1 step start
                    // Returning 5 skips the window update and the timeout check, and leaves
                    // `prevVelocity` at the previous sample.
                    if (timeStep > maxTimeStep || timeStep < minTimeStep) {
                        Log.d("stepdetector", "Failed at 4, " + timeStep);
                    }else{//SUCCESS
                        return 5;
                    }
                }
            }
            // Z-normalization Data Add
            float zsqrt = velocity;
            // The new sample replaces the oldest of the last 50 in a ring.
            float olddata = znormdata[znormidx%znormdata_nstore];  //check the old stored value
            znormdata[znormidx%znormdata_nstore] = zsqrt; //store the new data
            znormidx++;
            // Once the window is full, min, max and mean are tracked. While `znorm` is 0 they are
            // recomputed in full; otherwise they are updated incrementally, with min and max
            // rescanned when the evicted value was an extreme.
            if (znormidx>=znormdata_nstore) {
                if (znorm == 0) {
                    mm = minmax(znormdata);
                    ave = average(znormdata);
                } else {
                    if (olddata == mm[0] || olddata == mm[1]) {
                        mm = minmax(znormdata);
                    } else if (zsqrt < mm[0]) {
                        mm[0] = zsqrt;
                    } else if (zsqrt > mm[1]) {
                        mm[1] = zsqrt;
                    }
                    ave += (zsqrt - olddata)/ znormdata_nstore;
                }
                // The zero line becomes the mean minus a sixth of the range; a mean of 2 with
                // samples from -30 to 30 gives -8. With normalisation off it stays 0.
                if (zNormalisation==true) znorm = ave - (mm[1]-mm[0])/6.f;//new ave - ax/6
            }

            // Any state other than idle that has gone more than 1700 ms since its last timer
            // restart falls back to idle.
            if ((SDcounter!=0) && (time-SDstarttime>maxTimeStep)) {  // if still inactive, reset the status
                Log.d("stepdetector", "Failed at " + SDcounter + ", Timeout!");
                SDcounter = 0;
                SDstarttime = 0;
            }

            prevVelocity = velocity;
            return SDcounter;
        }

        public float direction() {
            return (float)SDdirection;
        }

        public float velocity() {
            return SDvelocity;
        }

        public long[] timeStep() {
            return alltimepoints;
        }

        public float getZnorm() {
            return znorm;
        }
    }

    /**
     * Android creates activities through this no-argument constructor; all setup happens in
     * `onCreate`.
     */
    public CameraPreviewActivity() {

    }
    private String graphicval(float val){
        if(val>2.){
            return "*....+.....";
        }else if(val>1.5){
            return ".*...+.....";
        }else if(val>1.){
            return "..*..+.....";
        }else if(val>0.5){
            return "...*.+.....";
        }else if(val>0.3){
            return "....*+.....";
        }else if(val>-0.3){
            return ".....*.....";
        }else if(val>-0.5){
            return ".....+*....";
        }else if(val>-1.){
            return ".....+.*...";
        }else if(val>-1.5){
            return ".....+..*..";
        }else if(val>-2.){
            return ".....+...*.";
        }else{
            return ".....+....*";
        }
    }

    private double lowpass(double val, double last,double amp){
        return last+(val-last)*amp;
    }

}
