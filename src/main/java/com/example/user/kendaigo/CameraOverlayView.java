/*
 * Draws a transparent overlay above the camera preview for the currently selected target. It
 * projects the target's top and bottom from geographic coordinates to screen pixels, then draws
 * these at that scale: the target icon, a compass, the distance text, and explosion sprite
 * animations taken from shared lists. surfaceCreated loads bitmaps and paints, then starts two
 * threads: the render loop in run, and a sensor checker. Every Interval ms, run clears the canvas,
 * calls drawBoard and asks the second view to render. The target, orientation and effect lists are
 * static fields of MapsActivity and CameraPreviewActivity, and the smoothing windows are shared
 * with the checker under the lock on dinfotopS_x.
 */
package com.example.user.kendaigo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.user.objloader.Object3D;

import java.util.ArrayList;
import java.util.Iterator;

public class CameraOverlayView extends SurfaceView  implements SurfaceHolder.Callback,Runnable{
    SurfaceHolder surfaceHolder;
    /**
     * Icon of the current target, resolved in surfaceCreated; drawBoard scales it to the projected
     * span and isPressed_ICON uses its size for hit tests.
     */
    private static Bitmap bmp = null;
    private Bitmap compassbmp = null;
    /**
     * Matrix last used to place the icon; it stays null until the icon is first drawn, and until
     * then isPressed_ICON reports no hit.
     */
    private static Matrix mtxhit = null;
    Canvas canvas;
    private Paint ipaint;
    private Thread mThread;
    /**
     * Loop flag for both the render thread and the sensor checker; surfaceCreated sets it to true
     * and surfaceDestroyed sets it to false.
     */
    private volatile Boolean mIsAttached;
    private Paint mpaint,mpaintb;
    /**
     * Height of the target from the profile (top minus bottom), used to convert the on-screen span
     * into a pixel size for the explosions.
     */
    private float realsize;

    private Context mContext;

    /**
     * Explosion size in the same units as realsize: with a 200 px span and a realsize of 2, the
     * sprite is drawn at 200 * 0.5 / 2 = 50 px.
     */
    private final float realsize_fire = 0.5f;

    /**
     * Created lazily on the first drawBoard, because its square (a tenth of the canvas width, at
     * the top left) needs the canvas size.
     */
    static CvsButton escapeBtn;
    static Rect btnDestRect;

    DisplayInfo dinfotop_p = new DisplayInfo();
    private double distTopBtm_p = 0;

    // Smoothing parameters
    private static int nSample = 15;
    /**
     * Degree of the polynomial fit; nSample is the window length and data_x holds the indices 0 to
     * nSample-1 used as fit abscissas.
     */
    private static final int PNRdeg = 3;
    private static double data_x[] = new double[nSample];

    /**
     * True from surfaceCreated until the 3D model is first shown; while it is true the 2D icon is
     * drawn, and clearing it queues a single appearance explosion and sound.
     */
    public static boolean is_drawn2D_previously;

    // Constants for filtering sensor values
    static double ALPHA1 = 0.15;
    static double ALPHA2 = 0.5;
    /**
     * When true, drawBoard projects from fixedLocation, a copy of the device location taken in
     * surfaceCreated, so the origin stays still while the view is shown.
     */
    static Boolean locationIsFixed = false;
    private Paint mmpaint;
    /**
     * Milliseconds slept between frames in run, so at most 25 frames per second plus drawing time.
     */
    public static int Interval = 40;
    private static final int FITTING = 5;
    /**
     * Sliding windows of the raw top point's x, y and rotation: drawBoard appends one value per
     * frame and, once nSample long, drops the oldest after fitting, so they hold nSample-1 values
     * between frames.
     */
    ArrayList<Double> dinfotopS_x = new ArrayList<Double>();
    ArrayList<Double> dinfotopS_y = new ArrayList<Double>();
    ArrayList<Double> dinfotopS_r = new ArrayList<Double>();

    ArrayList<Double> distTopBtmS = new ArrayList<Double>();
    ArrayList<Double> dinfotopSF_x = new ArrayList<Double>();
    ArrayList<Double> dinfotopSF_y = new ArrayList<Double>();
    ArrayList<Double> dinfotopSF_r = new ArrayList<Double>();

