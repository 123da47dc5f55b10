/*
 * Robolectric tests of the account screen, SyncActivity, run against BackendServer; the tests
 * change its JSON data directly and inspect its request log. Each test accepts the licence, opens
 * the screen from the intent that acceptance started, then clicks views and runs the main looper
 * until posted work settles. It then reads which status group is visible. AsyncTasks run on the
 * calling thread, so each idle() carries a request through to its result on the views.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.media.tv.TvContract;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amazon.device.messaging.ADM;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * shown() reports these groups in this order, so two visible ones read as, for example,
     * waiting,loginwin.
     */
    private static final int[] GROUPS = {R.id.waiting, R.id.needregister, R.id.toomany, R.id.registered, R.id.loginwin};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This device's id: the key under an account's devices object and the token in the
     * register-by-code page.
     */
    private String uuid;
    private ActivityController<SyncActivity> controller;
    private SyncActivity sync;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // AsyncTasks run in place, their results come through the main looper: each step settles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        uuid = DeviceUtils.getDeviceGuid(app);
    }

    /**
     * Returns the server's own object, so put() on it changes how later requests are answered.
     */
    private JSONObject account(int i) throws Exception {
        return BackendServer.data().getJSONArray("accounts").getJSONObject(i);
    }

    /**
     * An empty object keyed by uuid is enough for the server to count this device under that
     * account, as the first test shows.
     */
    private void addDevice(int account) throws Exception {
        account(account).getJSONObject("devices").put(uuid, new JSONObject());
    }

    /** Accepts the licence and opens the Account screen it starts, with these extras. */
    private void open(Bundle extras) {
        // setup() runs create, start and resume; the idle that follows lets the status request
        // answer and its result reach the views.
        Intent next = shadowOf(TestSupport.acceptLicence()).getNextStartedActivity();
        controller = Robolectric.buildActivity(SyncActivity.class, next.putExtras(extras)).setup();
        sync = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives an empty string when no group is visible.
     */
    private String shown() {
        List<String> names = new ArrayList<>();
        for (int id : GROUPS)
            if (sync.findViewById(id).getVisibility() == View.VISIBLE) names.add(sync.getResources().getResourceEntryName(id));
        return String.join(",", names);
    }

    private String text(int id) {
        return ((TextView) sync.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        sync.findViewById(id).performClick();
        idle();
    }

    /**
     * The login button is found by position, the fourth child of loginwin, so reordering that
     * layout breaks this helper.
     */
    private void login(String user, String password) {
        ((TextView) sync.findViewById(R.id.uname)).setText(user);
        ((TextView) sync.findViewById(R.id.password)).setText(password);
        ((ViewGroup) sync.findViewById(R.id.loginwin)).getChildAt(3).performClick();
        idle();
    }

    @Test
    public void statusFollowsTheServersRecordOfThisDevice() throws Exception {
        // Pausing and resuming checks the status again, so each change to the server data shows
        // after one idle. A device entry gives registered, and a limit of 1 with that entry
        // already counted gives toomany.
        open(new Bundle());
        assertEquals("needregister", shown());

        addDevice(0);
        controller.pause().resume();
        idle();
        assertEquals("registered", shown());
        assertEquals("Username: demo Subscription: Pro", text(R.id.registered_text));

        account(0).put("limit", 1);
        controller.pause().resume();
        idle();
        assertEquals("toomany", shown());
    }

    @Test
    public void loginWithWrongPasswordFailsAndRightOneRegisters() throws Exception {
        open(new Bundle());
        click(R.id.registerButton);
        assertEquals("loginwin", shown());

        // A wrong password keeps the form, shows the failure text and leaves no device record on
        // the server.
        login("demo", "wrong");
        assertEquals("loginwin", shown());
        assertEquals("Login failed!", text(R.id.loginstat));
        assertNull(BackendServer.device(uuid));

        login("demo", "demo-pass");
        assertEquals("registered", shown());
        assertEquals("Username: demo Subscription: Pro", text(R.id.registered_text));
        assertEquals("1001", BackendServer.accountOf(uuid).getString("id"));
        assertEquals("2", BackendServer.device(uuid).getString("dtype"));
    }

    /**
     * The browsertoken extra registers without the form and goes on to sync, storing the account's
     * slide names.
     */
    @Test
    public void browserTokenRegistersAndSyncs() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("browsertoken", "BT-1001");
        open(extras);
        assertEquals("registered", shown());
        assertEquals("1001", BackendServer.accountOf(uuid).getString("id"));
        assertEquals(List.of("lobby", "menu"), new PrefsStore(app).getStringList("slides"));
    }

    @Test
    public void wrongBrowserTokenShowsTheLoginForm() {
        Bundle extras = new Bundle();
        extras.putString("browsertoken", "BT-nope");
        open(extras);
        assertTrue(shown(), shown().contains("loginwin"));
        // The expected text holds two spaces. No fetchnames request means the sync never started.
        assertEquals("Login failed!  Browser token is incorrect!", text(R.id.loginstat));
        assertTrue(BackendServer.requests().stream().noneMatch(r -> r.contains("fetchnames")));
    }

    /**
     * No slides are stored in these tests, so MainActivity hands off to SyncActivity and passes
     * the intent's token on. Once RestrictionsManager returns a managed token, that one is passed
     * instead of the extra.
     */
    @Test
    public void mainWithNoSlidesHandsTheRestrictionTokenElseItsOwnOn() {
        TestSupport.acceptLicence();
        // Clears the start made by accepting the licence, so the next read sees only
        // MainActivity's hand-off.
        shadowOf(app).clearNextStartedActivities();
        Intent main = new Intent(app, MainActivity.class).putExtra("browsertoken", "BT-extra");
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BT-extra", next.getStringExtra("browsertoken"));

        Bundle managed = new Bundle();
        managed.putString("browsertoken", "BT-managed");
        shadowOf((RestrictionsManager) app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(managed);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("BT-managed", shadowOf(app).getNextStartedActivity().getStringExtra("browsertoken"));
    }

    @Test
    public void registerByCodeOpensTheBrowserWithThisDevicesPage() {
        open(new Bundle());
        click(R.id.registerButton);
        click(R.id.registerButtoncode);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The expected page carries this device's uuid as its token.
        assertEquals("https://app-server.example/console/server/deviceregbyid.php?token=" + uuid + "&dtype=2",
                browser.getStringExtra("url"));
    }

    @Test
    public void viewDevicesOpensThePageOnTouchElseHints() throws Exception {
        addDevice(0);
        account(0).put("limit", 1);
        // Out of touch mode the button only hints by toast and starts nothing; in touch mode it
        // opens the devices page with ACTION_VIEW. The second open() builds a new activity over
        // the same server data.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        open(new Bundle());
        assertEquals("toomany", shown());
        // Drops starts made while opening, so only the click's start is read.
        shadowOf(app).clearNextStartedActivities();
        click(R.id.viewButton);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please login to app-server.example using a PC or Tablet."));

        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        open(new Bundle());
        shadowOf(app).clearNextStartedActivities();
        click(R.id.viewButton);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-server.example/console/devices.php?type=2", view.getDataString());
    }

    /** Signs in with Amazon; the answers come on a background thread, so this waits for the status check or the store. */
    private void amazonLogin() {
        // Requests are counted first, so only ones made by this sign-in can end the wait. The
        // button is found by position, the third child of needregister.
        int before = BackendServer.requests().size();
        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) sync.findViewById(R.id.needregister)).getChildAt(2).performClick();
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || BackendServer.requests()
                .subList(before, BackendServer.requests().size()).stream().anyMatch(r -> r.contains("checkregistration3")));
    }

    /**
     * With no access token set, signing in sends no amzregister request and leaves the status
     * unchanged.
     */
    @Test
    public void amazonLoginWithoutAccountReturnsToTheStatus() {
        open(new Bundle());
        amazonLogin();
        assertEquals("needregister", shown());
        assertTrue(BackendServer.requests().stream().noneMatch(r -> r.contains("amzregister")));
    }

    @Test
    public void amazonLoginRegistersKnownAccountAndSendsNewOneToTheStore() throws Exception {
        AuthorizationManager.setAccessTokenForTest(app, "AMZ-TOKEN-1002");
        open(new Bundle());
        amazonLogin();
        assertEquals("registered", shown());
        assertEquals("Username: amazonuser Subscription: Free", text(R.id.registered_text));

        // Emptying account 1's devices unregisters this device. A token the server has no account
        // for then opens the store with that token, and the account the server now holds for this
        // device has it as amztoken.
        account(1).put("devices", new JSONObject());
        AuthorizationManager.setAccessTokenForTest(app, "AMZ-NEW");
        controller.pause().resume();
        idle();
        amazonLogin();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("AMZ-NEW", store.getStringExtra("token"));
        assertEquals("AMZ-NEW", BackendServer.accountOf(uuid).getString("amztoken"));
    }

    /**
     * A sync stores the slides, the allowpip flag and basicauth, and inserts one preview program
     * per slide. It also sends the ADM registration id and requests the schedule and offline data.
     */
    @Test
    public void syncStoresSlidesMakesProgramsAndFetchesTheRest() throws Exception {
        new ADM(app).startRegister(); // as the launch does, before this device has an account
        idle();
        addDevice(0);
        open(new Bundle());
        // The click starts the sync. The loop then runs main-looper tasks one at a time until the
        // progress text appears, so the first "Getting screens 0 of 2" is read before idle() runs
        // the rest.
        sync.findViewById(R.id.syncButton).performClick();
        while (!text(R.id.waiting_text).startsWith("Getting screens ")) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Getting screens 0 of 2", text(R.id.waiting_text));
        idle();

        PrefsStore prefs = new PrefsStore(app);
        assertEquals(2, prefs.getStringList("slides").size());
        assertTrue(prefs.getBoolean("allowpip"));
        assertEquals("viewer:secret", prefs.getString("basicauth"));
        // Collects the titles of the rows inserted into the preview programs table, in insertion
        // order.
        List<String> titles = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
            if (s.getUri().equals(TvContract.PreviewPrograms.CONTENT_URI)) titles.add(((ContentValues) s.getContentValues()).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(List.of("lobby", "menu"), titles);
        assertEquals(new ADM(app).getRegistrationId(), BackendServer.device(uuid).getString("regid"));
        String seen = BackendServer.requests().toString();
        assertTrue(seen, seen.contains("fetchschedule.php") && seen.contains("fetchoffline.php"));
        assertEquals("registered", shown());

        account(0).put("slides", "unreadable"); // the server's answer has no slide list: the stored screens stay
        sync.findViewById(R.id.syncButton).performClick();
        idle();
        assertEquals(2, prefs.getStringList("slides").size());
        // basicauth is kept along with the slide list.
        assertEquals("viewer:secret", prefs.getString("basicauth"));
    }
}
