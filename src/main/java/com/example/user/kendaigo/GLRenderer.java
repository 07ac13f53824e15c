/*
 * Renders a 3D scene over the camera preview, seen from an eye at (0, USERHEIGHT, 0) that is
 * turned by the angles from setState. The scene holds a target object for the selected entry of
 * MapsActivity.profsList, flying enemies and a sun that can be switched off. onSurfaceCreated
 * builds two shader programs and queues loaders on a GL worker. These loaders fill the static
 * models, enemymodels, objects and drawerObjs while frames are drawn. onDrawFrame draws whatever
 * is ready, moves enemies and ends the game on a collision. It then passes a touch stored by
 * onTouch to slap, which casts a ray and damages the nearest picked enemy or the target, whose
 * opacity doubles as its life.
 */
package com.example.user.kendaigo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Vibrator;
import android.util.Log;

import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animation;
import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animator;
import com.example.user.AOmodel3D.android_3d_model_engine.drawer.DrawerFactory;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.Joint;
import com.example.user.AOmodel3D.util.android.content.GLUtil;
import com.example.user.objloader.GLES;
import com.example.user.objloader.Material2;
import com.example.user.objloader.ModelInputStream;
import com.example.user.objloader.ObjBoxLoader;
import com.example.user.objloader.ObjLoader;
import com.example.user.objloader.Object3D;
import com.example.user.objloader.Objx_loader;
import com.example.user.objloader.Objx_writer;
import com.example.user.objloader.Vector3;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.io.IOUtils;

/**
 * The GL thread calls onSurfaceCreated, then onSurfaceChanged, then onDrawFrame repeatedly. The
 * field initializers read MapsActivity.profsList at construction, so an entry for currentHitKey
 * must exist before the renderer is created.
 */
public class GLRenderer implements GLSurfaceView.Renderer{


    private final float CAMERA_R = 100f;
    /**
     * Serves three uses: the far clipping distance of the projection, the distance of the look-at
     * point ahead of the eye, and the w used to put a touch on the far plane in touchedPoint2.
     */
    private final float farclip = 100f;
    private int dispWidth;
    private int dispHeight;
    /**
     * Set by onTouch and cleared by onDrawFrame, which hands at most one touch per frame to slap;
     * touchX and touchY keep only the latest touch.
     */
    private boolean isTouched=false;

    private int touchX, touchY;

    /**
     * Distance from the origin at which the light is placed along the sun direction in
     * onDrawFrame.
     */
    private final float lightdistance = 15f;
    /**
     * Ambient, diffuse and specular light colors. When the sun is below the horizon,
     * onSurfaceCreated swaps them for dimmer, bluer values before they go to both programs and to
     * every animated drawer.
     */
    private float[] amblight = {0.4f, 0.4f, 0.4f};
    private float[] diflight = {0.8f, 0.8f, 0.8f};
    private float[] spelight = {0.2f, 0.2f, 0.2f};

    /**
     * Distance and rendered height of the sun model; sunsize is divided by the figure height to
     * get its scale.
     */
    private final float sundist = 40.0f;
    private final float sunsize = 2f;
    /**
     * Grows by 5 each frame the sun is drawn and is added to the sun's yaw, so the sun keeps
     * spinning.
     */
    private float sunrotation=0f;
    /**
     * Read once from Splash.properties in the constructor. Decides whether the sun is loaded and
     * whether it takes part in picking.
     */
    private boolean show_sun = false;

    /**
     * Bottom height, top height and facing direction of the target, taken from its profile; the
     * scale and vertical placement come from TDtop - TDbtm. For an image-based target,
     * onSurfaceCreated replaces the heights and onDrawFrame recomputes the direction from the
     * device's location.
     */
    private float TDbtm = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DBottom();
    private float TDtop = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DTop();
    private float TDdir = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DDirection();

    /**
     * Camera azimuth, pitch and roll in radians, as set by setState. They drive the view matrix,
     * the light's eye-space position and the collision explosion point.
     */
    private float camAz, camPi, camRo;

    /**
     * Target model, static and so shared by every renderer; the loader runnables assign its figure
     * and set is_loaded from the worker.
     */
    public static Object3D model = new Object3D();
    private static Object3D dummymodel = new Object3D();
    private static Object3D sunmodel = new Object3D();

    /**
     * Sun angles used for the light direction, the sun model's placement and the choice of night
     * lighting. Index 0 goes through sin to give height; index 1 is the horizontal angle.
     */
    private float[] sp;
    /**
     * Phases of the sine wobble applied to a mesh target; each advances by its own step per frame.
     */
    private float shakeX, shakeY, shakeZ;
    /**
     * Start of rendering; onDrawFrame sends the seconds elapsed since then to the shaders as time.
     */
    private long renderingStartTime;
    private float aspect;
    /**
     * Becomes true on the first frame a non-transparent pixel is found at the target's projected
     * middle, and is never reset here.
     */
    public static boolean is_model_drawn = false;
    /**
     * Live enemy list. The spawner runnable adds entries while frames iterate, so this class locks
     * on the list itself whenever it adds to it or walks it.
     */
    public static ArrayList<enemyModel> enemymodels = new ArrayList<enemyModel>();


    private ArrayList<Float> arAZ = new ArrayList<Float>();
    private ArrayList<Float> arPI = new ArrayList<Float>();
    private ArrayList<Float> arRO = new ArrayList<Float>();
    private static final int FITTING = 0;
    private final int NVIBDATA = 1000;
    private static final int PNRdeg = 3;


    public static int[] dp3_pos_on_disp;

    private int[] histAZ = new int[30], histPI = new int[30];
    private int totalhistAZ, totalhistPI;
    /**
     * Set when an enemy reaches the player. From then on the target is drawn metallic and can no
     * longer be damaged, and gameovercount drops by one per frame from the 25 set in
     * onSurfaceCreated.
     */
    private boolean gameover = false;
    public static int gameovercount;
    /**
     * True when the profile spawns no enemies or every spawned enemy is dead. While it is false
     * the target is shielded, and unless the game is over it is drawn with the rainbow program.
     */
    private boolean noflyingEnemies = false;
    /**
     * Target life from 0 to 1, used as its alpha as well. Hits lower it, and onDrawFrame raises it
     * over time and shows it as a percentage gauge; at 0 the target is neither drawn nor restored.
     */
    private float proftransparency = 1f;
    /**
     * Multiplier on damage, loaded from and saved to the ATTACKPOWER preference; enemies receive
     * it through damaged().
     */
    private float attackPower = 1f;
    /**
     * Scene points of the last hit on the target or on an enemy: the eye ray scaled by the picked
     * object's distance. Setting one clears the other.
     */
    private Vector3 targethitpoint;
    private Vector3 enemyhitpoint;

    /**
     * Weight of the new sample in lowpass when setState smooths the angles without a gyroscope.
     */
    private static final double ALPHA0 = 0.15;
    private static final double ALPHA8 = 0.3;
    /**
     * data_x holds the indices 0 to nSample-1, written in the constructor.
     */
    private static int nSample=50;
    private static double[] data_x = new double[nSample];

    /**
     * Time of the previous life update. A value of 0 means no update has happened yet, so the
     * first frame adds no regeneration.
     */
    private long lastTimeAlphaUpdated;

    private Vibrator vibrator;

    public static double thresAZ = 0.0;
    public static double thresPI = 0.0;

    /**
     * Two shader programs built in onSurfaceCreated, "normal" and "rainbow". The code calls
     * acquireHandles on a program before making it current and setting uniforms through the static
     * GLES handles.
     */
    GLES GLESnormal, GLESsmoky;

    /**
     * Skeleton and animation data of a COLLADA target, as returned by
     * ColladaLoader.buildAnimatedModel; whether it has joints decides how the model's size is
     * measured.
     */
    AnimatedModelData modelData;
    // filled by the loader on the GL worker while frames are drawn
    private Map<Object3DData, com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D> drawerObjs = new ConcurrentHashMap<>();
    /**
     * Animated target parts in draw order. onDrawFrame uses the animated path when this list is
     * not empty and the target still has life.
     */
    private List<Object3DData> objects = new CopyOnWriteArrayList<Object3DData>();
    private Animator animator = new Animator();
    /**
     * GL texture ids for the drawers, produced by GLUtil.loadAllTexture. byte[] keys compare by
     * identity, so lookups need the same array instances.
     */
    private Map<byte[], Integer> textures = new HashMap<byte[], Integer>();
    /**
     * Makes sure the drawer class is logged only once.
     */
    private boolean infoLogged = false;


    /**
     * Stores the context in the static GLES.context that the loaders and other code read, then
     * gets the vibrator, the sun setting, a sun position and the saved attack power.
     * Splash.properties must hold "show_sun", because its value is compared without a null check.
     */
    public GLRenderer(Context context){
        GLES.context = context;


        vibrator = (Vibrator) GLES.context.getSystemService(Context.VIBRATOR_SERVICE);


        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        TimeZone tz = TimeZone.getDefault();
        // Offset of the default time zone at this instant, in hours and including daylight saving;
        // for example, 19800000 ms / 3600000 = 5.5.
        float timezoneOffset = (float) ((double) tz.getOffset(date.getTime())/3600000);

        if(Splash.properties.getProperty("show_sun").equals("true"))
            show_sun = true;

        // Calendar.MONTH counts from 0, hence +1. sunPosition receives the local date and time,
        // the target's latitude and longitude, and the offset.
        sp = new sunPosition().sunPosition(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude(), MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude(), timezoneOffset);
        // the computed sun position (elevation, azimuth in radians) is overridden by a fixed one
        sp = new float[]{(float) Math.toRadians(90), (float) Math.toRadians(45)};

        // Reference point for the shader time uniform.
        renderingStartTime = System.currentTimeMillis();

        // data_x is static, so every renderer writes the same values 0 to nSample-1 into it.
        for(int j=0; j<nSample; j++){
            data_x[j] = j;
        }
        // Saved multiplier; it is 1 until a destroyed target raises it.
        attackPower = GLES.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getFloat("ATTACKPOWER", 1f);

    }

