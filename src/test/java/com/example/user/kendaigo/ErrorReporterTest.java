/*
 * Tests the crash handler that MapsActivity installs. A recording handler is set first, so when
 * the default handler gets a crash, the test sees it passed on once. The next MapsActivity start
 * offers the saved report in a dialog, and its positive button starts a mail intent holding the
 * exception. The start after that shows no new dialog. setUp and tearDown restore the default
 * handler, since it is shared by the whole JVM across tests.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        GameHost.prepare();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void savesACrashAndOffersItByMailOnTheNextStartOnce() {
        final List<Throwable> passedOn = new ArrayList<>();
        // Set before MapsActivity starts, so this is the handler MapsActivity's handler passes the
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        Robolectric.buildActivity(MapsActivity.class).setup();
        // what the runtime does when MapsActivity's thread throws
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash in the game"));
        assertEquals(1, passedOn.size());

        final MapsActivity next = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent mail = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: crash in the game"));

        // the report was deleted: no offer on the start after
        Robolectric.buildActivity(MapsActivity.class).setup();
        // The latest dialog is still the earlier one, so this start showed none.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
