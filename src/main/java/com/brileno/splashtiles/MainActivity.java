/*
 * Full-screen signage player that shows a chosen slide as a web page and lets the user pick slides
 * from an on-screen bar of buttons. handleIntent runs on create and on each new intent. It
 * rebuilds the slide buttons from the stored slides list, then sends the user to EulaActivity or
 * SyncActivity, or shows, closes or backgrounds the slide the intent names. showSlide either loads
 * the slide page into the SplashWebController or hands off to APIPActivity. Key, touch and back
 * input open the navigation drawer or toggle the source bar, whose auto-hide osdTimer drives, and
 * push messages from a local broadcast go on into the web page.
 */
package com.brileno.splashtiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.messaging.ADM;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends DrawerActivity {
    private HorizontalScrollView sourceScroll;
    private LinearLayout sourceLayout;
    private FrameLayout webWindow;
    private Button toggleButton;
    private FrameLayout previewWindow;
    private TextView previewText;
    private SplashWebController webPanel;
    /**
     * Name of the slide on screen; closeWeb resets it to an empty string.
     */
    private String currentSlide;
    /**
     * Slide that was on screen when the activity stopped, which onRestart shows again; empty means
     * there is nothing to restore.
     */
    private String stoppedSlide = "";
    private ArrayList<Button> sourceButtons;
    private ArrayList<String> slideNames;
    /**
     * Non-null while the source bar is shown and counting down to its auto-hide.
     */
    private CountDownTimer osdTimer;
    /**
     * Index into sourceButtons of the highlighted slide, -1 before any choice has been made.
     */
    private int selectedIndex;
    private boolean showHints;
    private LocalBroadcastManager broadcastManager;
    /**
     * Touch-down position, kept so ACTION_UP can measure how far the swipe travelled.
     */
    private float mx = 0, my = 0;

    private void startOverlayService() {
        Intent intent = new Intent(this, OverlayService.class);
        intent.putExtra("slide", "000");
        startService(intent);
    }

    /**
     * Recreates the web view, then loads url with a scale chosen from screen density and the
     * stored basicauth credentials. All settings are applied before startLoading so that the new
     * load uses them.
     */
    private void openWebPage(SplashWebController wp, String url) {
        DisplayMetrics metrics = new DisplayMetrics();

        wp.recreateWebView();
        wp.setUrl(url);
        wp.setFocusOnLoad(true);
        wp.setTransparentBackground(false);
        wp.setUseWideViewport(false);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Any density above 1.1 gets scale 150 and the rest get 100; for example, density 2.0
        // gives 150 and density 1.0 gives 100.
        if (metrics.density > 1.7) {
            wp.setInitialScale(150);
        } else if (metrics.density > 1.1) {
            wp.setInitialScale(150);
        } else {
            wp.setInitialScale(100);
        }

        PrefsStore prefs = new PrefsStore(getApplicationContext());
        wp.setCredentials(prefs.getString("basicauth"));

        Log.d("Main", "Density " + metrics.density + " Open web " + url);
        wp.startLoading();
    }

    /**
     * Routes remote-control keys before normal dispatch. In picture-in-picture every key is
     * consumed. With the drawer open, focus is pulled back to the drawer list. Otherwise any D-pad
     * key toggles the source bar.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        Log.d("Main", "Key Dispatch called " + keyCode);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            Log.d("Main", "PIP mode, ignoring");
            return true;
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerList = findViewById(R.id.left_drawer);

            // If the drawer list already has focus, the key falls through to normal handling, so
            // it can move within the list.
            if (!drawerList.isFocused()) {
                drawerList.requestFocus();
                Log.d("Main", "Returning focus to drawerlist");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            toggleOsd();
        }

        // LEFT on key-down while the toggle button has focus opens the drawer instead of moving
        // focus. This test runs after the D-pad toggle above, so the bar is toggled as well.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && toggleButton.hasFocus() && event.getAction() == KeyEvent.ACTION_DOWN) {
            drawerLayout.openDrawer(Gravity.START);
            drawerList = findViewById(R.id.left_drawer);
            drawerList.requestFocus();

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Recognises three edge swipes, each measured from the touch-down point to the touch-up point
     * as a fraction of the window. Down from the top toggles the source bar, right from the left
     * edge opens the drawer, and left from the right edge moves to the next slide.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)  {
        int mType = event.getAction();

        Log.d("Main", "Touch Dispatch called " + mType);

        // Only the down position is recorded; later actions are measured against the stored mx and
        // my.
        if (mType == MotionEvent.ACTION_DOWN) {
            mx = event.getX();
            my = event.getY();
        }

        if ((!drawerLayout.isDrawerOpen(Gravity.START)) && (mType == MotionEvent.ACTION_UP)) {
            float xd = event.getX() - mx;
            float yd = event.getY() - my;
            float dw = getWindow().getDecorView().getWidth();
            float dh = getWindow().getDecorView().getHeight();

            // Example on a 1920x1080 window: a touch that starts above y 86.4 (8%) and moves down
            // more than 162 pixels (15%) toggles the bar.
            if (yd > (dh * 0.15f) && my < dh * 0.08f) {
                toggleOsd();
                return true;
            }

            // Rightward swipe from the left edge opens the drawer.
            if (xd > (dw * 0.15f) && mx < (dw * 0.08f)) {
                if (mx < (dw * 0.08f)) {
                    drawerLayout.openDrawer(Gravity.START);
                    drawerList = findViewById(R.id.left_drawer);
                    drawerList.requestFocus();

                    return true;
                }
            } else if (-xd > (dw * 0.15f) && (mx > (dw * 0.92f))) {
                moveSelection(1);
                return true;
            }
        }

        // Touches that match none of these gestures go to normal dispatch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Rebuilds the slide buttons from the stored slides list and sets up the toggle button from
     * the allowpip setting; the bar is left hidden.
     */
    public void populateSources() {
        int MAX_SOURCES = getApplicationContext().getResources().getInteger(R.integer.max_sources);

        // On the first call from onCreate sourceButtons is empty, so this loop does not use
        // sourceLayout before it is looked up below.
        for (int i = 0; i < sourceButtons.size(); i++) {
            sourceLayout.removeView(sourceButtons.get(i));
        }

        sourceButtons.clear();
        // The capacity is max_sources plus one, but it is only an initial size: the loop below
        // adds one button per stored slide whatever the count.
        sourceButtons = new ArrayList<>(++MAX_SOURCES);

        PrefsStore prefs = new PrefsStore(getApplicationContext());
        boolean allowPip = prefs.getBoolean("allowpip");

        // Without allowpip the toggle button has no text and a click does nothing. With it, a
        // click stops any running macro and reopens currentSlide in picture-in-picture.
        if (!allowPip) {
            toggleButton.setText("");
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
        } else {
            toggleButton.setText("PIP");
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MacroRunner runner = MacroRunner.getInstance(getApplicationContext());

                    runner.stopMacro();
                    showSlide(currentSlide, true);
                }
            });
        }

        slideNames = prefs.getStringList("slides");

        sourceLayout = findViewById(R.id.sourceListView);

        for (int i = 0; i < slideNames.size(); i++) {
            sourceButtons.add(new Button(this));
            sourceButtons.get(i).setElevation(11f * getApplicationContext().getResources().getDisplayMetrics().density);
            sourceButtons.get(i).setText(slideNames.get(i));
            sourceButtons.get(i).setTextColor(getResources().getColorStateList(R.color.mybutton));

            // Each click repaints every button in the default color, marks the clicked one red,
            // records its index, stops any macro and loads the slide named by the button text.
            sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int index = 0;
                    Button button = (Button) view;

                    for (index = 0; index < sourceButtons.size(); index++) {
                        sourceButtons.get(index).setTextColor(getResources().getColorStateList(R.color.mybutton));

                        if (sourceButtons.get(index) == button) {
                            selectedIndex = index;
                            sourceButtons.get(index).setTextColor(Color.RED);
                        }
                    }

                    MacroRunner runner = MacroRunner.getInstance(getApplicationContext());

                    runner.stopMacro();
                    showSlide(button.getText().toString(), false);
                    Log.d("Main", "Button done");
                }
            });

            sourceLayout.addView(sourceButtons.get(i));
        }

        // The bar stays hidden until showOsd makes it visible.
        sourceScroll.setVisibility(View.GONE);
    }

    /**
     * Decides what this intent shows, and the order matters. The buttons are rebuilt first and the
     * license check comes next. An empty slide list then goes to SyncActivity. Finally the slide
     * is read from a splashtiles URI, or from the slide, close and pip extras.
     */
    public void handleIntent() {
        int totalSourcesInt;

        populateSources();

        Intent intent;

        if (EulaActivity.isEulaAccepted(getApplicationContext())) {
            PrefsStore prefs = new PrefsStore(getApplicationContext());
            ArrayList<String> slides = prefs.getStringList("slides");
            String authToken = "";

            totalSourcesInt = slides.size();

            // No slides are stored yet, so SyncActivity is opened instead. Its browsertoken comes
            // from the managed app restrictions or, failing that, from the intent extra.
            if (totalSourcesInt < 1) {
                RestrictionsManager rMgr = (RestrictionsManager)getSystemService(RESTRICTIONS_SERVICE);
                Bundle androidDeviceRestrictions = rMgr.getApplicationRestrictions();

                if (androidDeviceRestrictions != null && androidDeviceRestrictions.containsKey("browsertoken")) {
                    authToken = androidDeviceRestrictions.getString("browsertoken");
                } else {
                    authToken = "";
                }

                if (authToken == null || authToken.length() < 3) {
                    authToken = getIntent().getStringExtra("browsertoken");
                }

                // Tokens of four or more characters are forwarded; otherwise SyncActivity starts
                // with no token.
                if (authToken != null && authToken.length() > 3) {
                        Intent sync = new Intent(getApplicationContext(), SyncActivity.class);
                        sync.putExtra("browsertoken" , authToken);
                        startActivity(sync);
                } else {
                    startActivity(new Intent(getApplicationContext(), SyncActivity.class));
                }

                return;
            }

            // showHints is set only on a launcher start. It is cleared after one toast so that
            // later intents do not repeat the hint.
            if (showHints || getIntent().getBooleanExtra("showhints", false)) {
                showHints = false;
                Toast hint = Toast.makeText(getApplicationContext(), "Use your remote LEFT arrow or BACK key to access the menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG);
                hint.show();
            }

            String shutdown = null, slide;
            boolean pip = false;
            Uri uri = getIntent().getData();

            // For a splashtiles URI with a path, the last segment names the slide and the close
            // and pip extras are not read.
            if (uri != null && !uri.getPathSegments().isEmpty() && uri.getScheme().equals("splashtiles")) {
                slide = uri.getLastPathSegment();
            } else {
                shutdown = getIntent().getStringExtra("close");
                slide = getIntent().getStringExtra("slide");
                pip = getIntent().getBooleanExtra("pip", false);
            }

            // When no slide is named, the first stored slide is shown.
            if (slide == null) {
                if (slideNames.size() > 0) {
                    slide = slideNames.get(0); // just default to first loaded
                } else {
                    // no schedule yet
                    closeWeb();
                    intent = new Intent(getApplicationContext(), SyncActivity.class);
                    startActivity(intent);
                    return;
                }
            }

            // A close extra wins over any slide: the page is closed, the overlay service starts
            // with slide 000 and the activity finishes.
            if (shutdown != null) {
                closeWeb();
                startOverlayService();
                closeActivity();
                return;
            }

            if (slide == null) {
                return;
            }

            // Resetting the panel before each load keeps the previous page from staying behind the
            // new one.
            closeWeb(); // clear stage between view loads

            // Slide 000 means no slide on this screen: the overlay service is started and the home
            // screen is brought to the front instead.
            if (!slide.equals("000")) {
                applyRotation();
                showSlide(slide, pip);
            } else {
                startOverlayService();
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory( Intent.CATEGORY_HOME );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            intent = new Intent(getApplicationContext(), EulaActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Resets the web panel if one exists and clears currentSlide; onStop reads currentSlide before
     * calling this.
     */
    public void closeWeb() {
        if (webPanel != null) {
            Log.d("Main", "Closing web");
            webPanel.reset(true);
        }

        currentSlide = "";
    }

    /**
     * Locks orientation from the orientation extra, given in degrees: 0 is landscape, 90 portrait,
     * 180 reverse landscape and 270 reverse portrait. Any other value, including the -1 default
     * when the extra is missing, leaves the orientation unchanged.
     */
    public void applyRotation() {
        int actLock;
        Intent intent = getIntent();
        int requestedOrientation = intent.getIntExtra("orientation", -1);

        Log.d("Main", "requests rotation=" + requestedOrientation);

        if (requestedOrientation == 0) {
            actLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (requestedOrientation == 180) {
            actLock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (requestedOrientation == 90) {
            actLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (requestedOrientation == 270) {
            actLock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            return;
        }
        setRequestedOrientation(actLock);
    }

    public void closeActivity() {
        closeWeb();
        finish();
    }

    /**
     * Slides the source bar up by its own height while fading it out over 800 ms, then sets it
     * GONE when the animation ends.
     */
    public void hideOsd() {
        Log.d("Main", "Hide OSD");

        previewWindow.requestFocus();

        AlphaAnimation sourceFade = new AlphaAnimation(1.0f, 0.0f);
        sourceFade.setDuration(800);

        sourceFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (sourceScroll != null) {
                    sourceScroll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // fillAfter holds the faded, shifted state after the animation ends, so the bar does not
        // flash back before it is set GONE.
        sourceFade.setFillAfter(true);

        TranslateAnimation slideUp = new TranslateAnimation(0f, 0f, 0f, -(sourceScroll.getHeight()));
        slideUp.setDuration(800);
        slideUp.setFillAfter(true);

        // Slide the source bar up while fading it out
        AnimationSet hideSet = new AnimationSet(true);
        hideSet.setInterpolator(new AccelerateInterpolator());
        hideSet.setRepeatCount(0);
        hideSet.addAnimation(slideUp);
        hideSet.addAnimation(sourceFade);

        sourceScroll.startAnimation(hideSet);
    }

    /**
     * Back first walks the web page's history when the web view has focus. When there is no
     * history, or the web view lacks focus, it opens the drawer rather than leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (webPanel != null && webPanel.isWebViewFocused()) {
            if (webPanel.canGoBack()) {
                webPanel.goBack();
            } else {
                drawerLayout.openDrawer(Gravity.START);
                drawerList = findViewById(R.id.left_drawer);
                drawerList.requestFocus();
            }
        } else {
            drawerLayout.openDrawer(Gravity.START);
            drawerList = findViewById(R.id.left_drawer);
            drawerList.requestFocus();
        }
    }

    /**
     * Gets local broadcasts with the PUSHD action while registered between onStart and onStop;
     * intents without a pushd string are dropped.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String message = i.getStringExtra("pushd");

            if (message != null) {
                onPushMessage(message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentSlide = "";
        selectedIndex = -1;
        Intent intent = getIntent();
        Set<String> categories = intent.getCategories();
        // Only a start from the launcher or the leanback launcher counts. Such a start also
        // registers with ADM where the class exists and turns on the one-time hint.
        boolean isAppStartedByLauncherIcon = Intent.ACTION_MAIN.equals(intent.getAction())
                && categories != null
                && (categories.contains(Intent.CATEGORY_LAUNCHER) || categories.contains(Intent.CATEGORY_LEANBACK_LAUNCHER));

        if (isAppStartedByLauncherIcon) {
            if (EulaActivity.isAmazonDevice()) {
                ADM admNew = new ADM(getApplicationContext());
                final String pendingRegistration = admNew.getRegistrationId();

                if (pendingRegistration == null) {
                    admNew.startRegister();
                }
            }

            showHints = true;
        } else {
            showHints = false;
        }

        // On API 27 and above the activity shows over the lock screen and turns the screen on; the
        // window flags below also keep the screen on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.mainactivity);
        osdTimer = null;

        sourceScroll = findViewById(R.id.sourceList);
        toggleButton = findViewById(R.id.tbutton);
        toggleButton.setTextColor(getResources().getColorStateList(R.color.mybutton));

        webWindow = findViewById(R.id.webWin);
        previewWindow = findViewById(R.id.previewWin);
        previewText = findViewById(R.id.previewText);
        previewText.setText("");
        previewText.setTextColor(getResources().getColor(R.color.transparent));
        previewText.setBackgroundColor(getResources().getColor(R.color.transparent));
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        previewText.setGravity(Gravity.CENTER_VERTICAL);
        previewText.setVisibility(View.GONE);

        // webPanel stays null if the layout has no webWin view; closeWeb and onDestroy check for
        // that.
        if (webWindow != null) {
            webPanel = new SplashWebController(getApplicationContext(), webWindow, 0, false);
        }

        // Must be set before handleIntent, because populateSources iterates over and clears this
        // list.
        sourceButtons = new ArrayList<>(0);

        handleIntent();
    }

    @Override
    protected void onDestroy() {
        int i;

        for (i = 0; i < sourceButtons.size(); i++) {
            sourceLayout.removeView(sourceButtons.get(i));
        }

        sourceButtons.clear();
        closeWeb();

        if (webPanel != null) {
            webPanel.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handleIntent and applyRotation read the new intent's extras rather than
        // those of the intent that first started the activity.
        setIntent(intent);
        // Closing the drawer first lets the newly requested slide show without the menu over it.
        drawerLayout.closeDrawer(Gravity.START);
        handleIntent();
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
    protected void onStart() {
        // Registers for push messages each time the activity becomes visible; onStop undoes this.
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter pushFilter = new IntentFilter("com.brileno.splashtiles.PUSHD");
        broadcastManager.registerReceiver(pushReceiver, pushFilter);
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the slide that onStop closed, if one was showing.
        if (!stoppedSlide.isEmpty()) {
            showSlide(stoppedSlide, false);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling the timer keeps a pending hideOsd from running while the activity is stopped.
        if (osdTimer != null) {
            osdTimer.cancel();
            osdTimer = null;
        }

        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(pushReceiver);
        }

        // The page is closed while stopped; onRestart shows this slide again.
        stoppedSlide = currentSlide;
        // closeWeb clears currentSlide, so it must run after the value is saved.
        closeWeb();

        super.onStop();
    }

    /**
     * Shows the bar with animation when no timer is running, and otherwise refreshes it without
     * animation. In both cases a new 5-second timer starts, so the bar hides 5 seconds after the
     * last toggle; for example, D-pad presses 3 seconds apart keep it on screen.
     */
    public void toggleOsd() {
        if (osdTimer == null) {
            Log.d("Main", "Show OSD");
            showOsd(true);
        } else {
            showOsd(false);
            osdTimer.cancel();
            osdTimer = null;
        }

        // onTick does nothing. onFinish hides the bar and clears osdTimer, so the next toggle
        // animates the bar in again.
        osdTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.d("Main", "Hide OSD");
                hideOsd();
                osdTimer = null;
            }
        };

        osdTimer.start();
    }

    public void onPushMessage(String message) {
        webPanel.pushData(message);
    }

    /**
     * Records the slide as current, then takes one of two paths. It either starts APIPActivity
     * with the slide and finishes this activity, or loads the display page. That page's URL
     * carries the URL-encoded slide name and the device GUID as its token.
     */
    public void showSlide(String displayThis, boolean pipMode) {
        String devToken = DeviceUtils.getDeviceGuid(getApplicationContext());
        currentSlide = displayThis;

        if (pipMode) {
            Intent pipIntent = new Intent(getApplicationContext(), APIPActivity.class);
            pipIntent.putExtra("slide", displayThis);
            startActivity(pipIntent);
            finish();
        } else {
            String webURL = "https://signage.example/app/display.php?slide=" + Uri.encode(displayThis) + "&token=" + devToken;
            openWebPage(webPanel, webURL);
        }
    }

    /**
     * Moves the selection by direction with wraparound and clicks that button so its listener
     * loads the slide. Example: with 3 buttons, index 2 plus 1 gives 0, and the starting index -1
     * plus 1 also gives 0.
     */
    public void moveSelection(int direction) {
        int newP = selectedIndex + direction;
        int total = sourceButtons.size();
        if (total == 0) {
            return; // no slides to move to
        }

        if (newP < 0) {
            newP = total - 1;
        } else if (newP >= total) {
            newP = 0;
        }

        // callOnClick runs the button's own listener, which updates selectedIndex and the
        // highlight.
        sourceButtons.get(newP).callOnClick();
        toggleOsd();
    }

    /**
     * direct is true when the bar is being newly shown. Focus then goes to the toggle button, and
     * the bar slides down by its height while fading in over 800 ms. Otherwise the alpha is just
     * set to 1.
     */
    public void showOsd(boolean direct) {
        Log.d("Main", "Unhide OSD");

        if (direct) {
            toggleButton.requestFocus();
        }

        // sourceLayout is only set once populateSources has run.
        if (sourceLayout != null) {
            sourceScroll.setVisibility(View.VISIBLE);
            sourceScroll.bringToFront();

            if (direct) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(800);
                fadeIn.setFillAfter(true);

                TranslateAnimation slideDown = new TranslateAnimation(0f, 0f, -(sourceScroll.getHeight()), 0f);
                slideDown.setDuration(800);
                slideDown.setFillAfter(true);

                // Slide the source bar down while fading it in
                AnimationSet showSet = new AnimationSet(true);
                showSet.setInterpolator(new AccelerateInterpolator());
                showSet.setRepeatCount(0);
                showSet.addAnimation(slideDown);
                showSet.addAnimation(fadeIn);

                sourceScroll.startAnimation(showSet);
            } else {
                sourceScroll.setAlpha(1.0f);
            }
        }
    }
}