    /**
     * Runs on the GL thread once per frame. It first drains pending GL errors, then clears, places
     * the light, regenerates the target's life and builds the view matrix into GLES.mMatrix. Next
     * it draws the target, the enemies and the sun. A touch is handled last, so that glReadPixels
     * in slap sees this frame's finished image.
     */
    @Override
    public void onDrawFrame(GL10 gl) {

        // Model-view matrix for the animated path, rebuilt each frame from the view matrix.
        final float[] mModelMatrix = new float[16];

        while (GLES20.glGetError() != GLES20.GL_NO_ERROR);

        // Counts down once per frame after the game ends; other code can read this public counter.
        if(gameover){
            gameovercount--;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT| GLES20.GL_DEPTH_BUFFER_BIT);

        // Light position in world space from the sun angles, at distance lightdistance: x =
        // cos(e)·15·sin(a), y = -sin(e)·15, z = cos(e)·15·cos(a). With the fixed 90° and 45° this
        // gives about (0, -15, 0).
        Vector3 mLightPosInWorldSpace = new Vector3((float) Math.cos(sp[0]) * lightdistance * (float) Math.sin(sp[1]), (float) Math.sin(sp[0]) * -lightdistance, (float) Math.cos(sp[0]) * lightdistance * (float) Math.cos(sp[1]));
        // Undoes the camera azimuth, then pitch, then roll, so the position reaches the shaders in
        // eye space.
        Vector3 mLightPosInEyeSpace = mLightPosInWorldSpace.rotateXnegZ(-camAz).rotateZnegY(-camPi).rotateXY(-camRo);
        GLES20.glUniform4f(GLES.lightPosHandle, mLightPosInEyeSpace.x, mLightPosInEyeSpace.y, mLightPosInEyeSpace.z, 1f);

        // the target slowly regains opacity over time
        if(proftransparency!=0f) {
            // Life grows by the elapsed seconds times getDestroyCondition()[1]; with a rate of 0.1
            // and 500 ms between frames it gains 0.05, capped at 1. A destroyed target at 0 skips
            // this block, so it stays destroyed.
            if(lastTimeAlphaUpdated!=0) {
                proftransparency += (System.currentTimeMillis() - lastTimeAlphaUpdated)/1000f * MapsActivity.profsList.get(MapsActivity.currentHitKey).getDestroyCondition()[1];
                if (proftransparency > 1f)
                    proftransparency = 1f;
            }
            // Updated every frame while the target is alive, so the next step counts only the time
            // since this frame.
            lastTimeAlphaUpdated = System.currentTimeMillis();
        }

        // Look-at point farclip units ahead of the eye along the azimuth and pitch; with camAz =
        // camPi = 0 it is (0, USERHEIGHT, 100), straight along +z.
        final float lookY = (float) Math.sin(-camPi) * farclip + CameraPreviewActivity.USERHEIGHT;
        final float lookX = (float) Math.cos(-camPi) * -farclip * (float) Math.sin(camAz);
        final float lookZ = (float) Math.cos(-camPi) * farclip * (float) Math.cos(camAz);
        Matrix.setIdentityM(GLES.mMatrix, 0);
        // The eye sits at (0, USERHEIGHT, 0). The up vector leans with the roll and is (0, 1, 0)
        // when camRo is 0.
        GLES.gluLookAt(GLES.mMatrix, 0f, CameraPreviewActivity.USERHEIGHT, 0f, lookX, lookY, lookZ, (float)(Math.sin(-camRo) * Math.cos(camAz)), (float)(Math.cos(-camRo)), (float) (-Math.sin(camRo) * Math.sin(camAz)));

        // Wobble angles with amplitudes 3, 5 and 4, in the same units as TDdir, added to a mesh
        // target's rotation. The phases advance every frame even when nothing is drawn.
        float shakeValX = (float) Math.sin(shakeX+=0.15f)*3;
        float shakeValY = (float) Math.sin(shakeY+=0.3f)*5;
        float shakeValZ = (float) Math.sin(shakeZ+=0.2f)*4;
        // Seconds since construction, sent to the rainbow shader and to the animated drawers.
        final float time = (System.currentTimeMillis() - renderingStartTime)*0.001f;

        // Uniform scale that maps the model's height onto TDtop - TDbtm; a figure 0.5 high with
        // TDtop 3 and TDbtm 1 gets scale 4.
        final float scalefactor = (TDtop - TDbtm) / model.figure.h;
        model.scale = new Vector3(scalefactor, scalefactor, scalefactor);

        // The gauge shows life in percent, and the cast truncates: 0.379 gives 37.
        CameraPreviewActivity.changeLifeGage((int) (proftransparency * 100f));

        // Static-model path, taken when the target figure is loaded and no animated parts exist.
        if((model.figure!=null && model.is_loaded)&&objects.isEmpty()) {

            // For an image-based target, TDdir is the bearing from the device to the target plus
            // 180, so a bearing of 30 gives 210; its rotation follows the device's position every
            // frame.
            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null){
                Location targetLocation = new Location("dummyprovider");
                targetLocation.setLatitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude().floatValue());
                targetLocation.setLongitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude().floatValue());
                TDdir = CameraPreviewActivity.deviceLocationCPA.bearingTo(targetLocation)+180f;
            }
            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null){
                // Image-based targets turn only about y; mesh targets also wobble about all three
                // axes.
                model.rotate = new Vector3(0, -TDdir, 0f);
            } else {
                model.rotate = new Vector3(shakeValX, -TDdir+shakeValY, shakeValZ);
            }


            if(model.figure!=null && model.figure.center != null) {
                // Lifts the model so its lowest point, center.y - h/2 in model units, lands at
                // TDbtm after scaling. With center.y 0.5, h 0.5 and scale 4, the bottom sits 0.25
                // above the origin, so y = TDbtm - 1.
                model.position = new Vector3(model.figure.posX, -(model.figure.center.y - (model.figure.h/2)) * scalefactor + TDbtm, model.figure.posZ);
            } else {
                model.position = new Vector3(0, 0, 0);
            }

            GLES20.glUniform4f(GLES.lightPosHandle, mLightPosInEyeSpace.x, mLightPosInEyeSpace.y, mLightPosInEyeSpace.z, 1f);

            // Program choice: after game over, the normal program drawn metallic; while enemies
            // live, the rainbow program with time; otherwise the normal program. Image targets are
            // blended in every case, untextured after game over and unlit when vulnerable. Mesh
            // targets lose their texture under the rainbow program and are blended when
            // vulnerable.
            if(gameover) {
                GLESnormal.acquireHandles();
                GLES20.glUseProgram(GLESnormal.program);
                GLES20.glUniform1f(GLES.forceMetallic, 2.0f);
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null) {
                    GLES20.glUniform1f(GLES.removeTexture, 1f);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }

            } else if(!noflyingEnemies){
                GLESsmoky.acquireHandles();
                GLES20.glUseProgram(GLESsmoky.program);
                GLES20.glUniform1f(GLES.forceMetallic, 1.0f);
                GLES20.glUniform1f(GLES.time, time);
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else {
                    GLES20.glUniform1f(GLES.removeTexture, 1f);
                }
            } else {
                GLESnormal.acquireHandles();
                GLES20.glUseProgram(GLESnormal.program);
                GLES20.glUniform1f(GLES.forceMetallic, 0.0f);
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null) {
                    GLES20.glUniform1f(GLES.useLightHandle, 0f);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
            }
            // The target's life becomes its alpha in whichever program is current.
            GLES20.glUniform1f(GLES.alpha_BL, proftransparency);

            // A target with no life is not drawn.
            if(proftransparency!=0f)
                model.draw();

            // Restores the defaults the enemies and sun rely on: full alpha, the normal program,
            // no metallic or texture removal, and blending off with the blend function set in
            // onSurfaceCreated.
            GLES20.glUniform1f(GLES.alpha_BL, 1.0f);
            GLESnormal.acquireHandles();
            GLES20.glUseProgram(GLESnormal.program);
            GLES20.glUniform1f(GLES.forceMetallic, 0.0f);
            GLES20.glUniform1f(GLES.removeTexture, 0f);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null) {
                // Turns lighting back on after the vulnerable image target switched it off.
                GLES20.glUniform1f(GLES.useLightHandle, 1f);
            }

        } else if((model.figure!=null && !objects.isEmpty()) && proftransparency!=0f){
            // Animated path, taken only while the target has life; each part's pose is advanced
            // first.
            for(Object3DData data: objects){
                animator.update(data);
            }
            // Animated models get no wobble.
            model.rotate = new Vector3(0, -TDdir, 0f);

            if(model.figure!=null && model.figure.center != null) {
                model.position = new Vector3(model.figure.posX, -(model.figure.center.y - (model.figure.h/2)) * scalefactor + TDbtm, model.figure.posZ);
            } else {
                model.position = new Vector3(0, 0, 0);
            }

            // Model matrix = view × translate × rotZ × rotY × rotX × scale, so vertices are scaled
            // first and moved last; changing the call order changes the result.
            System.arraycopy(GLES.mMatrix, 0, mModelMatrix, 0, 16);
            Matrix.translateM(mModelMatrix, 0, model.position.x, model.position.y, model.position.z);
            Matrix.rotateM(mModelMatrix, 0, model.rotate.z, 0f, 0f, 1f);
            Matrix.rotateM(mModelMatrix, 0, model.rotate.y, 0f, 1f, 0f);
            Matrix.rotateM(mModelMatrix, 0, model.rotate.x, 1f, 0f, 0f);
            Matrix.scaleM(mModelMatrix, 0, model.scale.x, model.scale.y, model.scale.z);

            // The loader publishes objects before it fills drawerObjs, so parts whose drawer does
            // not exist yet are skipped.
            for(int i=0;i<objects.size();i++) {
                Object3DData data = objects.get(i);
                com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D objDrawer = drawerObjs.get(data);
                if(objDrawer!=null) {
                    float metallicVal=0, removeTextureVal=0, useLightVal=0;

                    // Game over gives metallic 2. Live enemies give metallic 1 with lighting, plus
                    // texture removal for a mesh target. Otherwise all three values stay 0.
                    if(gameover){
                        metallicVal = 2.0f;
                    } else if(!noflyingEnemies) {
                        metallicVal = 1.0f;
                        if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()!=null)
                            removeTextureVal = 1.0f;
                        useLightVal = 1.0f;
                    }

                    // Per-part blending chosen by the loader: 0 turns it off, 1 turns it on, and
                    // other values leave the current state.
                    if(data.getAlpha_blending()==0)
                        GLES20.glDisable(GLES20.GL_BLEND);
                    else if(data.getAlpha_blending()==1)
                        GLES20.glEnable(GLES20.GL_BLEND);

                    objDrawer.draw(data, GLES.pMatrix, mModelMatrix, textures,
                            new float[]{mLightPosInEyeSpace.x, mLightPosInEyeSpace.y, mLightPosInEyeSpace.z, 1f},
                            proftransparency, metallicVal, removeTextureVal, useLightVal, time
                    );
                }
            }
            // Leaves the normal program current for the enemies and sun.
            GLES20.glUseProgram(GLESnormal.program);

        }

        // Until it succeeds, projects the middle of the target's height and checks that pixel; any
        // non-transparent content there counts, and after the first success the check stops.
        if(!is_model_drawn){
            is_model_drawn = is_modelDrawn(gl, new Vector3(model.figure.posX, (TDtop - TDbtm)/2f, model.figure.posZ));
            if(is_model_drawn)
                Log.d("model_drawn", "model drawn!");
        }

        // Walks the enemies under the list lock; a failing get skips that slot instead of ending
        // the frame.
        synchronized (enemymodels) {
            for(int ienemy=0; ienemy<enemymodels.size(); ienemy++) {
                enemyModel m3d;
                boolean enemy_exist=true;
                try {
                    m3d = enemymodels.get(ienemy);
                } catch (Exception e) {
                    enemy_exist=false;
                    m3d = null;
                }
                if(!enemy_exist) continue;

                // Only loaded, living enemies move and are drawn. On the first frame an enemy is
                // drawn, it vibrates for 150 ms and plays the appear sound once.
                if(m3d.model.is_loaded && m3d.stillalive()) {
                    if(m3d.first_appear) {
                        vibrator.vibrate(150);
                        CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundID3Dappears, 1f, 1f, 1, 0, 1f);
                        m3d.first_appear = false;
                    }
                    // The enemy's position and rotation are read after move() and copied into its
                    // model for this frame.
                    m3d.move();
                    // Scale chosen so the model's height equals the enemy's diameter().
                    float sf2 = m3d.diameter()/m3d.model.figure.h;
                    m3d.model.scale = new Vector3(sf2, sf2, sf2);
                    m3d.model.rotate = new Vector3(m3d.rotationdeg[0], m3d.rotationdeg[1], m3d.rotationdeg[2]);
                    m3d.model.position = new Vector3(m3d.position.x, m3d.position.y, m3d.position.z);
                    m3d.model.draw();

                    // On a collision the enemy is told through collided(), the game ends, and a
                    // large explosion is queued half a unit ahead of the eye.
                    if (m3d.isCollides()) {
                        m3d.collided();
                        gameover = true;
                        vibrator.vibrate(250);
                        CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundID3Dappears, 1f, 1f, 1, 0, 1f);

                        // Half a unit along the view direction from the eye; with camAz = camPi =
                        // 0 it is (0, USERHEIGHT, 0.5).
                        Vector3 explosionPoint = new Vector3((float) (-0.5f * Math.cos(camPi)*Math.sin(camAz)), (float) (-0.5f* Math.sin(camPi)) + CameraPreviewActivity.USERHEIGHT, (float) (0.5f * Math.cos(camPi)*Math.cos(camAz)));
                        synchronized (CameraPreviewActivity.explosionPoints3D2Large) {
                            CameraPreviewActivity.explosionPoints3D2Large.add(new exppt3d(explosionPoint, dispHeight, dispWidth));
                        }
                    }
                }
            }
        }

        // The sun is drawn only once its loader has finished, and it is scaled to sunsize whatever
        // the figure's own height.
        if(sunmodel.is_loaded) {
            float sf2 = sunsize/sunmodel.figure.h;
            sunmodel.scale = new Vector3(sf2, sf2, sf2);


            // The sun's base rotation is offset by (15, sunrotation + 5, 30) just for this draw
            // and restored afterwards, so only sunrotation accumulates.
            sunrotation+=5f;
            sunmodel.rotate = new Vector3(sunmodel.rotate.x+15f, sunmodel.rotate.y+sunrotation+5f, sunmodel.rotate.z+30f);
            sunmodel.position = new Vector3(sunmodel.figure.posX, sunmodel.figure.posY, sunmodel.figure.posZ);

            // Fog is turned off for the sun alone and back on right after drawing it.
            GLES20.glUniform1f(GLES.removeFog, 1.0f);

            // A sun below the horizon is drawn at 0.3 alpha.
            if (Math.sin(sp[0]) < 0f) GLES20.glUniform1f(GLES.alpha_BL, 0.3f);
            sunmodel.draw();
            if (Math.sin(sp[0]) < 0f) GLES20.glUniform1f(GLES.alpha_BL, 1.0f);

            GLES20.glUniform1f(GLES.removeFog, 0.0f);
            sunmodel.rotate = new Vector3(sunmodel.rotate.x-15f, sunmodel.rotate.y-sunrotation-5f, sunmodel.rotate.z-30f);
        }

        // Touch handling runs after every draw call, so slap reads pixels of the complete frame.
        if(isTouched){
            isTouched=false;
            slap(gl);
        }
    }

    /**
     * Records a touch for the next frame. glReadPixels uses the coordinates as they are, counting
     * y from the bottom, and slap flips y for the ray. Touches that arrive before the next frame
     * replace each other.
     */
    public void onTouch(int htouch, int vtouch){
        isTouched = true;
        touchX = htouch;
        touchY = vtouch;
    }



    /**
     * Projects testVec to window pixels with DisplayPoint3, reads that single pixel and reports
     * whether it differs from the transparent black clear color; any drawn object there counts.
     */
    public boolean is_modelDrawn(GL10 gl, Vector3 testVec) {


        // The point goes through this frame's view and projection matrices.
        final int[] coord = DisplayPoint3(testVec, dispHeight, dispWidth);
        final int ARGB[] = new int[1];
        ByteBuffer percbuffer;
        percbuffer = ByteBuffer.allocateDirect(4);
        percbuffer.order(ByteOrder.nativeOrder());

        // DisplayPoint3 counts y from the top and glReadPixels from the bottom, hence dispHeight -
        // coord[1].
        gl.glReadPixels(coord[0], dispHeight - coord[1], 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, percbuffer);
        percbuffer.asIntBuffer().get(ARGB);

        // The 4 RGBA bytes are read as one int; all four zero means nothing was drawn there.
        return ARGB[0] != 0;
    }


    /**
     * Resolves a tap. It reads the tapped pixel and builds a unit ray from the eye. It then
     * measures each candidate's distance to the ray, with positions scaled by 1000 to match the
     * _mm radii. Finally it picks one candidate and applies damage, sounds, vibration and
     * explosion markers.
     */
    private void slap(GL10 gl) {
        final int ARGB[] = new int[1];


        ByteBuffer percbuffer;
        percbuffer = ByteBuffer.allocateDirect(4);
        percbuffer.order(ByteOrder.nativeOrder());

        // Pixel under the finger, read at touchX, touchY as glReadPixels counts them.
        gl.glReadPixels(touchX, touchY, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, percbuffer);

        Log.i("Pixel", String.format("%#x %#x %#x %#x",percbuffer.get(0),percbuffer.get(1),percbuffer.get(2),percbuffer.get(3)));
        percbuffer.asIntBuffer().get(ARGB);

        // Taps on transparent pixels, where only the camera preview shows, do nothing.
        if(ARGB[0]!=0){
            // touchedPoint2 expects y counted from the top, so y is flipped.
            Vector3 touchVector = touchedPoint2(touchX, dispHeight-touchY, dispHeight, dispWidth);
            // Eye position, scaled by 1000 like the other points.
            Vector3 camPosition = new Vector3(0f, CameraPreviewActivity.USERHEIGHT * 1000f, 0f);

            Log.i("picking", "touch vector:" + touchVector.x + " " + touchVector.y + " " + touchVector.z);


            // The target is tested at the middle of its height.
            Vector3 targetPoint = new Vector3(model.figure.posX * 1000f, ((TDbtm + TDtop)/2)*1000f, model.figure.posZ * 1000f);
            Log.i("picking", "target pos vector:" + targetPoint.x + " " + targetPoint.y + " " + targetPoint.z);

            float dist_target_ray = Distance_DotAndLine(targetPoint, camPosition, touchVector);
            Log.i("picking", "dist_target_ray: " + dist_target_ray);

            Log.d("picking", "distance:" + dist_target_ray + " mm; Max model radius: " + model.figure.maxradius_mm + " mm");
            // Only logged; the decision below relies on each finalPick.
            if (dist_target_ray <= model.figure.maxradius_mm) {
                Log.d("picking", "Model is (probably) hit!");
            }



            // Stays 0 when the sun is hidden, and the sun is then also left out of the candidates.
            float dist_Sun = 0f;
            if (show_sun) {
                Vector3 origin_Sun = new Vector3(sunmodel.figure.posX * 1000f, sunmodel.figure.posY * 1000f, sunmodel.figure.posZ * 1000f);
                dist_Sun = Distance_DotAndLine(origin_Sun, camPosition, touchVector);
                if (dist_Sun <= sunmodel.figure.maxradius_mm) {
                    Log.d("picking", "It's the sun!");
                }
            }
            // Candidates are the target, the sun when shown, and each living enemy, each with its
            // radius, its distance to the ray and its distance from the player.
            ArrayList<finalPick> pickedPoints = new ArrayList<finalPick>();
            pickedPoints.add(new finalPick(model.figure.hashCode(), model.figure.maxradius_mm, dist_target_ray, model.figure.distance(CameraPreviewActivity.USERHEIGHT - (TDbtm + TDtop) / 2f)));
            if (show_sun)
                pickedPoints.add(new finalPick(sunmodel.figure.hashCode(), sunmodel.figure.maxradius_mm, dist_Sun, sunmodel.figure.distance(CameraPreviewActivity.USERHEIGHT)));

            synchronized (enemymodels) {
                for (enemyModel e3d : enemymodels) {
                    if (e3d.stillalive()) {
                        float dist_e3d = Distance_DotAndLine(new Vector3(e3d.position.x * 1000f, e3d.position.y * 1000f, e3d.position.z * 1000f), camPosition, touchVector);
                        float enemydist_from_PLayer = e3d.distance_from(new Vector3(0, CameraPreviewActivity.USERHEIGHT, 0));
                        pickedPoints.add(new finalPick(e3d.hashCode(), e3d.model.figure.maxradius_mm, dist_e3d, enemydist_from_PLayer));
                    }
                }
            }

            // prefer the nearest object actually hit, otherwise the one closest to the touch ray
            finalPick closePick = null;
            for (finalPick thisPick : pickedPoints) {
                if (thisPick.is_hit && (closePick == null || thisPick.dist_from_player < closePick.dist_from_player)) {
                    closePick = thisPick;
                }
            }
            // Fallback: the candidate with the smallest ray distance. The search starts at
            // Float.MAX_VALUE and uses a strict comparison, and Distance_DotAndLine gives
            // Float.MAX_VALUE for candidates behind the eye. Those candidates are therefore never
            // chosen, and closePick can remain null.
            if (closePick == null) {
                float closest_dist_line = Float.MAX_VALUE;
                for (finalPick thisPick : pickedPoints) {
                    if (closest_dist_line > thisPick.dist) {
                        closest_dist_line = thisPick.dist;
                        closePick = thisPick;
                    }
                }
            }
            // Index of the picked enemy, found by matching hashCode; with three enemies and a pick
            // equal to the second, it is 1. It stays at enemymodels.size() when the pick is not an
            // enemy or there is no pick.
            int ithEnemy = 0;
            synchronized (enemymodels) {
                for (enemyModel enemy : enemymodels) {
                    if (closePick == null) {
                        ithEnemy = enemymodels.size();
                        break;
                    }
                    if (enemy.hashCode() != closePick.objhash) {
                        ithEnemy++;
                    } else {
                        break;
                    }
                }
            }



            if (touchVector != null) {
                // Target picked: the hit point is the unit ray times the candidate's distance from
                // the player, raised by USERHEIGHT because the ray starts at the eye.
                if (closePick != null && closePick.objhash == model.figure.hashCode()) {
                    targethitpoint = touchVector.multiply(closePick.dist_from_player);
                    targethitpoint.y += CameraPreviewActivity.USERHEIGHT;
                    enemyhitpoint = null;
                    // Shielded target, with enemies still alive or the game over: only a ting and
                    // an entry in explosionPoints3D2withoutEffect, and no damage.
                    if(!noflyingEnemies || gameover) {

                        CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundIDting, 1f, 1f, 1, 0, 1f);
                        synchronized (CameraPreviewActivity.explosionPoints3D2withoutEffect) {
                            CameraPreviewActivity.explosionPoints3D2withoutEffect.add(new exppt3d(targethitpoint, dispHeight, dispWidth));
                        }

                    } else {
                        // Vulnerable target: vibration, kick sound, small explosion, and the gauge
                        // is shown.
                        vibrator.vibrate(150);
                        CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundIDkick, 1f, 1f, 1, 0, 1f);
                        synchronized (CameraPreviewActivity.explosionPoints3D2) {
                            CameraPreviewActivity.explosionPoints3D2.add(new exppt3d(targethitpoint, dispHeight, dispWidth));
                        }
                        CameraPreviewActivity.changeLifeGageVisibility(1f);
                        // Damage is getDestroyCondition()[0] times attackPower, so 0.25 × 2 = 0.5
                        // and two hits empty a full target; life is clamped at 0.
                        proftransparency -= MapsActivity.profsList.get(MapsActivity.currentHitKey).getDestroyCondition()[0] * attackPower;
                        if (proftransparency < 0) proftransparency = 0;

                        // Destruction: strong vibration, the appear sound, a large explosion and a
                        // toast shown on the UI thread.
                        if (proftransparency == 0) {
                            vibrator.vibrate(300);
                            CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundID3Dappears, 1f, 1f, 1, 0, 1f);
                            synchronized (CameraPreviewActivity.explosionPoints3D2Large) {
                                CameraPreviewActivity.explosionPoints3D2Large.add(new exppt3d(targethitpoint, dispHeight, dispWidth));
                            }
                            ((Activity) GLES.context).runOnUiThread(new Runnable() {
                                public void run() {
                                    // Failures while showing the toast are ignored.
                                    try{CameraPreviewActivity.tst.show();} catch(Exception e){}
                                }
                            });
                            // Important targets are added once to profsDestroyed, which is saved
                            // as JSON under DESTROYED. The enemy spawner later gives keys in this
                            // list no enemies.
                            if(!MapsActivity.profsDestroyed.contains(MapsActivity.currentHitKey) &&
                                    MapsActivity.profsList.get(MapsActivity.currentHitKey).getImportance()) {
                                MapsActivity.profsDestroyed.add(MapsActivity.currentHitKey);
                                Gson gson = new Gson();
                                String json = gson.toJson(MapsActivity.profsDestroyed);
                                GLES.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putString("DESTROYED", json).apply();
                            }

                            // Every destroyed target is recorded once in allCharactersDestroyed,
                            // saved as JSON under DESTROYEDALL.
                            if(!MapsActivity.allCharactersDestroyed.contains(MapsActivity.currentHitKey)){
                                MapsActivity.allCharactersDestroyed.add(MapsActivity.currentHitKey);
                                Gson gson = new Gson();
                                String json = gson.toJson(MapsActivity.allCharactersDestroyed);
                                GLES.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putString("DESTROYEDALL", json).apply();
                            }
                            // A target's doubleAttack value, unless it is 1, raises attackPower
                            // when larger and is saved, so later targets take more damage per hit.
                            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).getDoubleAttack()!=1 &&
                                    MapsActivity.profsList.get(MapsActivity.currentHitKey).getDoubleAttack() > attackPower){
                                attackPower = MapsActivity.profsList.get(MapsActivity.currentHitKey).getDoubleAttack();
                                GLES.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putFloat("ATTACKPOWER", attackPower).apply();
                            }

                        }
                    }
                } else if (ithEnemy < enemymodels.size()) {
                    // Enemy picked: the hit point is built like the target's, and the target's
                    // last hit point is cleared.
                    enemyhitpoint = touchVector.multiply(closePick.dist_from_player);
                    enemyhitpoint.y += CameraPreviewActivity.USERHEIGHT;
                    targethitpoint = null;
                    synchronized (enemymodels) {
                        // Liveness is checked under the lock before the damage, so a dead enemy is
                        // not hit again. The second check catches the killing blow and adds a
                        // large explosion.
                        if (enemymodels.get(ithEnemy).stillalive()) {
                            enemymodels.get(ithEnemy).damaged(attackPower);
                            vibrator.vibrate(150);
                            CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundIDkick, 1f, 1f, 1, 0, 1f);
                            synchronized (CameraPreviewActivity.explosionPoints3D2) {
                                CameraPreviewActivity.explosionPoints3D2.add(new exppt3d(enemyhitpoint, dispHeight, dispWidth));
                            }
                            if (!enemymodels.get(ithEnemy).stillalive()) {
                                vibrator.vibrate(250);
                                CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundIDkick, 1f, 1f, 1, 0, 1f);
                                synchronized (CameraPreviewActivity.explosionPoints3D2Large) {
                                    CameraPreviewActivity.explosionPoints3D2Large.add(new exppt3d(enemyhitpoint, dispHeight, dispWidth));
                                }
                            }
                        }
                    }
                    // After an enemy hit, once every enemy is dead the target becomes vulnerable;
                    // the unprotected sound plays only while the game is still on.
                    if (!noflyingEnemies) {
                        boolean allEnemyDead = true;
                        synchronized (enemymodels) {
                            for (enemyModel enemy : enemymodels) {
                                if (enemy.stillalive()) {
                                    allEnemyDead = false;
                                    break;
                                }
                            }
                        }
                        if (allEnemyDead) {
                            noflyingEnemies = true;
                            if (!gameover)
                                CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundID3Dunprotected, 1f, 1f, 1, 0, 1f);
                        }
                    }
                }

            }
        }
    }


    /**
     * Projects a geographic point onto the screen for a camera at testLoc with the given
     * orientation. It uses an image plane at distance EPSILON and DENSITY pixels per unit, and
     * returns null when the pitched point lies in the camera plane (p2x == 0).
     */
    private int[] DisplayPoint(Location testLoc, Location realPointLoc, CameraOrientation cameraOrientation, int dispH, int dispW){
        final double EPS = CameraPreviewActivity.EPSILON;
        // Ground distance and height difference between the camera and the point.
        double d = testLoc.distanceTo(realPointLoc);
        double h = realPointLoc.getAltitude() - testLoc.getAltitude();
        double az = cameraOrientation.Azimuth;
        // Horizontal angle in radians between the point's bearing and the camera azimuth; dispx is
        // its offset on the image plane and is 0 straight ahead.
        double angleA = Math.toRadians(testLoc.bearingTo(realPointLoc)) - az;
        double dispx = EPS*Math.tan(angleA);
        double dispy;
        // Height scaled onto the image plane, using the distance d·cos(angleA) along the view
        // axis.
        double s2 = EPS*h/(d*Math.cos(angleA));
        double p2x, p2y;
        // Rotates (EPS, s2) by the pitch, then projects the result back onto the plane to get
        // dispy.
        p2x = EPS*Math.cos(-cameraOrientation.Pitch)+s2*Math.sin(-cameraOrientation.Pitch);
        p2y = -EPS*Math.sin(-cameraOrientation.Pitch)+s2*Math.cos(-cameraOrientation.Pitch);
        if(p2x==0) return null;
        dispy = EPS*p2y/p2x;
        // Rotates the plane offsets by the roll.
        double gx = dispx*Math.cos(-cameraOrientation.Roll)+dispy*Math.sin(-cameraOrientation.Roll);
        double gy = -dispx*Math.sin(-cameraOrientation.Roll)+dispy*Math.cos(-cameraOrientation.Roll);
        // Screen centre plus the offsets; screen y grows downward, hence the minus.
        return new int[]{(int)(dispW / 2 + CameraPreviewActivity.DENSITY*gx), (int)(dispH / 2 + -1*CameraPreviewActivity.DENSITY*gy)};
    }

    /**
     * Scene-coordinate form of DisplayPoint: the offset realPoint - observerPoint replaces the
     * geographic distance, height and bearing. The first returned coordinate is centred on half of
     * dispH and the second on half of dispW.
     */
    public static int[] DisplayPoint2(Vector3 observerPoint, Vector3 realPoint, CameraOrientation cameraOrientation, int dispW, int dispH){
        final double EPS = CameraPreviewActivity.EPSILON;
        Vector3 diffVec = new Vector3();

        diffVec.sub(realPoint, observerPoint);

        // d is the horizontal distance in the x-z plane and h the height difference.
        double d = Math.sqrt(diffVec.x*diffVec.x + diffVec.z*diffVec.z);
        double h = diffVec.y;
        double az = cameraOrientation.Azimuth;
        // Bearing measured from +z, positive toward -x. This matches targetPoint2, whose x =
        // -d·sin(b), z = d·cos(b) gives back atan2(-x, z) = b.
        double dbearing = Math.atan2(-diffVec.x, diffVec.z);
        double angleA = dbearing - az;
        double dispx = EPS*Math.tan(angleA);

        double dispy;
        double s2 = EPS*h/(d*Math.cos(angleA));
        double p2x, p2y;
        p2x = EPS*Math.cos(-cameraOrientation.Pitch)+s2*Math.sin(-cameraOrientation.Pitch);
        p2y = -EPS*Math.sin(-cameraOrientation.Pitch)+s2*Math.cos(-cameraOrientation.Pitch);
        if(p2x==0) return null;
        dispy = EPS*p2y/p2x;
        double gx = dispx*Math.cos(-cameraOrientation.Roll)+dispy*Math.sin(-cameraOrientation.Roll);
        double gy = -dispx*Math.sin(-cameraOrientation.Roll)+dispy*Math.cos(-cameraOrientation.Roll);
        return new int[]{(int)(dispH / 2 + CameraPreviewActivity.DENSITY*gx), (int)(dispW / 2 + -1*CameraPreviewActivity.DENSITY*gy)};
    }
    /**
     * Projects a world point to window pixels, with y counted from the top, using the current
     * GLES.pMatrix and GLES.mMatrix.
     */
    public static int[] DisplayPoint3(Vector3 points3D, int dispH, int dispW){
        float[] vM = new float[16];
        float[] pointM = new float[4];
        float[] pointA = new float[4];
        // Combined projection × view matrix, so the point is transformed in one step.
        Matrix.multiplyMM(vM, 0, GLES.pMatrix, 0, GLES.mMatrix, 0);

        pointA[0]=points3D.x;
        pointA[1]=points3D.y;
        pointA[2]=points3D.z;
        pointA[3]=1f;

        Matrix.multiplyMV(pointM, 0, vM, 0, pointA, 0);
        // Perspective divide to normalized device coordinates in -1..1.
        float ndcX = pointM[0]/pointM[3];
        float ndcY = pointM[1]/pointM[3];

        // Maps -1..1 to 0..size and flips y: NDC (0, 0) lands at (dispW/2, dispH/2), and NDC x = 1
        // lands at dispW.
        return new int[]{(int) ((ndcX + 1f) / 2f * dispW), (int) ((-ndcY + 1f) / 2f * dispH)};

    }


    /**
     * Inverse of DisplayPoint for a touch: turns a screen offset into a unit direction in the
     * camera frame by undoing roll and pitch, with z set to the image-plane distance EPSILON.
     */
    private Vector3 touchedPoint(int htouch, int vtouch, int dispW, int dispH, CameraOrientation cameraOrientation){
        final double EPS = CameraPreviewActivity.EPSILON;
        // Offsets from the screen centre in image-plane units, with x negated.
        double dx = -(htouch - dispW / 2) / CameraPreviewActivity.DENSITY;
        double dy = (dispH / 2 - vtouch) / CameraPreviewActivity.DENSITY;
        double gx = dx*Math.cos(-cameraOrientation.Roll)+dy*Math.sin(-cameraOrientation.Roll);
        double gy = -dx*Math.sin(-cameraOrientation.Roll)+dy*Math.cos(-cameraOrientation.Roll);
        // Undoes the pitch on the vertical offset and rescales it back onto the plane at distance
        // EPS.
        double p2x = EPS*Math.cos(cameraOrientation.Pitch)+gy*Math.sin(cameraOrientation.Pitch);
        double p2y = (-EPS*Math.sin(cameraOrientation.Pitch)+gy*Math.cos(cameraOrientation.Pitch))*EPS/p2x;
        Vector3 retvec = new Vector3((float) gx, (float) p2y, (float) EPS);
        retvec.normalize();
        return retvec;
    }


    /**
     * Turns a touch, with y counted from the top, into a unit world-space ray from the eye. It
     * runs a far-plane point back through the inverse projection and view matrices.
     */
    private Vector3 touchedPoint2(int htouch, int vtouch, int dispHeight, int dispWidth){
        float[] invPMatrix = new float[16];
        float[] invMMatrix = new float[16];
        float[] mNFCxyz = new float[4];
        float[] pointNFC = new float[4];
        // Inverts the matrices last set by onSurfaceChanged and onDrawFrame.
        Matrix.invertM(invPMatrix, 0, GLES.pMatrix, 0);
        Matrix.invertM(invMMatrix, 0, GLES.mMatrix, 0);

        // touch position on the far clipping plane in clip coordinates
        mNFCxyz[0] = (htouch*2f/dispWidth-1f)*farclip;
        mNFCxyz[1] = -(vtouch*2f/dispHeight-1f)*farclip;
        mNFCxyz[2] = farclip;
        // With a standard perspective matrix, a far-plane point has clip w equal to the far
        // distance, so the inverse projection gives w = 1 and no divide is needed.
        mNFCxyz[3] = farclip;

        // Clip space to eye space, then eye space to world space, reusing mNFCxyz for the result.
        Matrix.multiplyMV(pointNFC, 0, invPMatrix, 0, mNFCxyz, 0);
        Matrix.multiplyMV(mNFCxyz, 0, invMMatrix, 0, pointNFC, 0);

        // Subtracting the eye height turns the far point into a direction from the eye at (0,
        // USERHEIGHT, 0); a touch at the screen centre gives the view direction.
        mNFCxyz[1]-= CameraPreviewActivity.USERHEIGHT;

        Vector3 retvec = new Vector3(mNFCxyz[0], mNFCxyz[1], mNFCxyz[2]);
        retvec.normalize();
        return retvec;
    }


    /**
     * Vector from testLoc to objLoc in millimetres, since distanceTo and altitude are in metres
     * and are multiplied by 1000. The horizontal angle is measured from the camera azimuth.
     */
    private Vector3 targetPoint(Location testLoc, Location objLoc, CameraOrientation cameraOrientation) {
        double d = testLoc.distanceTo(objLoc)*1000f;
        double h = (objLoc.getAltitude() - testLoc.getAltitude())*1000;
        double angleA = Math.toRadians(testLoc.bearingTo(objLoc)) - cameraOrientation.Azimuth;

        return new Vector3((float) (-d*Math.sin(angleA)), (float) h, (float) (d*Math.cos(angleA)));
    }


    /**
     * Same as targetPoint but with the bearing taken from north and not rotated: x =
     * -d·sin(bearing), z = d·cos(bearing).
     */
    private Vector3 targetPoint2(Location testLoc, Location objLoc) {
        double d = testLoc.distanceTo(objLoc)*1000;
        double h = (objLoc.getAltitude() - testLoc.getAltitude())*1000;
        double bearing = Math.toRadians(testLoc.bearingTo(objLoc));

        return new Vector3((float) (-d*Math.sin(bearing)), (float) h, (float) (d*Math.cos(bearing)));
    }

    /**
     * Distance from targetP to the line through CamP along touchedVector, computed as |v × (P -
     * C)| / |v|. With v = (0, 0, 1), C = (0, 1700, 0) and P = (300, 1700, 5000), the cross product
     * is (0, 300, 0), so the result is 300.
     */
    private float Distance_DotAndLine(Vector3 targetP, Vector3 CamP, Vector3 touchedVector){
        float dist;


        // points behind the camera are never picked
        double angle = Math.acos(targetP.dot(touchedVector)/(targetP.length()*touchedVector.length()));
        if(angle > Math.PI/2) {
            return Float.MAX_VALUE;
        }


        // Offset from the ray's start point to the tested point.
        Vector3 tmpVec = new Vector3(targetP.x-CamP.x, targetP.y-CamP.y, targetP.z-CamP.z);


        // The cross product's length is |v|·|P - C|·sin of the angle between them; dividing by |v|
        // leaves the perpendicular distance, so touchedVector need not be unit length.
        dist = (touchedVector.cross(tmpVec)).length() / touchedVector.length();

        return dist;
    }

    /**
     * Runs after onSurfaceCreated and on every size change. Stores the size used by the
     * projections and picking, sets the viewport and rebuilds GLES.pMatrix.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        dispHeight = height;
        dispWidth = width;
        GLES20.glViewport(0, 0, width, height);
        aspect = (float) width/height;
        Matrix.setIdentityM(GLES.pMatrix, 0);

        // Field of view is CameraPreviewActivity.theta converted from radians to degrees. The near
        // plane is EPSILON / 1000 and the far plane is farclip.
        GLES.gluPerspective(GLES.pMatrix, (float) Math.toDegrees(CameraPreviewActivity.theta), aspect, (float) CameraPreviewActivity.EPSILON/1000f, farclip);

    }

    /**
     * Places a figure at the target's geographic location relative to the device. setPosition
     * receives the elevation angle, the negated bearing in radians and the ground distance, the
     * same order used for the sun. Does nothing when the profile entry is missing.
     */
    public void initializeModelPosition(Object3D objToInit) {
        if (MapsActivity.profsList.get(MapsActivity.currentHitKey) != null) {
            Location objectLoc = new Location("dummyprovider");
            objectLoc.setLatitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude().floatValue());
            objectLoc.setLongitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude().floatValue());
            // Target altitude is the ground under the user (device altitude minus USERHEIGHT) plus
            // TDbtm.
            objectLoc.setAltitude((CameraPreviewActivity.deviceLocationCPA.getAltitude() - CameraPreviewActivity.USERHEIGHT) + TDbtm);
            // Ground distance in metres between the device and the target.
            double initialZ = CameraPreviewActivity.deviceLocationCPA.distanceTo(objectLoc);
            // Elevation angle of the target's base seen from the eye; with TDbtm 0, USERHEIGHT 1.5
            // and a distance of 30 m it is atan(-1.5 / 30) ≈ -0.05 rad.
            double initialX = Math.atan((objectLoc.getAltitude() - CameraPreviewActivity.deviceLocationCPA.getAltitude()) / initialZ);
            // Negated bearing, matching the -sp[1] passed for the sun.
            double initialY = -Math.toRadians(CameraPreviewActivity.deviceLocationCPA.bearingTo(objectLoc));
            objToInit.figure.setPosition(initialX, initialY, (float) initialZ);
        }
    }


    /**
     * Runs on the GL thread when the surface is created. Builds both programs, sets lights, fog
     * and fixed GL state, and queues the enemy, sun and target loaders. An image target is loaded
     * right here. The other formats load through requestAsyncGLEvent, so frames are drawn before
     * they are ready.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Fog color and the two fog distances, given to both programs.
        float[] fogColor = {0.137f, 0.231f, 0.423f};
        float[] fogDist = {15f, 30f};

        GLESnormal = new GLES();
        GLESsmoky = new GLES();

        GLESnormal.program = GLESnormal.makeProgram("normal");
        GLESsmoky.program = GLESsmoky.makeProgram("rainbow");


       // Night lighting when the sun is below the horizon, set before the uniforms and drawers
       // take these arrays.
       if(Math.sin(sp[0])<0f){
            amblight = new float[]{0.1f, 0.1f, 0.1f};
            diflight = new float[]{0.5f, 0.5f, 0.8f};
            spelight = new float[]{0.2f, 0.2f, 0.3f};
        }

        // Uniforms belong to a program, so each program is made current, initialized and given its
        // own light and fog values.
        GLESsmoky.acquireHandles();
        GLES20.glUseProgram(GLESsmoky.program);
        GLESsmoky.initializeGLES();

        GLES20.glUniform4f(GLES.lightAmbientHandle, amblight[0], amblight[1], amblight[2], 1.0f);
        GLES20.glUniform4f(GLES.lightDiffuseHandle, diflight[0], diflight[1], diflight[2], 1.0f);
        GLES20.glUniform4f(GLES.lightSpecularHandle, spelight[0], spelight[1], spelight[2], 1.0f);
        GLES20.glUniform3fv(GLES.fogColor, 1, fogColor, 0);
        GLES20.glUniform2fv(GLES.fogDist, 1, fogDist, 0);

        GLESnormal.acquireHandles();
        GLES20.glUseProgram(GLESnormal.program);

        GLESnormal.initializeGLES();

        GLES20.glUniform4f(GLES.lightAmbientHandle, amblight[0], amblight[1], amblight[2], 1.0f);
        GLES20.glUniform4f(GLES.lightDiffuseHandle, diflight[0], diflight[1], diflight[2], 1.0f);
        GLES20.glUniform4f(GLES.lightSpecularHandle, spelight[0], spelight[1], spelight[2], 1.0f);
        GLES20.glUniform3fv(GLES.fogColor, 1, fogColor, 0);
        GLES20.glUniform2fv(GLES.fogDist, 1, fogDist, 0);

        GLES20.glDisable(GLES20.GL_DITHER);

        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);

        // Back faces are culled, so models need consistent winding.
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // A transparent black clear color lets the camera preview show through. slap and
        // is_modelDrawn rely on it to tell drawn pixels from empty ones.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);

        // Frames to count down after game over, reset for each new surface.
        gameovercount = 25;

        // Default blend function, also restored after the target's draw in onDrawFrame.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        // Texture unit limit, stored for use by other code.
        IntBuffer maxnum = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxnum);
        maxnum.position(0);
        CameraPreviewActivity.maxTexUnits = maxnum.get();


        // Enemy spawner, run off the frame loop. It loads both enemy meshes from .objx assets,
        // then adds weak and strong enemies one per second while frames already draw and move
        // them.
        MultiContextGLSurfaceView.GLRunnable NflyingObjects = new MultiContextGLSurfaceView.GLRunnable() {
            @Override
            public void run(EGLContext context, GL10 gl) {
                // Two enemy types: index 0 with strength 1 for weak enemies, and index 1 with
                // strength 3 for strong ones.
                ArrayList<flyingEnemy> enemylist = new ArrayList<flyingEnemy>();
                enemylist.add(new flyingEnemy("ironball2.obj", 1));
                enemylist.add(new flyingEnemy("sphere.obj", 3));

                for(flyingEnemy object: enemylist) {
                    InputStream istream = null;
                    try {
                        // Asset name is the listed name plus "x", for example "sphere.objx". A
                        // failed open is only printed and leaves the stream null for the loader.
                        istream = GLES.context.getAssets().open(object.filename + "x");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Objx_loader obj_loader;
                    obj_loader = new Objx_loader(istream);
                    object.model.figure = obj_loader.getfigure();
                    object.model.is_loaded = true;
                    Log.i("3DX", "enemy " + object.filename);
                }

                if(MapsActivity.currentHitKey==null){
                    Log.e("Nullprofs_GLRender", "currentHitKey is null!");
                } else
                if(MapsActivity.profsList.get(MapsActivity.currentHitKey)==null){
                    Log.e("Nullprofs_GLRender", "profsList size: "+MapsActivity.profsList.size());
                }

                // A target that is already destroyed spawns no enemies.
                if(MapsActivity.profsDestroyed.contains(MapsActivity.currentHitKey)){
                    MapsActivity.profsList.get(MapsActivity.currentHitKey).setWeakEnemy(0);
                    MapsActivity.profsList.get(MapsActivity.currentHitKey).setStrongEnemy(0);
                }

                // With no enemies at all, the target is vulnerable from the start.
                if((MapsActivity.profsList.get(MapsActivity.currentHitKey).getWeakEnemy() + MapsActivity.profsList.get(MapsActivity.currentHitKey).getStrongEnemy()) ==0){
                    noflyingEnemies = true;
                }

                // enemies are spawned at most one per second
                for(int i=0; i< MapsActivity.profsList.get(MapsActivity.currentHitKey).getWeakEnemy(); i++){
                    long temptime = System.currentTimeMillis();
                    // Every enemy of a type is built from that type's one loaded model, and
                    // setDuration receives the type's strength.
                    enemyModel enemyObj = new enemyModel(enemylist.get(0).model);
                    enemyObj.setDuration(enemylist.get(0).strength);
                    synchronized (enemymodels) {
                        enemymodels.add(enemyObj);
                    }
                    // Sleeps for the rest of one second after the work, so 30 ms of work leaves
                    // 970 ms and spawns come about a second apart.
                    long requiredsleep = 1000 - (System.currentTimeMillis() - temptime);
                    if(requiredsleep>0) {
                        try {
                            Thread.sleep(requiredsleep);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                for(int i=0; i< MapsActivity.profsList.get(MapsActivity.currentHitKey).getStrongEnemy(); i++){
                    long temptime = System.currentTimeMillis();
                    enemyModel enemyObj = new enemyModel(enemylist.get(1).model);
                    enemyObj.setDuration(enemylist.get(1).strength);
                    synchronized (enemymodels) {
                        enemymodels.add(enemyObj);
                    }
                    long requiredsleep = 1000 - (System.currentTimeMillis() - temptime);
                    if(requiredsleep>0) {
                        try {
                            Thread.sleep(requiredsleep);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            // Holder pairing an asset name and a strength with the model loaded for it.
            class flyingEnemy {
                String filename;
                int strength;
                public Object3D model;
                public flyingEnemy(String name, int intensity){
                    filename = name;
                    strength = intensity;
                    model= new Object3D();
                }
            }
        };
        // Queued on every surface creation; each run adds its own enemies to the shared list.
        CameraPreviewActivity.mCameraOverlayView2.requestAsyncGLEvent(NflyingObjects);

        // Sun loader: sets a 2000 mm picking radius and places the sun at the sun angles and
        // sundist through setPosition.
        MultiContextGLSurfaceView.GLRunnable loadsunmodel = new MultiContextGLSurfaceView.GLRunnable() {
            @Override
            public void run(EGLContext context, GL10 gl) {
                InputStream stream = null;
                try {
                    stream = GLES.context.getAssets().open("sun.objx");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Objx_loader obj_loader = new Objx_loader(stream);
                sunmodel.figure = obj_loader.getfigure();
                sunmodel.figure.max_radius_mm(2000f);
                sunmodel.figure.setPosition(sp[0], -sp[1], sundist);
                sunmodel.is_loaded = true;
            }
        };
        // Queued only when the sun is shown; the sun's draw in onDrawFrame waits for is_loaded.
        if(show_sun){
            CameraPreviewActivity.mCameraOverlayView2.requestAsyncGLEvent(loadsunmodel);
        }

        // Target without a 3D string: a flat model built from an icon. The icon comes from
        // resources, then from the downloaded network icons, then from the default drawable.
        if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null) {
            Bitmap image = BitmapFactory.decodeResource(GLES.context.getResources(), MapsActivity.profsList.get(MapsActivity.currentHitKey).getIcon());
            if (image == null) {
                if (MapsActivity.networkIcons.get(MapsActivity.profsList.get(MapsActivity.currentHitKey).getIconString()) != null) {
                    image = MapsActivity.networkIcons.get(MapsActivity.profsList.get(MapsActivity.currentHitKey).getIconString());
                } else {
                    image = BitmapFactory.decodeResource(GLES.context.getResources(), R.drawable.professor);
                }
            }
            try {
                model.figure = ObjBoxLoader.load(image);
            } catch (Exception e){
                e.printStackTrace();
            }
            // Image targets use the plain bottom and top heights instead of the 3D ones read at
            // construction; the picking radius is that height in mm.
            TDbtm = MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom();
            TDtop = MapsActivity.profsList.get(MapsActivity.currentHitKey).getTop();
            model.figure.max_radius_mm((TDtop - TDbtm) * 1000f);

            initializeModelPosition(model);
            model.is_loaded = true;

        } else if (MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().contains(".objx")
                || MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D.equals("objx")) {
            // Loads an .objx target on the worker once the download has set the file path.
            MultiContextGLSurfaceView.GLRunnable objx_load = new MultiContextGLSurfaceView.GLRunnable() {
                @Override
                public void run(EGLContext context, GL10 gl) {
                    // wait until the download has set the file path
                    while (MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().equals("")) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {}
                    }
                    Objx_loader obj_loader = null;
                    try {
                        obj_loader = new Objx_loader(new FileInputStream(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()));
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    // a missing or unreadable file leaves the model out
                    if (obj_loader == null || obj_loader.getfigure() == null) return;
                    // The picking radius is the 3D height in mm. is_loaded is set after the
                    // position, so onDrawFrame's check comes after the figure is prepared.
                    model.figure = obj_loader.getfigure();
                    model.figure.max_radius_mm((MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DTop() - MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DBottom()) * 1000f);
                    initializeModelPosition(model);
                    model.is_loaded = true;
                    Log.e("ModelLoaded", "w:" + model.figure.w + ", h:" + model.figure.h + ", l:" + model.figure.l
                       + ", x:" + model.figure.center.x + ", y:" + model.figure.center.y + ", z:" + model.figure.center.z);
                }
            };

            CameraPreviewActivity.mCameraOverlayView2.requestAsyncGLEvent(objx_load);

        } else if (MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().contains(".obj")
                || MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D.equals("obj")) {

            // Loads an .obj target, then hands the figure and path to Objx_writer. It also appends
            // "x" to the stored path, so later loads take the .objx branch.
            MultiContextGLSurfaceView.GLRunnable obj_load = new MultiContextGLSurfaceView.GLRunnable() {
                @Override
                public void run(EGLContext context, GL10 gl) {
                    // True only when loading succeeded; otherwise the cache step is skipped.
                    boolean path_recorded = false;
                    while (MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().equals("")) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        model.figure = ObjLoader.load(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile());
                        model.figure.max_radius_mm((MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DTop() - MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DBottom()) * 1000f);
                        initializeModelPosition(model);
                        model.is_loaded = true;
                        path_recorded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (path_recorded) {
                        // cache the parsed model as .objx for the next start
                        new Objx_writer(model.figure, MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile());
                        MapsActivity.profsList.get(MapsActivity.currentHitKey).set3DFile(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile() + "x");
                        Log.e("ModelLoaded", "w:" + model.figure.w + ", h:" + model.figure.h + ", l:" + model.figure.l
                                + ", x:" + model.figure.center.x + ", y:" + model.figure.center.y + ", z:" + model.figure.center.z);
                    }
                }
            };
            CameraPreviewActivity.mCameraOverlayView2.requestAsyncGLEvent(obj_load);

        } else if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().contains(".dae")
                || MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D.equals("dae")
                || MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D.equals("daex")) {
            Log.i("dae", MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()+" "+MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D);
            // A .daex path or a pending "daex" download makes the loader read the cache instead of
            // parsing COLLADA.
            boolean is_daex = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().contains(".daex")
               || MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D.equals("daex");
            // One factory, shared by the loader below, creates a drawer for each part.
            DrawerFactory drawerFactory = new DrawerFactory();

            MultiContextGLSurfaceView.GLRunnable dae_load = new MultiContextGLSurfaceView.GLRunnable() {
                @Override
                public void run(EGLContext context, GL10 gl) {
                    boolean path_recorded = false;

                    // Waits like the other loaders, but also stops waiting if the profile entry
                    // disappears.
                    while (MapsActivity.profsList.get(MapsActivity.currentHitKey)!=null &&
                       MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().equals("")) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                    // a .dae file is parsed and serialized into a .daex cache; a .daex file is read back in the same order
                    ObjectInputStream daex_read = null;
                    // The cache stream holds, in order: the raw AnimatedModelData, the Animation,
                    // the blending list, the texture bytes map and the texture animation map.
                    // Reading and writing must keep this order.
                    ObjectOutputStream dae_write = null;
                    try {
                        AnimatedModelData rawdaeobj = null;
                        if(is_daex){
                            daex_read = new ModelInputStream(new FileInputStream(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()));
                            rawdaeobj = (AnimatedModelData) daex_read.readObject();
                        } else {
                            // Parses the COLLADA file and writes the result as the first cache
                            // object, to the source path with "x" appended.
                            rawdaeobj = ColladaLoader.loadColladaModel(new FileInputStream(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()), 3);
                            Log.d("dae loader", ""+rawdaeobj);
                            dae_write = new ObjectOutputStream(new FileOutputStream(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()+"x"));
                            dae_write.writeObject(rawdaeobj);
                        }
                        // Returns the model data and the list of drawable parts, in that order.
                        Object[] dae_parse = ColladaLoader.buildAnimatedModel(rawdaeobj);

                        modelData = (AnimatedModelData) dae_parse[0];
                        List<Object3DData> geomlist = (List<Object3DData>) dae_parse[1];

                        if(is_daex) {
                            Animation animation = (Animation) daex_read.readObject();
                            ColladaLoader.populateAnimatedModelx(geomlist, modelData, animation);
                        } else {
                            // Reads the animation from the source file again and writes the result
                            // as the second cache object.
                            dae_write.writeObject(ColladaLoader.populateAnimatedModel(new FileInputStream(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()), geomlist, modelData));
                        }



                        // Texture bytes keyed by file name, shared by parts that use the same
                        // picture, plus one blending flag per part in geomlist order.
                        Map<String, byte[]> texPicsdata = new HashMap<>();
                        List<Integer> alpha_bl = new ArrayList<>();

                        for (Object3DData data : geomlist) {
                            int alphaBlending = 0;
                            if (data.getTexPicsNonNull().size() > 0) {
                                for (int j = 0; j < data.getTexPics().size(); j++) {
                                    // Directory of the .dae file. The regex removes a last path
                                    // segment of the form name, any character, "dae", so
                                    // "/a/b/house.dae" becomes "/a/b/".
                                    String daeDir = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().replaceFirst("[^/]+.dae", "");
                                    Bitmap daeTextureBMP;
                                    Bitmap dae4geom = null;

                                    // Skips empty names and pictures already loaded for another
                                    // part.
                                    if(data.getTexPics().get(j)==null || texPicsdata.get(data.getTexPics().get(j))!=null) {
                                        continue;
                                    }
                                    Log.i("SceneLoader", "Loading texture '" + data.getTexPics().get(j) + "'...");
                                    // For a cache, the bytes and flags come from the stream later,
                                    // so nothing is read from disk.
                                    if (is_daex) {
                                        continue;
                                    }
                                    // RGB_ZERO transparency: the alpha channel is derived from the pixel luminance
                                    for (Material2 material: data.getMaterials2()) {
                                        // Applies only to a material that uses this picture in
                                        // RGB_ZERO mode with non-zero transparency; the first such
                                        // material wins.
                                        if (data.getTexPics().get(j).equals(material.texture2.texpic) && material.transparentMode.equals("RGB_ZERO") && material.transparency != 0f) {
                                            if (data.getTexPics().get(j).matches(".+\\.png$"))
                                                Log.e("TEXTURE PIC", "Warning! RGB_ZERO transparency in PNG pic.");
                                            daeTextureBMP = BitmapFactory.decodeFile(daeDir + data.getTexPics().get(j));
                                            final int width = daeTextureBMP.getWidth();
                                            final int height = daeTextureBMP.getHeight();
                                            dae4geom = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            int[] colPict4dae = new int[width * height];
                                            int[] daecolorpixels = new int[width * height];

                                            daeTextureBMP.getPixels(colPict4dae, 0, width, 0, 0, width, height);

                                            for (int pixels = 0; pixels < colPict4dae.length; pixels++) {
                                                int R = Color.red(colPict4dae[pixels]);
                                                int G = Color.green(colPict4dae[pixels]);
                                                int B = Color.blue(colPict4dae[pixels]);
                                                // Rec. 709 luminance, with alpha = 255 - lum ·
                                                // transparency. With transparency 1, white becomes
                                                // fully clear and black stays opaque. A mid grey of
                                                // 128 with transparency 0.5 gets 255 - 64 = 191.
                                                float lum = R * 0.2126f + G * 0.7152f + B * 0.0722f;
                                                int thisalpha = 255 - (int) (lum * material.transparency);
                                                daecolorpixels[pixels] = Color.argb(thisalpha, R, G, B);
                                            }
                                            dae4geom.setPixels(daecolorpixels, 0, width, 0, 0, width, height);
                                            // The decoded source is released once its pixels are
                                            // copied.
                                            daeTextureBMP.recycle();
                                            alphaBlending = 1;
                                            break;
                                        }
                                    }

                                    if (dae4geom == null) {
                                        // "whitewall" comes from Splash's built-in bytes instead
                                        // of a file.
                                        if(data.getTexPics().get(j).equals("whitewall")){
                                            texPicsdata.put("whitewall", Splash.whitewall);
                                        } else {
                                            try {
                                                String tmppath = daeDir + data.getTexPics().get(j);
                                                InputStream isdae = new FileInputStream(tmppath);
                                                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                                                IOUtils.copy(isdae, temp);
                                                isdae.close();
                                                texPicsdata.put(data.getTexPics().get(j), temp.toByteArray());
                                                // A PNG file switches blending on for the part,
                                                // since it may carry alpha.
                                                if(data.getTexPics().get(j).matches(".+\\.png$")){
                                                    Log.e("TEXTURE PIC", data.getTexPics().get(j) + "-> implying alpha Blending");
                                                    alphaBlending = 1;
                                                }
                                            } catch (IOException e) {
                                                // an unreadable texture file ends texture loading for this object
                                                break;
                                            }
                                        }
                                    } else {
                                        // The processed bitmap is stored as lossless PNG bytes, so
                                        // every map entry is an encoded image.
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        dae4geom.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        byte[] daebytes = stream.toByteArray();
                                        dae4geom.recycle();
                                        texPicsdata.put(data.getTexPics().get(j), daebytes);
                                    }
                                }
                            }
                            // One flag per part, in geomlist order, so the indexed loop below
                            // lines up with the parts.
                            alpha_bl.add(alphaBlending);
                        }

                        // The cached flags replace the computed ones, which stay 0 when reading a
                        // cache.
                        if(is_daex) {
                            alpha_bl = (ArrayList<Integer>) daex_read.readObject();
                        } else {
                            dae_write.writeObject(alpha_bl);
                        }
                        for(int i=0; i< alpha_bl.size(); i++) {
                            geomlist.get(i).setAlpha_blending(alpha_bl.get(i));
                        }
                        if(is_daex) {
                            texPicsdata = (Map<String, byte[]>) daex_read.readObject();
                        } else {
                            dae_write.writeObject(texPicsdata);
                        }
                        // Texture bytes are handed to CameraPreviewActivity; GLUtil.loadAllTexture
                        // below turns them into GL textures when any exist.
                        CameraPreviewActivity.setTexpcsdata(texPicsdata);

                        Map<String, float[][]> texPicsanim = new HashMap<String, float[][]>();
                        String line;
                        String[] animText;
                        if(is_daex) {
                            texPicsanim = (Map<String, float[][]>) daex_read.readObject();
                        } else {
                            // Optional "texanim" file inside a directory named after the .dae
                            // without its extension; "#" lines and blank lines are skipped.
                            String dirName = MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().replace(".dae", "");
                            if (new File(dirName + "/texanim").exists()) {
                                BufferedReader br = new BufferedReader(new FileReader(dirName + "/texanim"));
                                while ((line = br.readLine()) != null) {
                                    if (line.matches("^#.*") || line.trim().isEmpty()) continue;
                                    Log.i("texamim", line);
                                    animText = line.split(" ");
                                    // Line format: a name, one value, then pairs of values.
                                    // "tex.png 0.5 0.1 0.0 0.2 0.0" has 6 tokens and gives the
                                    // rows {0.5, 0}, {0.1, 0.0}, {0.2, 0.0}. A line with a single
                                    // token makes an empty array and throws, which ends the whole
                                    // load in the outer catch.
                                    float[][] fboTexCoords = new float[(animText.length) / 2][];
                                    fboTexCoords[0] = new float[2];
                                    fboTexCoords[0][0] = Float.parseFloat(animText[1]);
                                    for (int j = 1; j < (animText.length) / 2; j++) {
                                        Log.i("texamim", String.valueOf(j));
                                        fboTexCoords[j] = new float[2];
                                        fboTexCoords[j][0] = Float.parseFloat(animText[j * 2]);
                                        fboTexCoords[j][1] = Float.parseFloat(animText[j * 2 + 1]);
                                    }
                                    texPicsanim.put(animText[0], fboTexCoords);
                                }
                                br.close();
                            }
                            dae_write.writeObject(texPicsanim);
                        }
                        CameraPreviewActivity.setTexpcsanim(texPicsanim);

                        if(is_daex) {
                            daex_read.close();
                        } else {
                            // Once the cache is complete, the .dae file and the files directly
                            // inside its texture directory are deleted, and the path is switched
                            // to .daex.
                            dae_write.close();
                            File daefile = new File(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile());
                            File daedir = new File(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile().replace(".dae", ""));
                            if(daefile.exists()) daefile.delete();
                            if(daedir.exists() && daedir.isDirectory()){
                                for(File c: daedir.listFiles()){
                                    c.delete();
                                }
                                daedir.delete();
                            }
                            MapsActivity.profsList.get(MapsActivity.currentHitKey).set3DFile(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DFile()+"x");
                        }


                        // Locks objects while replacing the parts; the copy-on-write list lets
                        // onDrawFrame keep iterating meanwhile.
                        synchronized (objects) {
                            // a new surface loads the parts again
                            objects.clear();
                            for (Object3DData data : geomlist) {
                                objects.add(data);
                            }
                        }

                        // Each part gets a drawer with the current light colors; a part whose
                        // drawer fails is logged and stays undrawn.
                        for (int i = 0; i < objects.size(); i++) {
                            Log.i("ModelRenderer", "# object: " + i);
                            Object3DData data = objects.get(i);
                            try {
                                com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D objDrawer = drawerFactory.getDrawer(data, true, true, true);
                                if (!infoLogged) {
                                    Log.i("ModelRenderer", "Using drawer " + objDrawer.getClass());
                                    infoLogged = true;
                                }
                                objDrawer.setLightColor(amblight, diflight, spelight);
                                drawerObjs.put(data, objDrawer);
                            } catch (Exception e) {
                                Log.e("ModelRenderer", "There was a problem rendering the object '" + data.getId() + "':" + e.getMessage(), e);
                            }
                        }

                        // GL textures are created only when some texture bytes exist; otherwise
                        // textures keeps its previous contents.
                        if(CameraPreviewActivity.getTexpcsdata()!=null && CameraPreviewActivity.getTexpcsdata().size()!=0)
                            textures = GLUtil.loadAllTexture();
                        // Both boxes come as (w, h, l, cx, cy, cz). The skeleton's box is used
                        // when joints exist and the geometry's box otherwise. Either one sets the
                        // figure's size, its centre and the picking radius from the 3D height.
                        float[] dimensions = Object3DData.calcCenterAndScale(geomlist);
                        float[] dimSkel = Joint.getSkeletalBoundingBox(Joint.getSkeletonCoords_cIBM(), Object3DData.getModelMatrix());
                        Log.e("dae dimSkel: ", "[x]:" + String.format("%.3f", dimSkel[0]) + " [y]:" + String.format("%.3f", dimSkel[1]) + " [z]:" + String.format("%.3f", dimSkel[2]) + " x:" + String.format("%.3f", dimSkel[3]) + " y:" + String.format("%.3f", dimSkel[4]) + " z:" + String.format("%.3f", dimSkel[5]));
                       if(modelData.getJointsData()==null){
                           Log.e("dae dimension", "No skeleton data");
                           model.figure.w = dimensions[0];
                           model.figure.h = dimensions[1];
                           model.figure.l = dimensions[2];
                           model.figure.center = new Vector3(dimensions[3], dimensions[4], dimensions[5]);
                           model.figure.max_radius_mm((MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DTop() - MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DBottom()) * 1000f);
                       } else {
                           Log.e("dae dimension", "Skeletal data preset, original skeletal dimension is used.");
                           model.figure.w = dimSkel[0];
                           model.figure.h = dimSkel[1];
                           model.figure.l = dimSkel[2];
                           model.figure.center = new Vector3(dimSkel[3], dimSkel[4], dimSkel[5]);
                           model.figure.max_radius_mm((MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DTop() - MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DBottom()) * 1000f);
                       }

                        // The position is set last. A failure anywhere above leaves path_recorded
                        // false and only prints the stack trace.
                        initializeModelPosition(model);
                        path_recorded = true;
                    } catch(Exception e){
                            e.printStackTrace();
                            path_recorded = false;
                    } finally {
                        // Closes whichever streams were opened; closeQuietly accepts null.
                        IOUtils.closeQuietly(daex_read);
                        IOUtils.closeQuietly(dae_write);
                    }
                    if (path_recorded) {
                        Log.e("ModelLoaded(Y-UP)", "w:" + String.format("%.3f", model.figure.w) + ", h:" + String.format("%.3f", model.figure.h) + ", l:" + String.format("%.3f", model.figure.l)
                           + ", x:" + String.format("%.3f", model.figure.center.x) + ", y:" + String.format("%.3f", model.figure.center.y) + ", z:" + String.format("%.3f", model.figure.center.z));
                    }
                }
            };
            CameraPreviewActivity.mCameraOverlayView2.requestAsyncGLEvent(dae_load);
        } else {
            Log.e("3D download", "is_downloading_3D: " + MapsActivity.profsList.get(MapsActivity.currentHitKey).is_downloading_3D);
        }
    }

    /**
     * Sets the camera angles, in radians, used by the next frame. With a gyroscope they are taken
     * as given. Otherwise each is smoothed with lowpass at ALPHA0: moving from 0 toward 1 gives
     * 0.15, then 0.2775, then about 0.386.
     */
    public void setState(float azimuth, float pitch, float roll){
        if(Splash.gyro_available) {
            camAz = azimuth;
            camPi = pitch;
            camRo = roll;
        } else {
            camAz = (float) lowpass(azimuth, camAz, ALPHA0);
            camPi = (float) lowpass(pitch, camPi, ALPHA0);
            camRo = (float) lowpass(roll, camRo, ALPHA0);
        }
    }


    // least-squares line through the samples, evaluated at the last index
    private double linearReg(ArrayList<Float> target){
        // For [1, 2, 4] the mean is 7/3, the index mean 1 and the slope 3 / 2 = 1.5, so the value
        // at index 2 is 1.5 · (2 - 1) + 7/3 ≈ 3.83. An empty list or a single value divides 0 by 0
        // and returns NaN.
        double average = 0.0;
        int x_sum = 0;
        double topslope = 0.0;
        double bottomslope = 0.0;

        for(int i=0; i<target.size(); i++){
            average += target.get(i);
            x_sum += i;
        }
        average = average / target.size();
        double x_average = (double) x_sum / target.size();

        for(int i=0; i<target.size(); i++){
            topslope += (target.get(i) - average) * (i - x_average);
            bottomslope += (i - x_average) * (i - x_average);
        }

        return topslope / bottomslope * ((target.size() - 1) - x_average) + average;
    }


    /**
     * Copies the values in order into a new double array.
     */
    private double[] list2arraydouble(ArrayList<Float> target){
        double[] aveArray = new double[target.size()];

        for(int i=0; i<aveArray.length; i++){
            aveArray[i] = target.get(i);
        }
        return aveArray;
    }

    /**
     * Moves pre_data toward data by the fraction strength: 0 keeps the old value and 1 takes the
     * new one.
     */
    private double lowpass(double data, double pre_data, double strength){
        return (pre_data + strength * (data - pre_data));
    }




}
