/*
 * Cuts the explosion.png asset, a 5 by 5 grid of 100-pixel frames, into 25 bitmaps scaled to 64
 * pixels and builds a one-shot animation from them. Frames can be read one by one through frame,
 * or played on an ImageView with start. If the asset cannot be read, the constructor returns early
 * and leaves both the frames and the animation null.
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

public class Explosion {

    /**
     * 100 × 0.64 truncates to 64, the size that width and height report.
     */
    private static float SCALE_FACTOR = 0.64f;

    private static final int FRAME_W = 100;
    private static final int FRAME_H = 100;

    private static final int COUNT_X = 5;
    private static final int COUNT_Y = 5;

    private static final int FRAME_DURATION = 40;
    private static final int NB_FRAMES = COUNT_X * COUNT_Y;

    private AnimationDrawable animation;

    private Bitmap bmps[];

    public Explosion(Context context){
        Bitmap bmp = getBitmapFromAssets(context, "explosion.png");
        if (bmp == null){ return; }
        bmps = new Bitmap[NB_FRAMES];
        int index = 0;
        // Frames are read row by row: index 7 is column 2 of row 1, cut at x 200, y 100.
        for (int j = 0; j < COUNT_Y; ++j){
            for (int i = 0; i < COUNT_X; ++i){
                bmps[index] = Bitmap.createBitmap(bmp,
                        FRAME_W*i, FRAME_H*j, FRAME_W, FRAME_H);
                bmps[index] = Bitmap.createScaledBitmap(bmps[index],
                        (int)(FRAME_W*SCALE_FACTOR), (int)(FRAME_H*SCALE_FACTOR),
                        true);
                ++index;
                if (index >= NB_FRAMES) break;
            }
        }

        animation = new AnimationDrawable();
        // One-shot plays the 25 frames once at 40 ms each, about one second, and stays on the last
        // frame.
        animation.setOneShot(true);
        for (int i=0; i<NB_FRAMES; ++i){
            animation.addFrame(new BitmapDrawable(context.getResources(),
                    bmps[i]), FRAME_DURATION);
        }
    }

    public Bitmap frame(int i){
        return bmps[i];
    }

    public int nframes(){
        return NB_FRAMES;
    }

    public int width(){
        return (int)(FRAME_W * SCALE_FACTOR);
    }
    public int height(){
        return (int)(FRAME_H * SCALE_FACTOR);
    }

    public void start(ImageView imageView){
        // Posting runs the swap and start on the view's UI thread, so start can be called from any
        // thread.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(animation);
                animation.start();
            }
        });
    }

    private Bitmap getBitmapFromAssets(Context context,
                                      String fileName){
        AssetManager am = context.getAssets();
        InputStream is = null;
        Bitmap bmp = null;
        try{
            is = am.open(fileName);
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Null when the asset cannot be opened or decoded.
        return bmp;

    }
}