    /**
     * Latest projections of the target's bottom and top; getDisplayPoint can return null for
     * either one.
     */
    DisplayInfo dinfobtm = new DisplayInfo();
    DisplayInfo dinfotop = new DisplayInfo();

    private Location fixedLocation;
    linearRegLP lnrlp = new linearRegLP();

    public CameraOverlayView(Context context) {
        super(context);
        canvas = null;
        fixedLocation = null;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Translucent format and top z-order let the cleared pixels show the camera preview
        // beneath.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        mContext = context;
        // data_x is static, so each new view refills the same array with 0..14.
        for (int i = 0; i < nSample; i++) {
            data_x[i] = i;
        }
    }

    /**
     * Polls once a second while the surface is up. Exceptions are logged and the loop continues.
     */
    class checkSensorDeviation extends Thread{
        /**
         * The squared sum of the stored deviations is compared with Smallnumber; n_stored is how
         * many entries are kept after each check.
         */
        final static double Smallnumber = 1.0e-15;
        final static int n_stored=5;
        @Override
        public void run() {
            while(mIsAttached){
                try {
                    // This is for the situations the deviations of the sensor values are too small.
                    // drawBoard adds and removes the samples under the same lock
                    if( dinfotopS_x.size()>=nSample -1 ) synchronized (dinfotopS_x) {
                        // Each entry is the window's sum minus its first value times its size, the
                        // total offset from the oldest sample; for [100, 102, 101] it is 303 - 300
                        // = 3, and it is 0 while x stays fixed.
                        double sum = 0.;
                        for (double it_x : dinfotopS_x) {
                            sum += it_x;
                        }
                        MapsActivity.sensorValueDeviation.add(sum - dinfotopS_x.get(0) * dinfotopS_x.size());
                        // Once more than five entries exist, a squared sum below 1e-15 (a
                        // magnitude under about 3.2e-8) sets usingEmulator, which is never cleared
                        // here; the oldest entry is then dropped, so five remain.
                        if (MapsActivity.sensorValueDeviation.size() > n_stored) {
                            double sumvar = 0.;
                            for (double it_v : MapsActivity.sensorValueDeviation) {
                                sumvar += it_v;
                            }
                            if (sumvar * sumvar < Smallnumber) {
                                MapsActivity.usingEmulator = true;
                            }
                            MapsActivity.sensorValueDeviation.remove(0);
                        }
                    }
                }catch (Exception e){
                    // Failures are only logged, so the poll continues on the next second.
                    Log.e("CheckSensordDeviation",e.toString());
                }
                try {
                    sleep(1000);
                }catch (InterruptedException e){}
            }
        }
    }


    /**
     * Result of projecting one point: its pixel position, the horizontal distance in meters, the
     * roll-based rotation in degrees with a matching matrix, and whether the target lies behind
     * the camera.
     */
    class DisplayInfo implements Cloneable{
        Point point = null;
        float distance = -1;
        Matrix matrix = null;
        float rotationdeg = -500;
        boolean behind = false;
        @Override
        public String toString(){
            return   "rotation:"+round1(rotationdeg)+" x:" + point.x + " y:" + point.y + " d:" +(int)distance;
        }

