/*
 * Shows the live preview of the camera held in CameraPreviewActivity.mCamera, driven by the
 * surface callbacks: creation attaches the preview, a change restarts it, and destruction stops
 * it. This class never opens or releases the camera itself.
 */
package com.example.user.kendaigo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

public class CameraPreviewView extends SurfaceView implements
        SurfaceHolder.Callback {

    SurfaceHolder surfaceHolder;
    private Context cpvContext;

    public CameraPreviewView(Context context) {
        super(context);
        cpvContext = context;
        // SurfaceHolderを取得
        surfaceHolder = getHolder();
        // コールバックを登録
        surfaceHolder.addCallback(this);
        // プッシュバッファ型のサーフェスに設定
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // プレビュー表示先を設定
        try {
            // Rotates the preview 90 degrees for portrait display; if mCamera is null or either
            // call fails, the no-camera toast is shown.
            CameraPreviewActivity.mCamera.setDisplayOrientation(90);
            CameraPreviewActivity.mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Toast.makeText(cpvContext, R.string.no_camera, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // SurfaceHolderを取得
        surfaceHolder = getHolder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            // Stopping before starting restarts the preview after a size or format change; any
            // error is only logged.
            CameraPreviewActivity.mCamera.stopPreview();
            CameraPreviewActivity.mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // プレビューを止める
        try {
            // The null check lets the surface go away safely after the camera has been cleared.
            if (CameraPreviewActivity.mCamera != null) {
                // プレビュー停止
                CameraPreviewActivity.mCamera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed by this view.
        return false;
    }
}
