/*
 * Drives the app from its launcher entry to the screen the user ends on, inside Robolectric, and
 * prints that screen as text. start() brings up BackendServer and builds MobileActivity from a
 * MAIN/LAUNCHER intent. It then keeps taking the next activity the current screen started and
 * builds that one, so the loop ends at the first screen that starts nothing further. print walks
 * that window's view tree depth first and writes one line per visible field, button or non-empty
 * text.
 */
package com.brileno.splashtiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * The app's start, not a test (surefire's default names don't match it): runs the stand-in backend,
 * launches MobileActivity as Android's launcher does, follows each started activity to the screen
 * the user lands on and prints that screen. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MobileActivity.class);
        Activity screen = Robolectric.buildActivity(MobileActivity.class, launch).setup().get();
        Intent next;
        // Intents with no explicit component, such as implicit ones aimed at other apps, cannot be
        // built here, so they end the walk too.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
            // Throws if the named class is missing or is not an Activity, which ends the run.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            // Runs whatever the new activity posted to the main looper, so an activity it starts
            // from a posted task is queued before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips the whole subtree, so children of a hidden layout are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("field: " + ((EditText) view).getHint() + " [" + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
