/*
 * Checks the queue of asynchronous GL requests in MultiContextGLSurfaceView. Two GLRunnables are
 * posted from the test thread. Each one records its name, whether it ran on that thread and the
 * EGLContext it was given, then counts down a shared latch that the test waits on.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MultiContextGLSurfaceViewTest {
    @Test
    public void runsRequestsInOrderOnAWorkerWithASharedContext() throws Exception {
        final MultiContextGLSurfaceView view = new MultiContextGLSurfaceView(RuntimeEnvironment.getApplication());
        final Thread requester = Thread.currentThread();
        final List<String> ran = new ArrayList<>();
        final List<EGLContext> contexts = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(2);
        for (final String name : new String[]{"first", "second"}) {
            view.requestAsyncGLEvent(new MultiContextGLSurfaceView.GLRunnable() {
                @Override
                public void run(EGLContext context, GL10 gl) {
                    // The suffix appears only if a runnable runs on the requesting thread. An
                    // exact "[first, second]" therefore proves that both ran elsewhere and in the
                    // order they were posted.
                    ran.add(name + (Thread.currentThread() == requester ? " on the requesting thread" : ""));
                    contexts.add(context);
                    done.countDown();
                }
            });
        }
        // The result of await is ignored. If both runs have not finished after 5 s, the lists are
        // short and the assertions fail. A completed latch also makes the lists' contents visible
        // to this thread.
        done.await(5, TimeUnit.SECONDS);
        assertEquals("[first, second]", ran.toString());
        // Both requests got one and the same context. It is a different object from
        // EGLContext.VIEW but refers to it through its shared field.
        assertSame(contexts.get(0), contexts.get(1));
        assertNotSame(EGLContext.VIEW, contexts.get(0));
        assertSame(EGLContext.VIEW, ((EGLContext.Shared) contexts.get(0)).shared);
    }
}
