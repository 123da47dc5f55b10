/*
 * Drives a first launch under Robolectric: the launcher intent for MobileActivity must hand off to
 * EulaActivity, which is then built from that same intent and checked for its terms text, a device
 * compatibility line and an enabled sign button.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Carries the action and category of a home-screen launch, aimed at MobileActivity.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MobileActivity.class);
    }

    @Test
    public void freshInstallOpensLicenceWithTermsAndSign() {
        MobileActivity mobile = Robolectric.buildActivity(MobileActivity.class, launcherIntent()).setup().get();
        Intent next = shadowOf(mobile).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent so any extras MobileActivity put on it reach
        // EulaActivity.
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
        assertEquals(eula.getString(R.string.eula), ((TextView) eula.findViewById(R.id.terms)).getText().toString());
        assertTrue(((TextView) eula.findViewById(R.id.compat)).getText().toString().startsWith("Device is "));
        assertTrue(((Button) eula.findViewById(R.id.sign)).isEnabled());
    }
}
