/*
 * Shows the web page given by the "url" extra in a SplashWebController and offers the shared
 * navigation drawer. onCreate builds the controller and loads the URL, and onNewIntent swaps the
 * intent, closes the drawer and loads again. onStop resets the page and onRestart loads it anew.
 * Three fixed URL prefixes get a toast hint about the menu. Any other URL loads only when the
 * drawer view is in touch mode. BACK moves back in the page history when the web view has focus
 * and can go back, and otherwise opens the drawer.
 */
package com.brileno.splashtiles;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

// Shows the web page passed in the intent
public class BrowserActivity extends DrawerActivity {


    private FrameLayout previewWindow;
    private FrameLayout webWindow;
    private CountDownTimer durationTimer;
    /**
     * Built once in onCreate and reused for every load. closeWeb only resets it, and onDestroy
     * finally destroys it.
     */
    private SplashWebController webController;

    /**
     * Recreates the web view before each load and passes true to setFocusOnLoad, unlike the
     * picture-in-picture slide, which passes false.
     */
    private void openWeb(SplashWebController wc, String nextUrl) {
        wc.recreateWebView();
        wc.setUrl(nextUrl);
        wc.setFocusOnLoad(true);
        wc.setTransparentBackground(false);
        Log.d("Browser", "Open web " + nextUrl);
        wc.startLoading();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        Log.d("Browser","Key Dispatch called " + keyCode);

        // Keys reach this method before any view does, so the drawer and BACK rules here apply
        // even when the page has focus.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // while the drawer is open, keep key focus on the drawer list
            drawerList = findViewById(R.id.left_drawer);
            if (!drawerList.isFocused()) {
                drawerList.requestFocus();
                Log.d("Browser", "Returning focus to drawerlist");
                return true;
            }

        } else
        if (keyCode == KeyEvent.KEYCODE_BACK) {

           // handle backkey event to go to navigation

            onBackPressed();
            // BACK is consumed here and routed to onBackPressed, so it never reaches the default
            // handling.
            return true;
        }

        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();
        Log.d("Browser","Touch Dispatch called " + action);

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            return super.dispatchTouchEvent(event);

        } else
        if ((action == MotionEvent.ACTION_UP) && ((event.getEventTime() - event.getDownTime()) > 1000)) {

            // long press opens the drawer menu
            drawerLayout.openDrawer(GravityCompat.START);
            drawerList = findViewById(R.id.left_drawer);
            drawerList.requestFocus();
            return true;
        }

        return super.dispatchTouchEvent(event);

    }

    /**
     * Expects a "url" extra. A URL with one of the listed prefixes shows the menu hint and then
     * loads. Any other URL on a device not in touch mode shows the touchscreen hint and returns
     * before closeWeb, so the earlier page stays as it was.
     */
    public void loadIntentUrl() {

        String nextUrl = getIntent().getStringExtra("url");

            if (nextUrl.startsWith("https://app-host.example/console/register.php") ||
                    nextUrl.startsWith("https://signage-host.example/help") ||
                    nextUrl.startsWith("https://app-server.example/console/server/deviceregbyid.php")) {
                Toast toast = Toast.makeText(getApplicationContext(), "Use your remote BACK key to access the navigation menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG);
                toast.show();
            }
            else
             if (!drawerLayout.isInTouchMode()) {
                 // other pages need touch input, so non-touch devices only get a hint
                 Toast toast = Toast.makeText(getApplicationContext(), "This device must have a touchscreen or wireless mouse to access the Dashboard (use PC or tablet).  Please use the BACK key to exit to navigation.", Toast.LENGTH_LONG);
                 toast.show();
                 return;
             }


            // closeWeb only resets the controller, so openWeb reuses the same instance.
            closeWeb();
            openWeb(webController, nextUrl);


    }
    /**
     * Only resets the page. The controller itself survives stop and restart until onDestroy.
     */
    public void closeWeb() {
        if (webController != null) {
            Log.d("Browser", "Closing web");
            webController.reset(true);
        }

    }


    /**
     * BACK never finishes this activity. When the page has no history to go back to, the drawer
     * opens instead.
     */
    @Override
    public void onBackPressed() {

        // otherwise forward back to webview if it is focused
        if ((webController.isWebViewFocused()) && (webController.canGoBack())) {
            Log.d("Browser", "Back sent to webview");
            webController.goBack();
        }
        else {
            drawerLayout.openDrawer(GravityCompat.START);
            drawerList = findViewById(R.id.left_drawer);
            drawerList.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browseractivity);
        durationTimer = null;
        // set up the web views

        previewWindow = findViewById(R.id.previewWin);
        webWindow = findViewById(R.id.webWin);

        // The controller is created only when the layout has previewWin, although the page itself
        // goes into webWin.
        if (previewWindow != null) {

                // The third argument scales with screen density, so a density of 2.0 gives 6.0.
                webController = new SplashWebController(getApplicationContext(), webWindow,  getApplicationContext().getResources().getDisplayMetrics().density * 3.0f, false);

        }

        loadIntentUrl();

    }

    @Override
    protected void onDestroy() {
        closeWeb();
        if (webController != null)
            webController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        // The drawer is closed so the newly loaded page is visible.
        drawerLayout.closeDrawer(GravityCompat.START);
        loadIntentUrl();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The page was closed in onStop.
        loadIntentUrl();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancelled and cleared here if set, before the page is reset.
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }

        closeWeb();

        super.onStop();
    }


}
