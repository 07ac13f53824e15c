/*
 * Renders one 3D model for the profile picked by GL20ModelEx1.profShown in MapsActivity.profsList,
 * spinning it and applying drag, fling and pinch input held in static fields of GL20ModelEx1.
 * onSurfaceCreated sets up the shader program, lights and blending, then resolves the profile's
 * model file. With no 3D name it builds a box figure from a bitmap at once; otherwise it queues an
 * asynchronous GL job on GL20ModelEx1.glView that parses either an .objx figure or a serialized
 * .daex animated scene. onDrawFrame draws whatever is ready: the single figure once
 * Object3D.is_loaded is true and no scene parts exist, otherwise each scene part through its own
 * drawer. The loader jobs write model, objects, drawerObjs and textures while frames are being
 * drawn, so the frame code skips parts whose drawer is not built yet.
 */
package com.example.user.kendaigo;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animation;
import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animator;
import com.example.user.AOmodel3D.android_3d_model_engine.drawer.DrawerFactory;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;
import com.example.user.AOmodel3D.util.android.content.GLUtil;
import com.example.user.objloader.GLES;
import com.example.user.objloader.ModelInputStream;
import com.example.user.objloader.ObjBoxLoader;
import com.example.user.objloader.Object3D;
import com.example.user.objloader.Objx_loader;
import com.example.user.objloader.Vector3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.io.IOUtils;

public class GLRendererCage implements GLSurfaceView.Renderer
{
    /**
     * Shader program built from the "normal" sources; kept so onDrawFrame can make it current
     * again after the scene drawers have run.
     */
    int normalprogram;
    /**
     * Animated model data from the last .daex load, assigned on the GL worker thread.
     */
    AnimatedModelData modelData;

    /**
     * Viewport width divided by height, e.g. 1080 by 1920 gives 0.5625; fed to the perspective
     * projection every frame.
     */
    private float aspect;

    /**
     * Auto-spin angle about Y in degrees, grown by 0.3 each frame unless rotation is paused.
     */
    private float angle = 0f;
    /**
     * Holds the figure for the .objx and box paths and the scale, rotation and position rebuilt
     * every frame; its figure's height also sets the scale for .daex scenes.
     */
    private Object3D model = new Object3D();
    // filled by the loader on the GL worker while frames are drawn
    private Map<Object3DData, com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D> drawerObjs = new ConcurrentHashMap<>();
    /**
     * Parts of a .daex scene in draw order; a CopyOnWriteArrayList so the frame loop can iterate
     * while the loader refills it, and an empty list selects the single-figure path.
     */
    private List<Object3DData> objects = new CopyOnWriteArrayList<>();

    /**
     * Advances the bone animation of each scene part once per frame, before that part is drawn.
     */
    private Animator animator = new Animator();
    /**
     * GL texture ids from GLUtil.loadAllTexture, handed to every drawer; byte[] keys hash and
     * compare by array identity, so lookups need the very same array instances.
     */
    private Map<byte[], Integer> textures = new HashMap<>();
    /**
     * Static, so toggleRotation can pause the spin without a renderer reference; each new surface
     * clears it.
     */
    private static boolean noRotation;

    /**
     * Ambient, diffuse and specular light colours (RGB), sent both to the shader uniforms here and
     * to each scene drawer through setLightColor.
     */
    private final float[] ambL = new float[] {0.3f, 0.3f, 0.3f};
    private final float[] difL = new float[] {0.8f, 0.8f, 0.8f};
    private final float[] speL = new float[] {0.6f, 0.6f, 0.6f};