        @Override
        public DisplayInfo clone() throws CloneNotSupportedException {
            // Object.clone copies fields, so the copy shares the same Point and Matrix objects as
            // the original.
            return (DisplayInfo)super.clone();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = getHolder();
        ipaint = new Paint();
        ipaint.setFilterBitmap(true);
        ipaint.setTextAlign(Paint.Align.LEFT);
        mpaint = new Paint();
        mpaint.setColor(Color.rgb(10, 10, 10));
        mpaint.setStrokeWidth(6);
        mpaint.setTextSize(20);
        mpaint.setTextAlign(Paint.Align.CENTER);
        mpaintb = new Paint();
        mpaintb.setColor(Color.rgb(10, 10, 250));
        mpaintb.setStrokeWidth(6);
        mpaintb.setTextSize(20);
        mpaintb.setTextAlign(Paint.Align.CENTER);
        mmpaint = new Paint();
        mmpaint.setColor(Color.rgb(10, 10, 10));
        mmpaint.setStrokeWidth(6);
        mmpaint.setTextSize(15);
        mmpaint.setTextAlign(Paint.Align.CENTER);
        // Resets the state so the 2D icon shows again until the 3D model appears on this surface.
        is_drawn2D_previously=true;

        // The fixed origin is captured only once per view, because fixedLocation stays non-null
        // afterwards.
        if(locationIsFixed && fixedLocation==null) {
            fixedLocation = new Location("dummyprovider");
            fixedLocation.setLongitude(CameraPreviewActivity.deviceLocationCPA.getLongitude());
            fixedLocation.setLatitude(CameraPreviewActivity.deviceLocationCPA.getLatitude());
            fixedLocation.setAltitude(CameraPreviewActivity.deviceLocationCPA.getAltitude());
        }

        // Icon fallback order: the profile's resource id, then the downloaded network icon keyed
        // by the profile's icon string, then the default drawable.
        bmp = BitmapFactory.decodeResource(getResources(), MapsActivity.profsList.get(MapsActivity.currentHitKey).getIcon());
        if (bmp == null) {
            Bitmap temp = MapsActivity.networkIcons.get(MapsActivity.profsList.get(MapsActivity.currentHitKey).getIconString());
            if (temp == null) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.professor);
            }else{
                bmp = temp;
            }
        }

