package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the device's EGL, which the host lacks (android-all's EGLContext loads the
 * native EGLImpl; Robolectric never instruments javax.*, so no shadow can replace it): it comes
 * before android-all on the test class path. getEGL() returns an EGL10 whose calls succeed; each
 * thread's current context is VIEW (the view's, as on a GL thread) until it makes another current.
 */
public abstract class EGLContext {
    /** A context of this stand-in and the one it shares objects with. */
    public static class Shared extends EGLContext {
        public final EGLContext shared;

        Shared(EGLContext shared) {
            this.shared = shared;
        }

        @Override
        public GL getGL() {
            return null;
        }
    }

    public static final EGLContext VIEW = new Shared(null);
    private static final ThreadLocal<EGLContext> current = ThreadLocal.withInitial(() -> VIEW);
    private static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    switch (method.getName()) {
                        case "eglGetCurrentContext":
                            return current.get();
                        case "eglCreateContext":
                            return new Shared((EGLContext) args[2]);
                        case "eglMakeCurrent":
                            current.set((EGLContext) args[3]);
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? true : null;
                    }
                }
            });

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();
}
