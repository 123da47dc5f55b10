/*
 * Robolectric tests of the display side. MainActivity shows slides in a WebView with a slide bar
 * and a drawer, APIPActivity shows picture in picture, and OverlayService draws slides over other
 * apps. Pushes go through LocalBroadcastManager to every open page. Before each test three slides
 * are stored and the broadcast singleton is dropped. Helpers start screens, read the last loaded
 * URL, send two-event swipes and move the paused main looper's clock, so timed hides and closes
 * can be checked on both sides of their deadline.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = new PrefsStore(app);
    /**
     * This device's id, expected as the token in every page URL.
     */
    private String guid;

    @Before
    public void slides() {
        // Order matters: Lobby is the default first slide, and a slide's button sits at its index
        // plus one in the bar.
        prefs.putStringList("slides", new ArrayList<>(Arrays.asList("Lobby", "Menu", "News")));
        guid = DeviceUtils.getDeviceGuid(app);
    }

    /**
     * Runs before and after each test. Nulling the static instance makes the next getInstance
     * build a fresh manager, so receivers registered by activities of earlier tests don't get this
     * test's pushes.
     */
    @Before
    @After
    public void dropStaleReceivers() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Clears earlier starts, including the licence acceptance's, so next() reads only what this
     * activity starts. setClass also changes the caller's intent.
     */
    private MainActivity main(Intent i) {
        TestSupport.acceptLicence();
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, i.setClass(app, MainActivity.class)).setup().get();
    }

    /**
     * Null when the frame's WebView has loaded nothing.
     */
    private static String url(View frame) {
        return shadowOf(TestSupport.webIn(frame)).getLastLoadedUrl();
    }

    private String display(String slide) {
        return "https://signage.example/app/display.php?slide=" + slide + "&token=" + guid;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getStringExtra("slide");
    }

    /**
     * Moves the paused looper's clock ahead by ms and runs every task that falls due, so a timeout
     * can be checked just before and just after it fires.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A hundred rounds of 10 ms give the drawer about a second of animation to finish opening or
     * closing.
     */
    private static void settle(DrawerLayout d) {
        for (int i = 0; i < 100; i++) {
            d.computeScroll();
            idle(10);
        }
    }

    /**
     * Sends only a down and an up 100 ms apart, with no move events, so gesture handling sees the
     * whole swipe from those two points.
     */
    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * The slide comes from the extra, then from the last path segment of a deep link, then from
     * the first stored slide. Orientation 90 asks for portrait, and no orientation leaves it
     * unspecified.
     */
    @Test
    public void showsSlideFromExtraLinkOrFirst() {
        MainActivity m = main(new Intent().putExtra("slide", "Menu").putExtra("orientation", 90));
        assertEquals(display("Menu"), url(m.findViewById(R.id.webWin)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m.getRequestedOrientation());
        m = main(new Intent(Intent.ACTION_VIEW, Uri.parse("splashtiles://com.brileno.splashtiles/MainActivity/News")));
        assertEquals(display("News"), url(m.findViewById(R.id.webWin)));
        m = main(new Intent());
        assertEquals(display("Lobby"), url(m.findViewById(R.id.webWin)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, m.getRequestedOrientation());
    }

    /**
     * close finishes the screen and tells the service "000". Slide "000" does the same and also
     * goes to the home screen. pip with a slide hands it to a started activity and finishes.
     */
    @Test
    public void closePipAnd000HandOff() {
        MainActivity m = main(new Intent().putExtra("close", "1"));
        assertTrue(m.isFinishing());
        assertEquals("000", nextService());
        m = main(new Intent().putExtra("slide", "000"));
        assertEquals("000", nextService());
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        m = main(new Intent().putExtra("slide", "Menu").putExtra("pip", true));
        assertEquals("Menu", next().getStringExtra("slide"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void handsOffWithoutLicenceOrSlides() {
        // Without an accepted licence the licence screen starts first; with an empty slide list
        // the account screen does.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(EulaActivity.class.getName(), next().getComponent().getClassName());
        prefs.putStringList("slides", new ArrayList<>());
        MainActivity m = main(new Intent());
        assertEquals(SyncActivity.class.getName(), next().getComponent().getClassName());
        View decor = m.getWindow().getDecorView();
        swipe(decor, decor.getWidth() * 0.98f, decor.getHeight() / 2f, decor.getWidth() / 2f, decor.getHeight() / 2f);
        assertEquals(View.GONE, m.findViewById(R.id.sourceList).getVisibility()); // no slide to move to
    }

    @Test
    public void httpAuthAnsweredWithBasicauth() {
        String[] got = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                got[0] = user + "/" + password;
            }

            @Override
            public void cancel() {
                got[0] = "cancel";
            }
        };
        // The value is split at the first colon: "user:pa:ss" gives user "user" and password
        // "pa:ss".
        prefs.putString("basicauth", "user:pa:ss");
        WebView w = TestSupport.webIn(main(new Intent()).findViewById(R.id.webWin));
        shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, handler, "signage.example", "signage");
        assertEquals("user/pa:ss", got[0]);
        prefs.putString("basicauth", "userpass"); // not user:password, so nothing is sent
        w = TestSupport.webIn(main(new Intent()).findViewById(R.id.webWin));
        shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, handler, "signage.example", "signage");
        assertEquals("cancel", got[0]);
    }

    @Test
    public void sourceBarShowsForFiveSecondsAndPicksSlides() {
        MainActivity m = main(new Intent());
        ViewGroup buttons = m.findViewById(R.id.sourceListView);
        View bar = m.findViewById(R.id.sourceList);
        // Three slides make four buttons, so News, slide 2, is child 3.
        assertEquals(4, buttons.getChildCount());
        assertEquals("News", ((Button) buttons.getChildAt(3)).getText().toString());
        assertEquals(View.GONE, bar.getVisibility());
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar is still up 4.9 s after the key and gone by 6.4 s.
        idle(4900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(1500);
        assertEquals(View.GONE, bar.getVisibility());
        buttons.getChildAt(2).performClick();
        assertEquals(display("Menu"), url(m.findViewById(R.id.webWin)));
    }

    @Test
    public void swipesToggleBarMoveSelectionAndOpenDrawer() {
        MainActivity m = main(new Intent());
        View decor = m.getWindow().getDecorView();
        float w = decor.getWidth(), h = decor.getHeight();
        // A swipe down from the top edge shows the bar and child 3 picks News. A leftward swipe
        // from the right edge then moves on, wrapping round to Lobby.
        swipe(decor, w / 2, h * 0.02f, w / 2, h / 2);
        assertEquals(View.VISIBLE, m.findViewById(R.id.sourceList).getVisibility());
        ((ViewGroup) m.findViewById(R.id.sourceListView)).getChildAt(3).performClick();
        swipe(decor, w * 0.98f, h / 2, w / 2, h / 2);
        assertEquals(display("Lobby"), url(m.findViewById(R.id.webWin)));
        // From 10 % of the width the drawer stays shut and from 2 % it opens, so the edge zone
        // lies between them.
        swipe(decor, w * 0.1f, h / 2, w * 0.9f, h / 2);
        settle(m.drawerLayout);
        assertFalse(m.drawerLayout.isDrawerOpen(Gravity.START));
        swipe(decor, w * 0.02f, h / 2, w / 2, h / 2);
        settle(m.drawerLayout);
        assertTrue(m.drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void pipButtonOnlyWhenAllowed() {
        Button pip = main(new Intent()).findViewById(R.id.tbutton);
        // Without allowpip the button has no text and a click starts nothing.
        assertEquals("", pip.getText().toString());
        pip.performClick();
        assertNull(next());
        prefs.putBoolean("allowpip", true);
        MainActivity m = main(new Intent().putExtra("slide", "Menu"));
        pip = m.findViewById(R.id.tbutton);
        assertEquals("PIP", pip.getText().toString());
        pip.performClick();
        Intent i = next();
        assertEquals(APIPActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Menu", i.getStringExtra("slide"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        MainActivity m = main(new Intent());
        // A full Back press opens the drawer.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(m.drawerLayout);
        assertTrue(m.drawerLayout.isDrawerOpen(Gravity.START));
        ListView list = m.findViewById(R.id.left_drawer);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        assertEquals(Arrays.asList("Screens", "Resume -->", "Account", "Store", "Dashboard", "Dream", "About", "Exit"), items);
        // Indexes match the list positions. Null rows start no activity of their own and are
        // checked below.
        Class<?>[] screens = {MainActivity.class, null, SyncActivity.class, StoreActivity.class, null,
                DreamConfActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // Dashboard opens a page by ACTION_VIEW, Exit tells the service "000" and goes home, and
        // Resume only closes the drawer.
        list.performItemClick(null, 4, 4);
        assertEquals("https://screenhub.example/splashtiles/index.php?type=2", next().getDataString());
        list.performItemClick(null, 7, 7);
        assertEquals("000", nextService());
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        list.performItemClick(null, 1, 1);
        settle(m.drawerLayout);
        assertFalse(m.drawerLayout.isDrawerOpen(Gravity.START));
    }

    private ActivityController<APIPActivity> pip(String slide, int dur) {
        ActivityController<APIPActivity> c = Robolectric.buildActivity(APIPActivity.class,
                new Intent(app, APIPActivity.class).putExtra("slide", slide).putExtra("dur", dur)).setup();
        // idle(0) runs only tasks already due, so the screen's start work is done but no timer has
        // fired.
        idle(0);
        return c;
    }

    @Test
    public void pipShowsSlideUntilDurThenReturnsToMain() {
        ActivityController<APIPActivity> c = pip("Menu", 30);
        assertEquals("https://app-host.example/app/display.php?slide=Menu&token=" + guid, url(c.get().findViewById(R.id.webWin)));
        // dur 30 closes the screen between 29 and 31 s.
        idle(29000);
        assertFalse(c.get().isFinishing());
        idle(2000);
        assertTrue(c.get().isFinishing());
        // "000" finishes at once and leaves no WebView in the frame.
        APIPActivity stopped = pip("000", 0).get();
        assertTrue(stopped.isFinishing());
        assertEquals(0, ((ViewGroup) stopped.findViewById(R.id.webWin)).getChildCount());
        c = pip("News", 0);
        // With dur 0 a pause and resume sends the slide back to MainActivity.
        c.pause().resume();
        Intent i = next();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("News", i.getStringExtra("slide"));
        push("9"); // the pages are closed: nothing to pass it to
    }

    @Test
    public void slideShownComesBackAfterStop() {
        TestSupport.acceptLicence();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ((ViewGroup) c.get().findViewById(R.id.sourceListView)).getChildAt(3).performClick();
        // After stop the frame has no loaded page; a restart loads the slide chosen before, not
        // the first one.
        c.pause().stop();
        assertNull(url(c.get().findViewById(R.id.webWin)));
        c.restart().resume();
        assertEquals(display("News"), url(c.get().findViewById(R.id.webWin)));
    }

    /**
     * Made once per test and reused, so later starts reach the same service and its overlays.
     */
    private ServiceController<OverlayService> overlay;

    private List<View> overlays() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(overlay.get().getSystemService(WindowManager.class))).getViews();
        // Only touchview windows count as slide overlays.
        return views.stream().filter(v -> v instanceof touchview).collect(Collectors.toList());
    }

    private static int notTouchable(View v) {
        // Zero for a touchable overlay, and the flag's value for one that is not.
        return ((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    private void startOverlay(Intent i) {
        if (overlay == null) overlay = Robolectric.buildService(OverlayService.class).create();
        overlay.withIntent(i.setClass(app, OverlayService.class)).startCommand(0, 1);
        idle(0);
    }

    @Test
    public void overlayShowsSlideUntil000OrDur() {
        // interactive 1 makes the overlay touchable; without it FLAG_NOT_TOUCHABLE is set. dur 30
        // removes the overlay between 29 and 31 s, and slide "000" removes it at once.
        startOverlay(new Intent().putExtra("slide", "Menu").putExtra("dur", 30).putExtra("interactive", 1));
        assertEquals(1, overlays().size());
        View v = overlays().get(0);
        assertEquals("https://signage-host.example/slides/display.php?slide=Menu&token=" + guid + "&transparent=true",
                url(v.findViewById(R.id.webWin)));
        assertEquals(0, notTouchable(v));
        idle(29000);
        assertEquals(1, overlays().size());
        idle(2000);
        assertEquals(0, overlays().size());
        startOverlay(new Intent().putExtra("slide", "Menu"));
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, notTouchable(overlays().get(0)));
        startOverlay(new Intent().putExtra("slide", "000"));
        assertEquals(0, overlays().size());
    }

    @Test
    public void overlayPermissionAskedWhenMissing() {
        // Without the permission the check returns false and opens the system page to grant it for
        // this package. With the permission it returns true and starts nothing.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayService.checkOverlayPermission(app));
        Intent i = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:com.brileno.splashtiles", i.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayService.checkOverlayPermission(app));
        assertNull(next());
    }

    @Test
    public void backHomeOrLeftEdgeSwipeHideOverlay() {
        startOverlay(new Intent().putExtra("slide", "Menu"));
        View v = overlays().get(0);
        // Back and Home each hide the overlay by starting the service with "000".
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            assertEquals("000", nextService());
        }
        // A swipe from x 40 is ignored and one from x 10 hides the overlay, so the edge zone ends
        // between them.
        swipe(v, 40, 100, 300, 100);
        assertNull(shadowOf(app).getNextStartedService());
        swipe(v, 10, 100, 300, 100);
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("000", hide.getStringExtra("slide"));
        startOverlay(hide);
        assertEquals(0, overlays().size());
    }

    @Test
    public void pushedDataReachesEachPage() {
        MainActivity m = main(new Intent());
        APIPActivity a = pip("News", 0).get();
        startOverlay(new Intent().putExtra("slide", "Menu"));
        // The log is cleared so only this push's success lines are counted, one per page.
        ShadowLog.clear();
        push("7");
        for (View frame : new View[] {m.findViewById(R.id.webWin), a.findViewById(R.id.webWin), overlays().get(0).findViewById(R.id.webWin)}) {
            assertEquals("ui.pushDataUI(7);", shadowOf(TestSupport.webIn(frame)).getLastEvaluatedJavascript());
        }
        assertEquals(3, ShadowLog.getLogsForTag("VSWEB").stream().filter(l -> l.msg.equals("Pushd call success")).count());
        // After the overlay is hidden the next push still reaches the main page.
        startOverlay(new Intent().putExtra("slide", "000"));
        push("8");
        assertEquals("ui.pushDataUI(8);", shadowOf(TestSupport.webIn(m.findViewById(R.id.webWin))).getLastEvaluatedJavascript());
    }

    private void push(String n) {
        // LocalBroadcastManager delivers through a main-looper handler, so idle(0) is what runs
        // the receivers.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.brileno.splashtiles.PUSHD").putExtra("pushd", n));
        idle(0);
    }
}