    /**
     * Stores the context in static GLES.context, which onSurfaceCreated later uses to find the
     * app's files directory.
     */
    public GLRendererCage(Context context) {
        GLES.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // Order matters: the program must exist before its handles are fetched and must be in use
        // before the glUniform calls below, because uniforms go to the current program.
        GLES gles = new GLES();

        // Load the vertex and fragment shaders
        normalprogram = gles.makeProgram("normal");

        // Set program handles. These will later be used to pass in values to the program.
        gles.acquireHandles();

        // Set OpenGL State
        GLES20.glUseProgram(normalprogram);

        // Misc. setup stuff
        gles.initializeGLES();

        // Enable Culling
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Lighting is on only when the profile names a 3D model; the box figure built from a
        // bitmap is drawn unlit.
        if (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DString() == null)
            //0f : ライトOFF
            GLES20.glUniform1f(GLES.useLightHandle, 0.0f);
        else
            //1f : ライトON
            GLES20.glUniform1f(GLES.useLightHandle, 1.0f);

        // Set Light Info//ライトの色を指定
        GLES20.glUniform4f(GLES.lightAmbientHandle, this.ambL[0], this.ambL[1], this.ambL[2], 1f);
        GLES20.glUniform4f(GLES.lightDiffuseHandle, this.difL[0], this.difL[1], this.difL[2], 1f);
        GLES20.glUniform4f(GLES.lightSpecularHandle, this.speL[0], this.speL[1], this.speL[2], 1f);

        GLES20.glEnable(GL10.GL_BLEND);
        // Source colour is added unscaled and the destination is scaled by one minus source alpha,
        // which suits colours already multiplied by their alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //---- Set the shading ----
        GLES20.glUniform1f(GLES.removeFog, 1.0f);

        // Each new surface starts with the spin running, even if it was paused before.
        noRotation = false;

            //3Dファイルを決める
            if (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DFile().equals("")) {
                // Runs only when no path is stored yet: the .objx file wins over the .daex file
                // and an empty file counts as absent; if neither qualifies the path stays empty,
                // neither loader branch below matches, and nothing is queued.
                String target_file_string = MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DString();
                if (target_file_string != null) {

                    File objx_temp = new File(GLES.context.getFilesDir(), target_file_string);
                    File objx_file = new File(objx_temp + ".objx");
                    File daex_file = new File(objx_temp + ".daex");

                    if (objx_file.exists() && objx_file.length() != 0) {
                        MapsActivity.profsList.get(GL20ModelEx1.profShown).set3DFile(objx_file.toString());
                    } else if (daex_file.exists() && daex_file.length() != 0) {
                        MapsActivity.profsList.get(GL20ModelEx1.profShown).set3DFile(daex_file.toString());
                    } else {
                        Log.e("GLRendererCage","Either " + objx_file + " nor " + daex_file + " exists!");
                    }

                }
            }

            if (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DString() != null) {

                // The load runs as an asynchronous GL job on GL20ModelEx1.glView, so
                // onSurfaceCreated returns before the model is ready.
                if (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DFile().contains(".objx")) {

                    MultiContextGLSurfaceView.GLRunnable glObjxRunnable = new MultiContextGLSurfaceView.GLRunnable() {
                        @Override
                        public void run(EGLContext context, GL10 gl) {

                            // Opens the .objx under GL20ModelEx1.filedir by the profile's 3D name,
                            // not through the stored path.
                            Objx_loader objx_loader = null;
                            try {
                                File target_dir = new File(GL20ModelEx1.filedir, MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DString());
                                File objx_file = new File(target_dir + ".objx");
                                InputStream objis = new FileInputStream(objx_file);

                                objx_loader = new Objx_loader(objis);


                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // a missing or unreadable file leaves the model out
                            if (objx_loader == null || objx_loader.getfigure() == null) return;

                            model.figure = objx_loader.getfigure();

                            // The radius argument is (3DTop − 3DBottom) × 1000, e.g. top 2.5 and
                            // bottom 0.5 give 2000.
                            model.figure.max_radius_mm((MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DTop() - MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DBottom()) * 1000);

                            // Set last, after the figure is in place, because onDrawFrame draws
                            // the figure as soon as this flag is true.
                            Object3D.is_loaded = true;
                        }
                    };
                    GL20ModelEx1.glView.requestAsyncGLEvent(glObjxRunnable);
                }
                 else if (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DFile().contains(".daex")) {

                    DrawerFactory drawerFactory = new DrawerFactory();

                    MultiContextGLSurfaceView.GLRunnable glDaexRunnable = new MultiContextGLSurfaceView.GLRunnable() {
                        @Override
                        public void run(EGLContext context, GL10 gl) {

                            ObjectInputStream inputStream = null;

                            try {
                                // The stream must hold, in this order, AnimatedModelData,
                                // Animation, the per-part alpha list, the map for setTexpcsdata
                                // and the map for setTexpcsanim; each readObject depends on the
                                // ones before it.
                                inputStream = new ModelInputStream(
                                        new FileInputStream(
                                                MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DFile()));

                                // buildAnimatedModel returns the model data at index 0 and the
                                // list of geometry parts at index 1.
                                Object[] dae_parse = ColladaLoader.buildAnimatedModel((AnimatedModelData) inputStream.readObject());

                                modelData = (AnimatedModelData) dae_parse[0];
                                List<Object3DData> geomlist = (List<Object3DData>) dae_parse[1];

                                Animation animation = (Animation) inputStream.readObject();
                                ColladaLoader.populateAnimatedModelx(geomlist, modelData, animation);

                                Log.i("SceneLoader", "Loading textures '" + geomlist.toString() + "'...");

                                // Alpha flags match parts by index; a list longer than the parts
                                // throws and ends the whole load in the outer catch.
                                ArrayList<Integer> alpha_bl = (ArrayList<Integer>) inputStream.readObject();
                                for (int i = 0; i < alpha_bl.size(); i++) {
                                    geomlist.get(i).setAlpha_blending(alpha_bl.get(i));
                                }

                                CameraPreviewActivity.setTexpcsdata((Map) inputStream.readObject());

                                CameraPreviewActivity.setTexpcsanim((Map) inputStream.readObject());

                                inputStream.close();

                                synchronized (objects) {
                                    // a new surface loads the parts again
                                    objects.clear();
                                    for (Object3DData o : geomlist) objects.add(o);
                                }

                                // Parts are published before their drawers exist, so a frame drawn
                                // in between sees parts with no drawer and skips them.
                                for (int i = 0; i < objects.size(); i++) {
                                    Object3DData data = null;
                                    try {
                                        Log.i("ModelRenderer", "# object: " + i);
                                        data = objects.get(i);
                                        com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D objDrawer = drawerFactory.getDrawer(data, true, true, true);
                                        Log.i("ModelRenderer", "Drawing object using '" + objDrawer.getClass() + "' " + i);
                                        objDrawer.setLightColor(ambL, difL, speL);
                                        drawerObjs.put(data, objDrawer);
                                    } catch (Exception ex) {
                                        // A part whose drawer fails is logged and left undrawn;
                                        // the remaining parts still get drawers.
                                        Log.e("ModelRenderer", "There was a problem rendering the object '" + data.getId() + "':" + ex.getMessage(), ex);
                                    }
                                }

                                // Textures load only when the stream supplied a non-empty map for
                                // setTexpcsdata; otherwise the current map stays.
                                if (CameraPreviewActivity.getTexpcsdata() != null) {
                                    if (CameraPreviewActivity.getTexpcsdata().size() != 0) {
                                        textures = GLUtil.loadAllTexture();
                                    }
                                }

                                // Indices 0-2 are width, height and length and 3-5 the centre; the
                                // height drives the per-frame scale in onDrawFrame.
                                float[] dimensions = Object3DData.calcCenterAndScale(geomlist);
                                model.figure.w = dimensions[0];
                                model.figure.h = dimensions[1];
                                model.figure.l = dimensions[2];
                                model.figure.center = new Vector3(dimensions[3], dimensions[4], dimensions[5]);
                                model.figure.max_radius_mm((MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DTop() - MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DBottom()) * 1000);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Closes the stream even when parsing failed part way through.
                                IOUtils.closeQuietly(inputStream);
                            }
                        }
                    };
                    GL20ModelEx1.glView.requestAsyncGLEvent(glDaexRunnable);
                }
            } else {
                try {
                    // Without a 3D model the figure is a box built from the bitmap at
                    // GL20ModelEx1.item_pos, loaded right here on the GL thread.
                    model.figure = ObjBoxLoader.load(CageActivity.bmps[GL20ModelEx1.item_pos]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This path takes the profile's own Top and Bottom, not the 3D ones.
                Float bottom = MapsActivity.profsList.get(GL20ModelEx1.profShown).getBottom();
                Float top = MapsActivity.profsList.get(GL20ModelEx1.profShown).getTop();
                model.figure.max_radius_mm((top-bottom)*1000);
                Object3D.is_loaded = true;
            }
    }


    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Casting first keeps the fraction; integer division would give 0 for any portrait view.
        aspect = (float) width / height;

    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        //Clear buffers
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Set projection matrix
        Matrix.setIdentityM(GLES.pMatrix, 0);
        // 45-degree vertical field of view with near and far planes at 0.01 and 100.
        GLES.gluPerspective(GLES.pMatrix, 45, aspect, .01f, 100f);
        // Set light position
        GLES20.glUniform4f(GLES.lightPosHandle, -5f, 5f, 5f, 1f);
        // Set ModelView
        float eyeX = 0f;
        // Camera sits 5 units out at height 0.8 and looks straight ahead, so the model's origin
        // appears below the view centre.
        float eyeY = 0.8f;
        float eyeZ = 5.0f;
        float lookX = 0f;
        float lookY = 0.8f;
        float lookZ = 0f;
        float upX = 0f;
        float upY = 1f;
        float upZ = 0f;
        Matrix.setIdentityM(GLES.mMatrix, 0);
        GLES.gluLookAt(GLES.mMatrix, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

        // Scales the figure so its height matches the profile's 3D height times the pinch factor,
        // e.g. top 2, bottom 0, figure height 4 and pinch 1 give 0.5.
        float scale = (MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DTop() - MapsActivity.profsList.get(GL20ModelEx1.profShown).get3DBottom()) / this.model.figure.h * GL20ModelEx1.pinchScale;

        this.model.scale = new Vector3(scale, scale, scale);

        // While paused the angle is kept, so the model holds its current heading.
        if (noRotation) {
            this.model.rotate = new Vector3(0.0f, this.angle, 0);
        } else {
            this.angle += 0.3;
            this.model.rotate = new Vector3(0.0f, this.angle, 0);
        }

        // Drag velocities move 0.3 toward zero each frame and stop at zero without crossing it,
        // e.g. 1.0 goes 0.7, 0.4, 0.1, 0.
        final float decayValue = 0.3f;
        if (GL20ModelEx1.rotationV_X > 0) {
            GL20ModelEx1.rotationV_X -= decayValue;
            if (GL20ModelEx1.rotationV_X < 0) GL20ModelEx1.rotationV_X = 0;
        } else if (GL20ModelEx1.rotationV_X < 0) {
            GL20ModelEx1.rotationV_X += decayValue;
            if (GL20ModelEx1.rotationV_X > 0) GL20ModelEx1.rotationV_X = 0;
        }

        if (GL20ModelEx1.rotationV_Y > 0) {
            GL20ModelEx1.rotationV_Y -= decayValue;
            if (GL20ModelEx1.rotationV_Y < 0) GL20ModelEx1.rotationV_Y = 0;
        } else if (GL20ModelEx1.rotationV_Y < 0) {
            GL20ModelEx1.rotationV_Y += decayValue;
            if (GL20ModelEx1.rotationV_Y > 0) GL20ModelEx1.rotationV_Y = 0;
        }

        float futureChangeFactor[] = new float[16];
        Matrix.setIdentityM(futureChangeFactor, 0);

        // Rotates about X by the negated vertical drag velocity and about Y by the negated
        // horizontal one.
        Matrix.rotateM(futureChangeFactor,0, -GL20ModelEx1.rotationV_Y,1f,0f,0f);
        Matrix.rotateM(futureChangeFactor,0, -GL20ModelEx1.rotationV_X,0f,1f,0f);
        float accum[] = new float[16];

        // Premultiplies so this frame's step applies on top of the accumulated rotation, then
        // copies the result back into the shared array so the rotation persists across frames.
        Matrix.multiplyMM(accum, 0,futureChangeFactor, 0, GL20ModelEx1.mAccumulatedRotation, 0);
        System.arraycopy(accum, 0, GL20ModelEx1.mAccumulatedRotation, 0, 16);
        // rotateM refers to GL20ModelEx1's array itself, so later updates there show up here.
        this.model.rotateM = GL20ModelEx1.mAccumulatedRotation;

        this.model.position = new Vector3(GL20ModelEx1.flingAccumX,GL20ModelEx1.flingAccumY,0);

        // No scene parts means the single-figure path (.objx or box); otherwise the .daex parts
        // are drawn, and before either is ready nothing is.
        if (Object3D.is_loaded && this.objects.isEmpty()) {
            this.model.draw();
        } else if (this.model.figure != null && !this.objects.isEmpty()) {
            for (Object3DData o : this.objects) {
                animator.update(o);
            }
            // Builds the model-view matrix as view, then translation, accumulated drag rotation,
            // spin about Z, Y and X, and finally scale.
            float[] modelM = new float[16];
            System.arraycopy(GLES.mMatrix, 0, modelM, 0, 16);
            Matrix.translateM(modelM, 0, this.model.position.x, this.model.position.y, this.model.position.z);

            float[] accum1 = new float[16];
            Matrix.multiplyMM(accum1, 0, modelM, 0, this.model.rotateM, 0);
            System.arraycopy(accum1, 0, modelM, 0, 16);
            Matrix.rotateM(modelM, 0, this.model.rotate.z, 0, 0, 1f);
            Matrix.rotateM(modelM, 0, this.model.rotate.y, 0, 1f, 0);
            Matrix.rotateM(modelM, 0, this.model.rotate.x, 1f, 0, 0);
            Matrix.scaleM(modelM, 0, this.model.scale.x, this.model.scale.y, this.model.scale.z);

            for (int i = 0; i < this.objects.size(); i++) {
                Object3DData o = this.objects.get(i);
                com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D objDrawer = this.drawerObjs.get(o);

                // Blend state switches per part: 0 turns it off, 1 on, and any other value keeps
                // the previous part's setting.
                if (o.getAlpha_blending() == 0) GLES20.glDisable(GL10.GL_BLEND);
                else if (o.getAlpha_blending() == 1) GLES20.glEnable(GL10.GL_BLEND);

                // A part without a drawer, still loading or failed, is skipped.
                if (objDrawer != null) {
                    objDrawer.draw(o, GLES.pMatrix, modelM, textures, new float[]{-5f, 5f, 5f, 1f}, 1f, 0f, 0f, 0f, 0f);

                }
            }
            // Makes normalprogram current again so the light uniform set at the start of the next
            // frame reaches it.
            GLES20.glUseProgram(normalprogram);
        }
    }

    /**
     * Flips the static pause flag; the change takes effect on the next frame.
     */
    public static void toggleRotation() {
        if (noRotation) noRotation = false;
        else noRotation = true;
    }

}
