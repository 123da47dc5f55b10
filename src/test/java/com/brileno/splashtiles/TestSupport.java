/*
 * Static helpers that work on Robolectric's main looper and global application, so their effects,
 * such as a signed licence, carry into whatever the calling test builds next. idleUntil bridges
 * the simulated main looper and real background threads by alternating looper idles with short
 * sleeps.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: accepting the licence as a user does, and waiting for background work. */
final class TestSupport {
    private TestSupport() {
    }

    /** Opens the licence screen and clicks Sign, as a user does. */
    static EulaActivity acceptLicence() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(R.id.sign).performClick();
        return eula;
    }

    /** The web view that a SplashWebController placed in this frame. */
    static WebView webIn(View frame) {
        // Expects a ViewGroup whose first child is the WebView. Any other layout throws
        // ClassCastException, and an empty frame yields null.
        return (WebView) ((ViewGroup) frame).getChildAt(0);
    }

    /** Drops the app's singletons, which keep the Context of the test that made them. */
    static void freshSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {MacroRunner.class, ScheduleRunner.class, IrUsbClient.class}) {
            // Each listed class must declare a static field named instance, otherwise
            // NoSuchFieldException ends the test. For a static field the target passed to set is
            // ignored.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on their own threads). */
    static void idleUntil(BooleanSupplier condition) {
        // Allows 15 seconds of wall time. Each pass idles the looper, checks the condition, then
        // sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One final check after the deadline turns a timeout into a failed assertion with a
        // message rather than a silent return.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
