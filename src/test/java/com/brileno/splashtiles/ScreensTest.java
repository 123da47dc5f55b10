/*
 * Robolectric tests for the app's screens: the store page with its subscription buttons, the
 * browser screen and its back-key handling, the screensaver settings and the dream itself, the
 * about page and a background worker. Screens are judged by the URL their WebView last loaded,
 * button visibility, toasts and the shadow application's started-activity queue. Store tests talk
 * to BackendServer and wait through TestSupport.idleUntil, since answers arrive asynchronously;
 * the dream test replaces the system dream manager with a proxy so MyDream can be attached and its
 * activity started.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Device GUID, used in the server data and in the URLs and names the screens build from it.
     */
    private final String guid = DeviceUtils.getDeviceGuid(app);
    private final PrefsStore prefs = new PrefsStore(app);

    private static WebView web(Object screen) {
        // webWin is looked up on either an Activity or a DreamService, since MyDream is a service
        // rather than an Activity; TestSupport.webIn takes the WebView from that view.
        return TestSupport.webIn(screen instanceof Activity ? ((Activity) screen).findViewById(R.id.webWin)
                : ((DreamService) screen).findViewById(R.id.webWin));
    }

    private static String loaded(Object screen) {
        // Null when nothing is loaded, as after the screen has been stopped.
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- Store ----

    private ActivityController<StoreActivity> storeScreen;

    /** Serves one account holding this device (none when ctype is null); receipt R-2 buys Pro. */
    private StoreActivity store(String ctype) throws Exception {
        // With ctype null the devices map is empty, so the account does not hold this device, and
        // string concatenation writes ctype as "null".
        String devices = ctype == null ? "{}" : "{\"" + guid + "\":{}}";
        BackendServer.start("{\"accounts\":[{\"id\":\"2001\",\"uname\":\"u\",\"sub\":\"Free\",\"ctype\":\""
                + ctype + "\",\"devices\":" + devices + "}],\"receipts\":{\"R-2\":{\"sub\":\"Pro\",\"ctype\":\"13\"}}}");
        // Reset so the toast counts below refer only to this store screen.
        ShadowToast.reset();
        storeScreen = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity s = storeScreen.get();
        // onCreate and onResume each ask the server; wait for both answers
        TestSupport.idleUntil(() -> BackendServer.requests().size() == 2);
        // Then until a button shows or two toasts have appeared, which is the outcome for a
        // customer type with no buttons.
        TestSupport.idleUntil(() -> shown(s, R.id.liteButton) || shown(s, R.id.changeButton)
                || ShadowToast.shownToastCount() >= 2);
        return s;
    }

    @Test
    public void storeShowsSubscriptionStatePerCustomerType() throws Exception {
        TestSupport.acceptLicence();
        // Cleared so the final check sees only the store's own starts.
        shadowOf(app).clearNextStartedActivities();
        // Types 11, 12 and 13 give the free, lite and Pro texts checked here.
        StoreActivity free = store("11");
        assertEquals("https://screenhub.example/iap_store.php", loaded(free));
        assertEquals("You currently have a FREE subscription.", text(free, R.id.storetext));
        assertTrue(shown(free, R.id.proButton) && !shown(free, R.id.changeButton));
        storeScreen.pause().stop();
        // Stopping the store clears its page; restarting loads it again, and the server's answer
        // brings the Pro button back.
        assertNull(loaded(free));
        storeScreen.restart().resume();
        assertEquals("https://screenhub.example/iap_store.php", loaded(free));
        TestSupport.idleUntil(() -> shown(free, R.id.proButton));

        StoreActivity lite = store("12");
        assertEquals("You currently have our LITE subscription.", text(lite, R.id.storetext));
        assertTrue(shown(lite, R.id.cancelButton) && !shown(lite, R.id.liteButton));
        assertEquals("You currently have our Pro subscription (5 device max).", text(store("13"), R.id.storetext));

        // Type 5 gets a toast and no new screen.
        store("5");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your account was created using our Web platform."));
        assertNull(shadowOf(app).getNextStartedActivity());

        // An account without this device sends the user to SyncActivity.
        store(null);
        assertEquals(SyncActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeBuysChangesAndCancels() throws Exception {
        TestSupport.acceptLicence();
        StoreActivity s = store("11");
        // With no purchase queued, the lite button stays and the server sees no request beyond the
        // two made on opening.
        s.findViewById(R.id.liteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(s, R.id.liteButton));
        assertEquals(2, BackendServer.requests().size());

        // Queues receipt R-2 for user amz-user, which the server maps to Pro.
        PurchasingService.setNextPurchaseForTest("R-2", "amz-user");
        s.findViewById(R.id.proButton).performClick();
        TestSupport.idleUntil(() -> shown(s, R.id.changeButton));
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillmentForTest("R-2"));
        // The receipt goes to the server with the account id and buyer, and is marked FULFILLED
        // with the purchasing service.
        assertTrue(BackendServer.requests().contains("/store/api/amz_updatesub2.php?uid=2001&receiptid=R-2&aid=amz-user"));
        assertTrue(ShadowToast.showedToast("Thank you for your purchase.  Your subscription can now be managed directly from your Amazon account."));
        assertEquals("You currently have our Pro subscription (5 device max).", text(s, R.id.storetext));

        s.findViewById(R.id.changeButton).performClick();
        // Change makes a server request followed by a support toast; cancel only shows
        // instructions, so it needs no wait.
        TestSupport.idleUntil(() -> BackendServer.requests().contains("/console/server/changerequest.php?id=2001")
                && ShadowToast.getTextOfLatestToast().startsWith("Our support team will contact you"));
        s.findViewById(R.id.cancelButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To cancel, login to Amazon.com"));
    }

    // ---- Browser screen ----

    private Intent browse(String url) {
        return new Intent(app, BrowserActivity.class).putExtra("url", url);
    }

    @Test
    public void browserHintsRegistrationAndHelpPagesAndBackWalksHistoryThenOpensDrawer() {
        String hint = "Use your remote BACK key to access the navigation menu.  On touchscreens, long press the screen.";
        String reg = "https://app-server.example/console/server/deviceregbyid.php?token=" + guid + "&dtype=2";
        String help = "https://signage-host.example/help/permission_fireos.php";
        // Not in touch mode: the registration and help pages load with a hint toast, and other
        // pages are refused.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class, browse(reg)).setup();
        BrowserActivity b = c.get();
        assertEquals(reg, loaded(b));
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // The help page loads as well and shows a second toast.
        c.newIntent(browse(help));
        assertEquals(help, loaded(b));
        assertEquals(2, ShadowToast.shownToastCount());
        // Not in touch mode this page is refused; the help page stays and a touchscreen toast
        // explains why.
        c.newIntent(browse("https://screenhub.example/splashtiles/index.php?type=2"));
        assertEquals(help, loaded(b));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This device must have a touchscreen"));

        // A link in the page; Robolectric's WebView keeps no history and takes no focus, so do both
        // as the real one does (focusOnLoad asks for focus).
        WebView w = web(b);
        // A minimal WebResourceRequest: every method, getUrl included, returns the link's Uri.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(help + "?next"));
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link);
        assertEquals(help + "?next", loaded(b));
        shadowOf(w).pushEntryToHistory(help);
        shadowOf(w).pushEntryToHistory(help + "?next");
        // PrivateAccess reaches View's own requestFocus, so the WebView really gains focus for the
        // key events.
        w.new PrivateAccess().super_requestFocus(View.FOCUS_DOWN, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first BACK steps the history back to the help page and leaves the drawer shut.
        b.dispatchKeyEvent(back);
        assertEquals(help, w.getOriginalUrl());
        assertFalse(b.drawerLayout.isDrawerOpen(Gravity.START));
        b.dispatchKeyEvent(back);
        // With no history left, BACK opens the drawer, which slides open; computeScroll and 10 ms
        // steps drive it, giving up after 100 steps (one second).
        for (int i = 0; i < 100 && !b.drawerLayout.isDrawerOpen(Gravity.START); i++) {
            b.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(b.drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void browserLoadsOtherPagesInTouchMode() {
        String page = "https://screenhub.example/splashtiles/index.php?type=2";
        // In touch mode any page loads, with no hint toast.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class, browse(page)).setup();
        assertEquals(page, loaded(c.get()));
        c.newIntent(browse(page + "&p=2"));
        assertEquals(page + "&p=2", loaded(c.get()));
        assertEquals(0, ShadowToast.shownToastCount());
        c.pause().stop();
        assertNull(loaded(c.get()));
        // After a restart the last URL, not the one from the launching intent, is loaded again.
        c.restart().resume();
        assertEquals(page + "&p=2", loaded(c.get()));
    }

    // ---- Screensaver settings and screensaver ----

    @Test
    public void dreamSettingsOfferRandomAndSlidesAndKeepTheChoice() {
        // a Spinner reports its selection after layout, not from setSelection (Robolectric's default)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Two saved slides give three spinner items, with Random first.
        prefs.putStringList("slides", new ArrayList<>(Arrays.asList("lobby", "menu")));
        Spinner sp = Robolectric.buildActivity(DreamConfActivity.class).setup().get().findViewById(R.id.dream_spinner);
        assertEquals(3, sp.getCount());
        assertEquals(Arrays.asList("Random", "lobby", "menu"), Arrays.asList(sp.getItemAtPosition(0),
                sp.getItemAtPosition(1), sp.getItemAtPosition(2)));
        // Selection events arrive through the looper after layout, so idle before reading prefs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Random", prefs.getString("dreamscreen"));
        sp.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("menu", prefs.getString("dreamscreen"));
        // A new settings screen restores the saved choice.
        sp = Robolectric.buildActivity(DreamConfActivity.class).setup().get().findViewById(R.id.dream_spinner);
        assertEquals(2, sp.getSelectedItemPosition());

        // The manifest must register MyDream as a dream service whose metadata names
        // DreamConfActivity as its settings screen.
        ServiceInfo si = app.getPackageManager().queryIntentServices(new Intent(DreamService.SERVICE_INTERFACE),
                PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(MyDream.class.getName(), si.name);
        assertEquals(new ComponentName(app, DreamConfActivity.class),
                DreamService.getDreamMetadata(app, si).settingsActivity);
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Binds MyDream and attaches it as the system's dream manager does; returns the URL it loads. */
    private String dream(String choice, String... slides) throws Exception {
        prefs.putString("dreamscreen", choice);
        prefs.putStringList("slides", new ArrayList<>(Arrays.asList(slides)));
        // A one-slot array so the proxy lambda can record the intent.
        Intent[] started = new Intent[1];
        // Replaces the dreams system service with a proxy that captures the intent MyDream asks to
        // start and answers false or null to every other call.
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class,
                (IDreamManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDreamManager.class},
                        (p, m, a) -> {
                            if (m.getName().equals("startDreamActivity")) started[0] = (Intent) a[0];
                            return m.getReturnType() == boolean.class ? false : null;
                        }));
        MyDream d = Robolectric.buildService(MyDream.class).create().get();
        // Attaching through the IDreamService binder starts the dream as the system would; the
        // token is a fresh Binder and the result callback does nothing.
        IDreamService.Stub.asInterface(d.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    public void sendResult(Bundle b) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        // The dream's window lives in the DreamActivity started from the captured intent; building
        // it lets MyDream load its page.
        Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        return loaded(d);
    }

    @Test
    public void dreamShowsChosenRandomOrIndexSlide() throws Exception {
        String url = "https://signage-host.example/slides/display.php?slide=";
        assertEquals(url + "menu&token=" + guid, dream("menu", "lobby", "menu"));
        // An empty choice picks one of the saved slides at random.
        String random = dream("", "lobby", "menu");
        assertTrue(random, random.equals(url + "lobby&token=" + guid) || random.equals(url + "menu&token=" + guid));
        // Random with no saved slides falls back to the index slide.
        assertEquals(url + "index&token=" + guid, dream("Random"));
    }

    // ---- About and worker ----

    @Test
    public void aboutShowsDeviceName() {
        TextView name = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.aboutdname);
        // The device name is the model, an underscore and the last 12 characters of the GUID; a
        // 36-character GUID gives substring(24).
        assertEquals(Build.MODEL + "_" + guid.substring(guid.length() - 12), name.getText().toString());
    }

    @Test
    public void workerRunAsWorkManagerRunsItSucceeds() throws Exception {
        // Random work id, no input or tags, attempt count 0, and Runnable::run as the executor so
        // the work runs on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(),
                null, null);
        ListenableWorker w = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, MyWorker.class.getName(), params);
        // The future from startWork is read at once; success means MyWorker finished without
        // failure.
        assertEquals(ListenableWorker.Result.success(), w.startWork().get());
    }
}
