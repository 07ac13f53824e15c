/*
 * Cuts an explosion sprite sheet from the app assets into a 4x4 grid of 128x128 frames and shrinks
 * each frame to half size. It then chains the frames into a one-shot animation of 30 ms per frame,
 * 480 ms in all. The constructor does all the loading, and start plays the animation in an
 * ImageView. If the asset does not decode, bmps and animation stay null, so frame and start depend
 * on a successful load.
 */
package com.example.user.kendaigo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ExplosionWithoutEffect {

    private final static int COUNT_Y = 4;
    private final static int COUNT_X = 4;
    private final static int FRAME_W = 128;
    private final static int FRAME_H = 128;
    private final static int FRAME_DURATION = 30;
    private final static int NB_FRAMES = COUNT_X * COUNT_Y;

    private static float SCALE_FACTOR = 0.5f;

    private Bitmap bmps[];

    public ExplosionWithoutEffect(Context context) {
        Bitmap originalBmp = getBitmapFromAssets(context, "Effect95.png");

        if(originalBmp != null) {
            int numFrames = 0;

            bmps = new Bitmap[NB_FRAMES];
            for (int y = 0; y < COUNT_Y; y++) {
                for (int x = 0; x < COUNT_X; x++) {
                    // The frame index runs row by row as y*4+x; for example x=2, y=1 gives index
                    // 6, cut from pixel (256,128).
                    bmps[numFrames] = Bitmap.createBitmap(originalBmp, x*FRAME_W, y*FRAME_H, FRAME_W, FRAME_H);
                    // This replaces the full-size crop with a filtered 64x64 copy, since 0.5*128 =
                    // 64.
                    bmps[numFrames] = Bitmap.createScaledBitmap(bmps[numFrames],
                            (int)(SCALE_FACTOR * FRAME_W),(int)(SCALE_FACTOR * FRAME_H),true);
                    numFrames++;
                    // This only leaves the inner loop; with a 4x4 grid it is reached only on the
                    // last cell.
                    if (numFrames >= NB_FRAMES) break;
                }
            }

            animation = new AnimationDrawable();
            // With one-shot set, the animation stops on its last frame instead of looping.
            animation.setOneShot(true);

            for(int frame=0; frame<NB_FRAMES; frame++)
                animation.addFrame(new BitmapDrawable(context.getResources(), bmps[frame]), FRAME_DURATION);
        }
    }


    /**
     * This is assigned only in the constructor, and only when the sheet decoded.
     */
    private AnimationDrawable animation;

    // Get a frame bitmap from the Effect95.png sprite sheet
    public Bitmap frame(int frame) {
        return bmps[frame];
    }

    // Return the explosion frame width in pixels
    public int width() {
        return (int)(SCALE_FACTOR * FRAME_W);
    }
    // Return the explosion frame height in pixels
    public int height() {
        return (int)(SCALE_FACTOR * FRAME_H);
    }
    // Return the total number of frames in the animation
    public int nframes() {
        return NB_FRAMES;
    }

    // Starts the animation
    public void start(ImageView iv) {
        // Posting defers the drawable swap and start to the view's UI thread.
        iv.post(new Runnable() {
            @Override
            public void run() {
                iv.setImageDrawable(animation);
                animation.start();
            }
        });
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the stream is closed in every case,
     * and close errors are ignored.
     */
    private Bitmap getBitmapFromAssets(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;

        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        } finally {
            if(istr != null){
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }
}
