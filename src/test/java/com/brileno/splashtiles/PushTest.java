/*
 * Checks that each push message type is acted on the same way whether it arrives through FCM, by
 * calling the messaging service's onMessageReceived, or through ADM, by broadcasting to
 * MyADBReceiver. Each test builds the payload with push, drains the main looper, then reads what
 * was started from the shadow application's queues, so the assertions must consume started
 * activities and services as they go. TestSupport.freshSingletons resets shared singletons before
 * every test, so one test's macro or state does not carry into the next.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.messaging.ADM;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    @Before
    public void freshSingletons() throws Exception {
        TestSupport.freshSingletons();
    }

    /** A message of this type with params 1..3, as FCM hands it to the service or ADM broadcasts it. */
    private void push(boolean adm, String type, String... params) {
        // Param keys in order; at most three params fit, and a fourth would index past this array.
        int[] keys = {R.string.json_data_param1_key, R.string.json_data_param2_key, R.string.json_data_param3_key};
        Map<String, String> data = new HashMap<>();
        // type may be null; HashMap takes null values, so a message with no type can still be
        // sent.
        data.put(app.getString(R.string.json_data_msg_key), type);
        data.put(app.getString(R.string.json_data_time_key), "1700000000");
        for (int i = 0; i < params.length; i++) data.put(app.getString(keys[i]), params[i]);
        if (adm) {
            // The action ADM uses for an incoming message, aimed straight at MyADBReceiver; each
            // data pair becomes a string extra.
            Intent in = new Intent("com.amazon.device.messaging.intent.RECEIVE").setClass(app, MyADBReceiver.class);
            data.forEach(in::putExtra);
            app.sendBroadcast(in);
        } else {
            // A freshly created service per message, fed the same map as the RemoteMessage's data.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
        }
        // Both routes may post work to the main thread; idling here makes their starts visible
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started activity and fails unless it targets cls; an empty queue fails with a
     * NullPointerException.
     */
    private Intent nextActivity(Class<?> cls) {
        Intent i = sa.getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void fullStopsMacroAndShowsSlide() {
        // The same checks run for FCM and then ADM, so each pass must consume everything it
        // started.
        for (boolean adm : new boolean[] {false, true}) {
            // A one-hour WAIT leaves an alarm pending, which the full push must cancel.
            MacroRunner.getInstance(app).startMacro("[[\"WAIT\",\"\",\"1\",\"0\",\"0\"],[\"FULL\"]]");
            assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
            // Lowercase type, while macro steps use FULL; the push still reaches MainActivity.
            push(adm, "full", "lobby");
            assertEquals("lobby", nextActivity(MainActivity.class).getStringExtra("slide"));
            assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        }
    }

    @Test
    public void pipThroughAdmOnlyWhenAllowed() {
        // Before allowpip is set, a PIP over ADM starts nothing.
        push(true, "PIP", "menu", "30");
        assertNull(sa.getNextStartedActivity());
        new PrefsStore(app).putBoolean("allowpip", true);
        for (boolean adm : new boolean[] {false, true}) {
            push(adm, "PIP", "menu", "30");
            Intent i = nextActivity(APIPActivity.class);
            assertEquals("menu", i.getStringExtra("slide"));
            // The second param is sent as a string and read back as an int extra.
            assertEquals(30, i.getIntExtra("dur", 0));
        }
    }

    @Test
    public void overlayStartsServiceOnlyWithPermission() {
        // No overlay permission yet: the push opens the permission settings screen for this
        // package and starts no service.
        push(false, "OVERL", "menu", "10", "1");
        Intent ask = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertNull(sa.getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        for (boolean adm : new boolean[] {false, true}) {
            push(adm, "OVERL", "menu", "10", "1");
            Intent s = sa.getNextStartedService();
            assertEquals(OverlayService.class.getName(), s.getComponent().getClassName());
            assertEquals("menu", s.getStringExtra("slide"));
            assertEquals(10, s.getIntExtra("dur", 0));
            assertEquals(1, s.getIntExtra("interactive", 0));
        }
    }

    @Test
    public void macroResyncPushdAndUnknownOrMissingTypes() {
        List<String> pushed = new ArrayList<>();
        // Collects the pushd extra of every local PUSHD broadcast, in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                pushed.add(i.getStringExtra("pushd"));
            }
        }, new IntentFilter("com.brileno.splashtiles.PUSHD"));
        for (boolean adm : new boolean[] {false, true}) {
            push(adm, "MACRO", "[[\"FULL\",\"\",\"a\"]]");
            assertEquals("a", nextActivity(MainActivity.class).getStringExtra("slide"));
            push(adm, "RESYNC");
            assertTrue(nextActivity(SyncActivity.class).getBooleanExtra("runsync", false));
            // Each route sends a different value, so the final list shows each PUSHD relayed
            // exactly once and in route order.
            push(adm, "PUSHD", adm ? "2" : "1");
            // REBOOT and a message with no type must start neither an activity nor a service, as
            // checked just below.
            push(adm, "REBOOT", "x", "1", "2");
            push(adm, null, "x");
            assertNull(sa.getNextStartedActivity());
            assertNull(sa.getNextStartedService());
        }
        assertEquals(List.of("1", "2"), pushed);
    }

    @Test
    public void irCodeStartsIrAppServiceOnlyWhenInstalled() {
        // com.brileno.irusb is not installed yet, so the IR code is dropped.
        push(false, "IRCODE", "0000 006D 0022", "2", "tv-1");
        assertNull(sa.getNextStartedService());
        PackageInfo ir = new PackageInfo();
        ir.packageName = "com.brileno.irusb";
        shadowOf(app.getPackageManager()).installPackage(ir);
        push(false, "IRCODE", "0000 006D 0022", "2", "tv-1");
        Intent s = sa.getNextStartedService();
        assertEquals("com.brileno.irusb/.IRService", s.getComponent().flattenToShortString());
        assertEquals("0000 006D 0022", s.getStringExtra("ncode"));
        assertEquals(2, s.getIntExtra("repeat", 0));
        assertEquals("tv-1", s.getStringExtra("devid"));
        // IRHEX over ADM reaches the same service, but no devid extra comes through even though a
        // third param was sent.
        push(true, "IRHEX", "A1B2", "1", "tv");
        s = sa.getNextStartedService();
        assertEquals("A1B2", s.getStringExtra("ncode"));
        assertFalse(s.hasExtra("devid"));
    }

    @Test
    public void tokenAndAdmRegistrationReachServer() throws Exception {
        String uuid = DeviceUtils.getDeviceGuid(app);
        // The device starts with an empty regid, so each later assertion shows a fresh write.
        BackendServer.start("{\"accounts\":[{\"id\":\"1\",\"devices\":{\"" + uuid + "\":{\"regid\":\"\"}}}]}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm:tok/1");
        assertEquals("fcm:tok/1", BackendServer.device(uuid).getString("regid"));
        // Registration is finished by idling the main looper; the id ADM then reports must be the
        // one the server stores.
        new ADM(app).startRegister();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ADM(app).getRegistrationId(), BackendServer.device(uuid).getString("regid"));
        // An unregistration broadcast naming the current id clears regid on the server to an empty
        // string.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .setClass(app, MyADBReceiver.class).putExtra("unregistered", new ADM(app).getRegistrationId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", BackendServer.device(uuid).getString("regid"));
    }
}
