/*
 * OpenGL surface that draws over a camera preview; the translucent format lets unrendered pixels
 * show the layer beneath.
 */
package com.example.user.kendaigo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

//カメラ用SurfaceViewクラス
public class CameraOverlayView2 extends GLSurfaceView implements SurfaceHolder.Callback {

    public CameraOverlayView2(Context context) {
        super(context);
        // SurfaceViewの背景を透過
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps this surface above the preview surface.
        setZOrderMediaOverlay(true);
    }
}
