/*
 * Shows one web slide in an Android picture-in-picture window and then hands control back to
 * MainActivity. onCreate waits for the first layout pass before it calls startPip. startPip closes
 * any earlier page and enters picture-in-picture on API 24 and up. It then loads the slide named
 * by the "slide" extra through a new SplashWebController, and an optional "dur" extra ends the
 * activity after that many seconds. Local broadcasts with a "pushd" extra, received between
 * onStart and onStop, are forwarded to the page. After startPip has run, the next onResume starts
 * MainActivity with the current slide, unless onStop has cleared the flag first.
 */
package com.brileno.splashtiles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class APIPActivity extends Activity {

    /**
     * Null whenever no time limit is running. It is cancelled and cleared by startPip, onResume
     * and onDestroy, and cleared by its own onFinish.
     */
    private CountDownTimer durationTimer;
    /**
     * Set by startPip, cleared in onCreate and onStop, and cleared again after onResume has
     * relaunched MainActivity.
     */
    private boolean pendingReturn;
    /**
     * Copied from the "slide" extra in loadWebPage and emptied by closeWeb, so onResume must read
     * it before calling closeWeb.
     */
    private String currentSlide;
    private FrameLayout webWindow;
    private SplashWebController webController;
    private RelativeLayout rootLayout;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered only between onStart and onStop. Intents without a "pushd" extra are ignored, and
     * handlePush drops data when no page is open.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String pushd = intent.getStringExtra("pushd");
            if (pushd != null)
                handlePush(pushd);
        }
    };

    /**
     * The web view is recreated before every load, so each slide starts on a new view. The URL
     * combines the slide id with the device GUID as a token, and the "basicauth" value from
     * PrefsStore is passed as credentials. All settings are applied before startLoading.
     */
    private void loadWebPage(SplashWebController wc) {
        wc.recreateWebView();

        String token = DeviceUtils.getDeviceGuid(getApplicationContext());
        currentSlide = getIntent().getStringExtra("slide");
        String nextUrl = "https://app-host.example/app/display.php?slide="  + currentSlide + "&token=" + token;

        wc.setUrl(nextUrl);
        wc.setFocusOnLoad(false);
        wc.setTransparentBackground(false);

        PrefsStore prefs = new PrefsStore(getApplicationContext());
        String credentials = prefs.getString("basicauth");
        wc.setCredentials(credentials);

        // the URL carries the device token, so only the slide is logged
        Log.d("APIP", "Open web slide " + currentSlide);
        wc.startLoading();

    }

    public void startPip() {
        // closeWeb destroys the controller and sets it to null, so the check below always builds a
        // fresh controller for each startPip.
        closeWeb();

        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }

        // Set before the stop check, so even the "000" path leaves the flag set until finish takes
        // effect.
        pendingReturn = true;
        // The slide value "000" finishes the activity instead of showing a slide.
        if (getIntent().getStringExtra("slide").equals("000")) {
            Log.d("APIP", "PIP Stopped");
            finish();
            return;
        }

        // enterPictureInPictureMode exists from API 24. On older versions the page loads in the
        // normal activity window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enterPictureInPictureMode();
            Log.d("APIP", "Entered PIP mode");
        }

        if (webController == null)
            webController = new SplashWebController(getApplicationContext(), webWindow, 0, false);

        loadWebPage(webController);

        // "dur" is in seconds, and 0 or a missing extra means no limit. For example, dur 30 gives
        // a 30000 ms timer whose 250 ms ticks do nothing; only onFinish acts.
        int duration =  getIntent().getIntExtra("dur", 0);

        if (duration > 0) {
            durationTimer = new CountDownTimer(duration * 1000, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Log.d("APIP", "PIP Stopped");
                    closeWeb();
                    durationTimer = null;
                    finish();
                }
            };
            durationTimer.start();
        }


    }
    /**
     * Can be called repeatedly. currentSlide is emptied even when no controller exists.
     */
    public void closeWeb() {
        currentSlide = "";
        if (webController != null) {
            Log.d("APIP", "Closing web");
            webController.reset(true);
            webController.destroy();
            webController = null;
        }

    }

    public void handlePush(String args) {
        if (webController != null)
            webController.pushData(args);
    }

    /**
     * BACK steps back in the page history only when the web view has focus and has history.
     * Otherwise the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {

        // otherwise forward back to webview if it is focused
        if (webController != null && webController.isWebViewFocused() && webController.canGoBack())
            webController.goBack();
        else
            super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingReturn = false;

        // From API 27 the activity shows over the lock screen and turns the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        setContentView(R.layout.apipactivity);

        rootLayout = findViewById(R.id.relLayout);
        webWindow = findViewById(R.id.webWin);

        // make sure web frame is laid out first
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so startPip runs once per creation. Later requests
                // arrive through onNewIntent.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                startPip();
            }
        });




    }

    @Override
    protected void onDestroy() {
        Log.d("APIP", "destroy");
        // Cancelling here keeps onFinish from calling finish and closeWeb after destruction.
        if (durationTimer != null)
            durationTimer.cancel();
        durationTimer = null;


        closeWeb();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        // Replacing the intent lets startPip and loadWebPage read the new "slide" and "dur"
        // extras.
        setIntent(i);
        startPip();
    }

    @Override
    protected void onPause() {
        Log.d("APIP", "pause");

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("APIP", "resume");

        if (pendingReturn) {
                if (durationTimer != null)
                    durationTimer.cancel();
                durationTimer = null;
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // currentSlide is read before closeWeb empties it, so MainActivity receives the
                // slide that was showing.
                i.putExtra("slide", currentSlide);
                closeWeb();
                startActivity(i);
                pendingReturn=false;
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d("APIP", "start");
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter("com.brileno.splashtiles.PUSHD");
        localBroadcastManager.registerReceiver(pushReceiver, filter);
        super.onStart();

    }

    @Override
    protected void onStop() {
        Log.d("APIP", "stop");
        // Clearing the flag means a stopped activity does not relaunch MainActivity on a later
        // resume. Unregistering pairs with the registration in onStart.
        pendingReturn=false;
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(pushReceiver);
        closeWeb();
        super.onStop();
    }


}
