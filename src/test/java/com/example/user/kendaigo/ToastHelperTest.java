/*
 * Checks that ToastHelper keeps a toast up longer than one Android toast lasts by showing it
 * again, and that cancel stops the repeats. Time passes by idling the main looper for whole
 * seconds.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void keepsTheToastUpForItsTime() {
        // 10000L asks for 10 s. After 9 s, at least four toasts have been shown.
        ToastHelper.makeText(RuntimeEnvironment.getApplication(), "hello", 10000L).show();
        idleFor(9);
        // a Toast alone lasts 3.5 s at most: it is shown again until the time is up
        assertTrue(ShadowToast.shownToastCount() > 3);
        idleFor(2);
        // By 11 s the time is up, so 10 s more of idling must add no further toast.
        final int shown = ShadowToast.shownToastCount();
        idleFor(10);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelStopsIt() {
        final ToastHelper toast = ToastHelper.makeText(RuntimeEnvironment.getApplication(), R.string.already_dead, 10000L);
        toast.show();
        idleFor(1);
        // The toast is cancelled after 1 s. The count must then stay the same for 5 s, and the
        // last shown toast must be marked cancelled.
        toast.cancel();
        final int shown = ShadowToast.shownToastCount();
        idleFor(5);
        assertEquals(shown, ShadowToast.shownToastCount());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