        compassbmp = BitmapFactory.decodeResource(getResources(), R.mipmap.compas);
        realsize = MapsActivity.profsList.get(MapsActivity.currentHitKey).getTop() - MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom();
        // The flag must be set before the threads start, or their while loops would exit at once.
        mIsAttached = true;
        mThread = new Thread(this);
        mThread.start();
        // A new checker is started on each surface creation; it ends when mIsAttached turns false.
        checkSensorDeviation sensorCheck = new checkSensorDeviation();
        sensorCheck.start();
    }

    private double medianFilter(ArrayList<Double> list){
        // Returns the element at index size/2 by position, for example index 2 of 5; it does not
        // sort, and an empty list throws.
        return list.get(list.size()/2);
    }

    /**
     * Least-squares line of the values against their indices 0..n-1, evaluated at the last index:
     * for [1, 2, 4], the means are 1 and 7/3 and the slope is 3/2 = 1.5, so it returns 7/3 + 1.5 =
     * 3.83.
     */
    private double linearReg(ArrayList<Double> list){
        double sumy=0.;
        double xave=0;
        double sumidx=0;
        for (int i = 0; i < list.size(); i++) {
            sumy += list.get(i);
            sumidx += i;
        }
        double yave =  sumy/list.size();
        xave = sumidx/list.size();

        double sumx = 0.;
        double sumxy = 0.;
        for (int i = 0; i < list.size(); i++){
            sumx += (i - xave)*(i - xave);
            sumxy += (i - xave)*(list.get(i) - yave);
        }
        double weight = sumxy/sumx;
        return yave + weight*(list.size() - 1 - xave);
    }

    private double[] list2arraydouble(ArrayList<Double> list){
        // Unboxes the window into the primitive array that PolynomialRegression takes.
        double[] returnvalue = new double[list.size()];
        for(int i=0;i<returnvalue.length;i++){
            returnvalue[i]=list.get(i);
        }
        return returnvalue;
    }

    private double lowpass(double meas, double lastval, double alpha){
        // Moves the last value a fraction alpha toward the measurement: last 10, measurement 20
        // and alpha 0.15 give 11.5.
        return lastval + alpha*(meas-lastval);
    }

    public void drawBoard(Canvas canvas) throws CloneNotSupportedException {

        // drawBoard runs once per frame on the render thread, drawing the button, icon, compass,
        // distance and every active effect in that order.
        if (btnDestRect == null || escapeBtn == null) {
            btnDestRect = new Rect(0, 0, canvas.getWidth() / 10, canvas.getWidth() / 10);
            escapeBtn = new CvsButton(getResources(), R.drawable.escape_def, R.drawable.escape_press, R.drawable.escape_disable, btnDestRect);
        }
        // Drawn first, so everything drawn after it paints over the button.
        escapeBtn.draw(canvas);

        Matrix matrix = new Matrix();

        Location targetLocation = new Location("dummyprovider");
        targetLocation.setLatitude( MapsActivity.profsList.get(MapsActivity.currentHitKey).getLatitude().floatValue());
        targetLocation.setLongitude(MapsActivity.profsList.get(MapsActivity.currentHitKey).getLongitude().floatValue());
        if (locationIsFixed) {
            // Both points start from the origin altitude less USERHEIGHT, plus the profile's
            // bottom or top height; projecting both gives the target's vertical span on screen.
            targetLocation.setAltitude(fixedLocation.getAltitude() - CameraPreviewActivity.USERHEIGHT + MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom().floatValue());
            dinfobtm = getDisplayPoint(fixedLocation, targetLocation, CameraPreviewActivity.mCameraOrientation, canvas);
            targetLocation.setAltitude(fixedLocation.getAltitude() - CameraPreviewActivity.USERHEIGHT + MapsActivity.profsList.get(MapsActivity.currentHitKey).getTop().floatValue());
            dinfotop = getDisplayPoint(fixedLocation, targetLocation, CameraPreviewActivity.mCameraOrientation, canvas);
        } else {
            targetLocation.setAltitude(CameraPreviewActivity.deviceLocationCPA.getAltitude() - CameraPreviewActivity.USERHEIGHT + MapsActivity.profsList.get(MapsActivity.currentHitKey).getBottom().floatValue());
            dinfobtm = getDisplayPoint(CameraPreviewActivity.deviceLocationCPA, targetLocation, CameraPreviewActivity.mCameraOrientation, canvas);
            targetLocation.setAltitude(CameraPreviewActivity.deviceLocationCPA.getAltitude() - CameraPreviewActivity.USERHEIGHT + MapsActivity.profsList.get(MapsActivity.currentHitKey).getTop().floatValue());
            dinfotop = getDisplayPoint(CameraPreviewActivity.deviceLocationCPA, targetLocation, CameraPreviewActivity.mCameraOrientation, canvas);
        }

        double distTopBtm=0;

        // getDisplayPoint returns null when the rotated forward component is zero, so the icon
        // block is skipped for that frame.
        if( dinfotop!=null && dinfobtm!=null){
            // Span in pixels between the raw projections, for example a top at (300,100) and a
            // bottom at (300,400) give 300; it is computed before the top point is smoothed.
            distTopBtm = Math.sqrt(
                    Math.pow(dinfobtm.point.x-dinfotop.point.x,2) +
                            Math.pow(dinfobtm.point.y-dinfotop.point.y,2)
            );

            // Noise reduction for the sensor input for the drawing 3D model.

            if(Splash.gyro_available == false) synchronized (dinfotopS_x) {
                // The raw top is smoothed only when no gyroscope is available; the lock is shared
                // with the sensor checker.
                dinfotopS_x.add((double) dinfotop.point.x);
                dinfotopS_y.add((double) dinfotop.point.y);
                dinfotopS_r.add((double) dinfotop.rotationdeg);

                // With 15 samples, x, y and rotation become the mean of the cubic prediction and
                // the linear prediction at index 14; x and y use integer division, so 310 and 305
                // give 307.
                if( dinfotopS_x.size()>=nSample ) {

                    PolynomialRegression pnr = new PolynomialRegression(data_x, list2arraydouble(dinfotopS_x), PNRdeg);
                    int dx = (int) pnr.predict(nSample - 1);
                    pnr = new PolynomialRegression(data_x, list2arraydouble(dinfotopS_y), PNRdeg);
                    int dy = (int) pnr.predict(nSample - 1);
                    pnr = new PolynomialRegression(data_x, list2arraydouble(dinfotopS_r), PNRdeg);
                    float rot = (float) pnr.predict(nSample - 1);

                    int lin_dx = (int) linearReg(dinfotopS_x);
                    int lin_dy = (int) linearReg(dinfotopS_y);
                    float lin_rot = (float) linearReg(dinfotopS_r);

                    dinfotop.point.x = (dx + lin_dx)/2;
                    dinfotop.point.y = (dy + lin_dy)/2;
                    dinfotop.rotationdeg = (rot + lin_rot)/ 2.f;

                    dinfotopS_x.remove(0);
                    dinfotopS_y.remove(0);
                    dinfotopS_r.remove(0);
                }

            }

            // When the profile has no 3D model string, neither the icon nor the appearance effect
            // is drawn.
            if(MapsActivity.profsList.get(MapsActivity.currentHitKey).get3DString()==null){

            }else{
                if(is_drawn2D_previously) {
                    // The icon is scaled so its height equals the span (100 px tall with a 300 px
                    // span gives a scale of 3), rotated about its top center, then moved so that
                    // center sits on the top point.
                    matrix.postScale((float) distTopBtm / bmp.getHeight(), (float) distTopBtm / bmp.getHeight(),
                            bmp.getWidth() / 2f, 0f);
                    matrix.postRotate(dinfotop.rotationdeg, bmp.getWidth() / 2f, 0f);
                    matrix.postTranslate(dinfotop.point.x - bmp.getWidth() / 2f,
                            dinfotop.point.y);
                    // Stored even when the target is behind, so the hit test uses this frame's
                    // placement.
                    mtxhit = matrix;
                    if (!dinfotop.behind) {
                        canvas.drawBitmap(bmp, matrix, ipaint);
                    }
                }

                // On the first frame after the 3D model is loaded and drawn, the icon stops and
                // one effect is queued at mid-height: position, frame 0, size factor 5, anchor
                // unset.
                if(Object3D.is_loaded && GLRenderer.is_model_drawn && is_drawn2D_previously){
                    is_drawn2D_previously=false;
                    CameraPreviewActivity.explosionPointsSize.add(
                            new float[]{dinfotop.point.x,
                                    dinfotop.point.y + (float)distTopBtm/2f,
                                    0,5f,0f,0f});
                    CameraPreviewActivity.mSoundEffectPool.play(CameraPreviewActivity.mSoundID3Dappears, 1, 1, 1, 0, 1);
                }
            }
            // Keeps a shallow copy of this frame's top point and span.
            dinfotop_p = dinfotop.clone();
            distTopBtm_p = distTopBtm;
        }




        // rotate compas
        matrix = new Matrix();
        // The compass is scaled to an eighth of the canvas width and turned by minus the azimuth
        // about its center; on a 1080 px canvas it is 135 px wide, pivots at 67.5 and sits at
        // (931.5, 13.5).
        matrix.postScale(canvas.getWidth() / 8f / compassbmp.getWidth(), canvas.getWidth() / 8f / compassbmp.getWidth(), 0f, 0f);
        float rotcompas = (float) Math.toDegrees(CameraPreviewActivity.mCameraOrientation.Azimuth) * -1;
        matrix.postRotate(rotcompas, canvas.getWidth() / 16f, canvas.getWidth() / 16f);
        matrix.postTranslate(canvas.getWidth() - canvas.getWidth() / 8f * 1.1f, canvas.getWidth() / 8f * 0.1f);
        canvas.drawBitmap(compassbmp, matrix, ipaint);

        // write distance
        if (!dinfotop.behind) {
            // The text sits below the compass, at (999, 162) on a 1080 px canvas; it uses the blue
            // paint when both thresholds are non-zero, otherwise the near-black one.
            if(GLRenderer.thresAZ != 0d && GLRenderer.thresPI != 0d)
                //オブジェクトから一定の方向にあると、テキストの色を変える
                canvas.drawText(
                        round1(dinfotop.distance) + " m",
                        canvas.getWidth() - canvas.getWidth() / 8f * 0.6f, (canvas.getWidth() / 8f) * 1.2f, mpaintb);
            else
                canvas.drawText(
                        round1(dinfotop.distance) + " m",
                        canvas.getWidth() - canvas.getWidth() / 8f * 0.6f, (canvas.getWidth() / 8f) * 1.2f, mpaint);
        }

        // Each entry holds a position, a frame index and an anchor top point; a zero anchor is
        // captured from the current top, and afterwards the offset from it makes the sprite follow
        // the target.
        synchronized(CameraPreviewActivity.explosionPoints) {
            //draw explosion
            float size_animation;
            // For example, a 300 px span with a realsize of 2 gives 300 * 0.5 / 2 = 75 px.
            size_animation = (float) distTopBtm * realsize_fire / realsize;
            for (Iterator<int[]> iterator = CameraPreviewActivity.explosionPoints.iterator(); iterator.hasNext(); ) {
                int[] shownpt = iterator.next();
                Matrix matrix1 = new Matrix();
                int[] coordinate_offset = {0, 0};
                if (shownpt[3] == 0 && shownpt[4] == 0) {
                    shownpt[3] = dinfotop.point.x;
                    shownpt[4] = dinfotop.point.y;
                } else {
                    coordinate_offset[0] = dinfotop.point.x - shownpt[3]; // reset the 2D image on 3D model
                    coordinate_offset[1] = dinfotop.point.y - shownpt[4]; // reset the 2D image on 3D model
                }

                if (!dinfotop.behind) {
                    // The frame advances only when drawn, so the animation pauses while the target
                    // is behind, while the removal check still runs every frame.
                    Bitmap drawbmpl = MapsActivity.explosion.frame(shownpt[2]++);
                    matrix1.postScale(size_animation / drawbmpl.getWidth(), size_animation / drawbmpl.getWidth(), 0f, 0f);
                    matrix1.postTranslate(shownpt[0] + coordinate_offset[0] - size_animation / 2f, shownpt[1] + coordinate_offset[1] - size_animation / 2f);
                    canvas.drawBitmap(drawbmpl, matrix1, ipaint);
                }
                // for fit the time to animation play.
                if (shownpt[2] >= MapsActivity.explosion.nframes())
                    iterator.remove();
            }
        }

        synchronized(CameraPreviewActivity.explosionPointsSize) {
            float size_animation;
            for (Iterator<float[]> it = CameraPreviewActivity.explosionPointsSize.iterator();it.hasNext();) {
                float[] shownpt = it.next();
                // Entries are float arrays [x, y, frame, size factor, anchorX, anchorY]; factor 5
                // with a 300 px span and a realsize of 2 gives 750 px.
                size_animation = shownpt[3] * (float) distTopBtm / realsize;
                Matrix matrix2 = new Matrix();
                int[] coordinate_offset = {0, 0};
                if (shownpt[4] == 0f && shownpt[5] == 0f) {
                    shownpt[4] = dinfotop.point.x;
                    shownpt[5] = dinfotop.point.y;
                } else {
                    coordinate_offset[0] = dinfotop.point.x - (int) shownpt[4];
                    coordinate_offset[1] = dinfotop.point.y - (int) shownpt[5];
                }

                Bitmap drawbmpl = MapsActivity.explosion.frame((int) shownpt[2]);
                // Unlike the int list, the frame advances even while the target is behind, so
                // these entries still expire on time.
                shownpt[2] = shownpt[2] + 1;
                if (!dinfotop.behind) {
                    matrix2.postScale(size_animation / drawbmpl.getWidth(), size_animation / drawbmpl.getWidth(), 0f, 0f);
                    matrix2.postTranslate(shownpt[0] + coordinate_offset[0] - size_animation / 2f, shownpt[1] + coordinate_offset[1] - size_animation / 2f);
                    canvas.drawBitmap(drawbmpl, matrix2, ipaint);
                }
                if (shownpt[2] >= MapsActivity.explosion.nframes())
                    it.remove();
            }
        }

        synchronized(CameraPreviewActivity.explosionPoints3D2) {
            // These effects are positioned by their own dispcoord, sized at half a meter times
            // pixel_per_meter, and drawn regardless of behind.
            for (Iterator<exppt3d> iterator = CameraPreviewActivity.explosionPoints3D2.iterator(); iterator.hasNext();) {
                exppt3d current_frame = iterator.next();
                int[] pxl_coord = current_frame.dispcoord();
                float size_animation = (float) (0.5 * current_frame.pixel_per_meter());
                Matrix offset = new Matrix();
                Bitmap drawbmpl = MapsActivity.explosion.frame(current_frame.ianimation);
                current_frame.ianimation += 1;
                offset.postScale(size_animation / drawbmpl.getWidth(), size_animation / drawbmpl.getWidth(), 0f, 0f);
                offset.postTranslate(pxl_coord[0] - size_animation / 2f, pxl_coord[1] - size_animation / 2f);
                canvas.drawBitmap(drawbmpl, offset, ipaint);
                if (current_frame.ianimation >= MapsActivity.explosion.nframes())
                    iterator.remove();
            }
        }

        synchronized(CameraPreviewActivity.explosionPoints3D2Large) {
            for (Iterator<exppt3d> iterator = CameraPreviewActivity.explosionPoints3D2Large.iterator(); iterator.hasNext(); ) {
                exppt3d current_frame = iterator.next();
                int[] pxl_coord = current_frame.dispcoord();
                // Same as the list above but three times larger.
                float size_animation = (float) (0.5 * current_frame.pixel_per_meter() * 3);
                Matrix offset = new Matrix();
                Bitmap drawbmpl = MapsActivity.explosion.frame(current_frame.ianimation);
                current_frame.ianimation += 1;
                offset.postScale(size_animation / drawbmpl.getWidth(), size_animation / drawbmpl.getWidth(), 0f, 0f);
                offset.postTranslate(pxl_coord[0] - size_animation / 2f, pxl_coord[1] - size_animation / 2f);
                canvas.drawBitmap(drawbmpl, offset, ipaint);
                if (current_frame.ianimation >= MapsActivity.explosion.nframes())
                    iterator.remove();
            }
        }


        synchronized(CameraPreviewActivity.explosionPoints3D2withoutEffect) {
            for (Iterator<exppt3d> iterator = CameraPreviewActivity.explosionPoints3D2withoutEffect.iterator(); iterator.hasNext();) {
                exppt3d current_frame = iterator.next();
                int[] pxl_coord = current_frame.dispcoord();
                float size_animation = (float) (0.5 * current_frame.pixel_per_meter());
                Matrix offset = new Matrix();
                // Uses the separate animation without effect, whose frame count decides removal.
                Bitmap drawbmpl = MapsActivity.explosionWithoutEffect.frame(current_frame.ianimation);
                current_frame.ianimation += 1;
                offset.postScale(size_animation / drawbmpl.getWidth(), size_animation / drawbmpl.getWidth(), 0f, 0f);
                offset.postTranslate(pxl_coord[0] - size_animation / 2f, pxl_coord[1] - size_animation / 2f);
                canvas.drawBitmap(drawbmpl, offset, ipaint);
                if (current_frame.ianimation >= MapsActivity.explosionWithoutEffect.nframes())
                    iterator.remove();
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag ends both loops; waiting for the render thread keeps it from locking
        // the canvas after the surface is gone, while the checker exits after its current sleep.
        mIsAttached = false;
        while(mThread.isAlive()){};
    }

    @Override
    public void run() {
        while(mIsAttached){
            // lockCanvas can return null when the surface is not ready; drawing is then skipped,
            // but the 3D view is still asked to render.
            canvas = getHolder().lockCanvas();
            if( canvas != null) {
                // The buffer keeps the previous frame, so it is cleared to full transparency
                // before each draw.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                try{
                    // Any drawing failure is printed and the canvas is still posted, so the loop
                    // keeps running.
                    drawBoard(canvas);
                }catch (Exception e){
                    e.printStackTrace();
                }
                getHolder().unlockCanvasAndPost(canvas);
            }
            if(CameraPreviewActivity.mCameraOverlayView2 != null) {
                CameraPreviewActivity.mCameraOverlayView2.requestRender();
            }

            try{
                Thread.sleep(Interval);
            }catch(InterruptedException e){}
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public boolean isPressed_ESC(int x, int y, MotionEvent event){
        // DOWN inside the visible, enabled button marks it pressed and returns false; only UP
        // inside it returns true.
        if (escapeBtn != null && escapeBtn.rect.contains(x, y) && escapeBtn.visible && escapeBtn.enabled) {
            Boolean pressed = false;
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    escapeBtn.pressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    escapeBtn.pressed = false;
                    pressed =true;
                    break;
            }
            if (pressed) {
                return true;
            }
        }
        return false;
    }

    public boolean isPressed_ICON(int x, int y, MotionEvent event) {
        if(mtxhit==null) return false;

        // The bitmap's own rectangle is mapped through the last draw matrix into a rotated quad,
        // turned into a Region clipped to the quad's bounds, and tested for the touch point.
        Path p = new Path();
        p.moveTo(0.0f, 0.0f);
        p.lineTo(bmp.getWidth(), 0.0f);
        p.lineTo(bmp.getWidth() , bmp.getHeight() );
        p.lineTo(0.0f, bmp.getHeight());
        p.close();

        p.transform(mtxhit);

        RectF bounds0 = new RectF();
        p.computeBounds(bounds0, true);

        Region region0 = new Region();
        region0.setPath(p, new Region(
                (int) bounds0.left,
                (int) bounds0.top,
                (int) bounds0.right,
                (int) bounds0.bottom));

        if (region0.contains(x, y) ){
            return true;
        }else{
            return false;
        }
    }

    // Methods for calculating the desired values
    private double round1(double d) {
        // Keeps one decimal: 12.34 becomes 123.4, rounds to 123, and ends as 12.3.
        return (double)Math.round(d * 10) / 10;
    }

    private DisplayInfo getDisplayPoint(Location origin, Location target, CameraOrientation  cameraOrientation, Canvas canvas){
        DisplayInfo dinfo = new DisplayInfo();
        Point pos = new Point();
        //length of horizontal line which on worldcoordinate
        double d = origin.distanceTo(target);
        //altitude difference between origin and target
        double h = target.getAltitude() - origin.getAltitude();

        // Bearing relative to the camera heading in radians; when its cosine is negative the
        // target is marked behind but still projected.
        double angle = Math.toRadians(origin.bearingTo(target)) - cameraOrientation.Azimuth;

        if ( Math.cos(angle) <0 ) {dinfo.behind = true;}

        //rotation by z
        double x = CameraPreviewActivity.EPSILON * Math.tan(angle);
        double y = CameraPreviewActivity.EPSILON;
        double z = CameraPreviewActivity.EPSILON * h / (d * Math.cos(angle));

        //rotation by x
        double yy = y * Math.cos(-cameraOrientation.Pitch) + z * Math.sin(-cameraOrientation.Pitch);
        double zz = -y * Math.sin(-cameraOrientation.Pitch) + z * Math.cos(-cameraOrientation.Pitch);
        // Stops the re-projection below from dividing by zero.
        if ( yy == 0) return null;
        // After the pitch rotation, the vertical part is rescaled to the plane at EPSILON ahead.
        zz = CameraPreviewActivity.EPSILON / yy * zz;

        //rotation by y
        double xxx = x * Math.cos(-cameraOrientation.Roll) + zz * Math.sin(-cameraOrientation.Roll);
        double yyy = -x * Math.sin(-cameraOrientation.Roll) + zz * Math.cos(-cameraOrientation.Roll);

        // Plane units are converted to pixels by DENSITY around the canvas center; y is negated
        // because screen y grows downward, so in the example above the point is 0.1 * EPSILON *
        // DENSITY above center.
        pos.x = (int) (xxx * CameraPreviewActivity.DENSITY + canvas.getWidth() / 2);
        pos.y = (int) (-yyy * CameraPreviewActivity.DENSITY + canvas.getHeight() / 2);
        dinfo.point = pos;
        // Screen rotation is minus the roll, so the icon stays upright as the device tilts.
        dinfo.rotationdeg =(float)Math.toDegrees(cameraOrientation.Roll) * -1f;
        Matrix mtx = new Matrix();
        mtx.setRotate(dinfo.rotationdeg);
        dinfo.matrix = mtx;
        dinfo.distance = (float)d;
        return dinfo;
    }
}
