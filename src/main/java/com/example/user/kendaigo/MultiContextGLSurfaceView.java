package com.example.user.kendaigo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose GL work can be run off the render thread: requestAsyncGLEvent queues a
 * runnable for a worker thread that has its own EGL context, sharing objects (textures, buffers,
 * programs) with the context current on the requesting thread, i.e. the view's.
 */
public class MultiContextGLSurfaceView extends GLSurfaceView {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private Worker worker;

    public interface GLRunnable {
        void run(EGLContext context, GL10 gl);
    }

    public MultiContextGLSurfaceView(Context context) {
        super(context);
    }

    public MultiContextGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Queues the runnable; it runs after those requested before it. Call with the view's context current. */
    public synchronized void requestAsyncGLEvent(GLRunnable runnable) {
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLContext shared = egl.eglGetCurrentContext();
        // the view gets a new context after a pause: its objects need a worker sharing with it
        if (worker == null || !worker.shared.equals(shared)) {
            if (worker != null) worker.quit();
            worker = new Worker(egl, egl.eglGetCurrentDisplay(), shared);
            worker.start();
        }
        worker.queue.add(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            if (worker != null) worker.quit();
            worker = null;
        }
        super.onDetachedFromWindow();
    }

    private static class Worker extends Thread {
        private static final GLRunnable QUIT = new GLRunnable() {
            @Override
            public void run(EGLContext context, GL10 gl) {
            }
        };
        final LinkedBlockingQueue<GLRunnable> queue = new LinkedBlockingQueue<>();
        final EGL10 egl;
        final EGLDisplay display;
        final EGLContext shared;

        Worker(EGL10 egl, EGLDisplay display, EGLContext shared) {
            this.egl = egl;
            this.display = display;
            this.shared = shared;
        }

        /** Ends the worker once the runnables queued so far have run. */
        void quit() {
            queue.add(QUIT);
        }

        @Override
        public void run() {
            final EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, new int[]{EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}, configs, 1, new int[1]);
            final EGLContext context = egl.eglCreateContext(display, configs[0], shared,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            final EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
            egl.eglMakeCurrent(display, surface, surface, context);
            final GL10 gl = (GL10) context.getGL();
            try {
                for (GLRunnable r = queue.take(); r != QUIT; r = queue.take()) r.run(context, gl);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
        }
    }
}
