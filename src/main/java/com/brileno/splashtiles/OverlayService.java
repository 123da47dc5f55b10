/*
 * Foreground service that draws a full-screen web slide over other apps and can remove it after a
 * set time. Each start command hides any current overlay, shows the slide named in the intent
 * extras and, for a positive duration, arms a countdown that hides it again. The overlay window
 * waits for its first layout before the controller loads the slide with a transparent background.
 * While the service lives, pushed-data local broadcasts are forwarded into the open web view.
 * onDestroy unregisters the receiver, cancels the timer and removes the overlay.
 */
package com.brileno.splashtiles;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OverlayService extends Service {

    private View overlayView = null;
    private RelativeLayout overlayLayout;
    private SplashWebController webWindow;
    private FrameLayout webFrame;
    private Context context = this;
    /**
     * Pending auto-hide countdown, null when none is armed. It is cancelled and cleared on each
     * start command and on destroy.
     */
    private CountDownTimer stopTimer;

    private static String TAG = "OverlayService";

    public OverlayService() {
    }

    /**
     * Returns true below Android M, where no runtime grant exists, or when overlays are already
     * allowed. Otherwise it opens the system overlay-permission screen and returns false, so the
     * caller must try again after the user grants it. If launching that screen throws, it opens a
     * help page in BrowserActivity instead and still returns false. The page is chosen for Amazon
     * devices first, then for Android P or newer, then the default.
     */
    static boolean checkOverlayPermission(Context mContext) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!Settings.canDrawOverlays(mContext)) {
                    Log.d(TAG, "Trying to request permission");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + mContext.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                Log.d(TAG, "Permission request failed, will try to load video");
                try {
                    String page_url = "https://signage-host.example/help/permission_android8.php";
                    if (EulaActivity.isAmazonDevice()) {
                        page_url = "https://signage-host.example/help/permission_fireos.php";
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        page_url = "https://signage-host.example/help/permission_android9.php";
                    }

                    Intent i = new Intent(mContext, BrowserActivity.class);
                    i.putExtra("url", page_url);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                } catch (Exception e2) {
                    Log.e(TAG,"Could not run intent " + e2.toString());
                }

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Delivers the pushd extra from each PUSHD local broadcast to the open web view; broadcasts
     * without that extra are ignored.
     */
    private BroadcastReceiver mRunScriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("pushd");
            if (msg != null) {
                runScript(msg);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRunScriptReceiver, new IntentFilter("com.brileno.splashtiles.PUSHD"));
        // From Android O, a foreground service needs a notification channel; this one uses minimum
        // importance.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ID = "SPLASHTILESOVERL";
            NotificationChannel channel = new NotificationChannel(ID, ID, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(ID + " service");
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ID);
            builder.setContentTitle(ID);
            builder.setContentText(ID + " service running");
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            startForeground(1, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRunScriptReceiver);
        if (stopTimer != null) {
            stopTimer.cancel();
        }
        stopTimer = null;

        hideOverlay();
        Log.d(TAG, "Service stopped");
    }

    /**
     * The web view is recreated for every load. The display URL asks for transparent=true
     * alongside the transparent background set on the view, and credentials come from the
     * basicauth preference.
     */
    private void loadOverlayUrl(SplashWebController wWin, String url, boolean focusOnLoad) {

        wWin.recreateWebView();
        String webUrl = "https://signage-host.example/slides/display.php?"+"slide="+url+"&token="+DeviceUtils.getDeviceGuid(getApplicationContext());
        webUrl+="&transparent=true";
        wWin.setUrl(webUrl);
        wWin.setFocusOnLoad(focusOnLoad);
        wWin.setTransparentBackground(true);

        PrefsStore pref = new PrefsStore(getApplicationContext());
        String basicauth = pref.getString("basicauth");
        wWin.setCredentials(basicauth);

        Log.d(TAG, "Open web "+ webUrl);
        wWin.startLoading();
    }


    /**
     * Does nothing when no overlay is on screen. The controller is destroyed and nulled, so the
     * next showOverlay builds a fresh one on the new frame.
     */
    public void hideOverlay() {
        if (overlayView != null) {
            if (webWindow != null) {
                Log.d(TAG, "Closing web");
                webWindow.reset(true);
                webWindow.destroy();
                webWindow = null;
            }
            WindowManager windowManager = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE)));
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    public void showOverlay(String slide, int interactive) {
        Log.d(TAG, "Opening overlay slide " + slide + " " + interactive);
        LayoutInflater inflater = LayoutInflater.from(context);
        overlayView = inflater.inflate(R.layout.overlayactivity, null);
        overlayLayout = overlayView.findViewById(R.id.relLayout);
        webFrame = overlayView.findViewById(R.id.webWin);
        // A controller is created only when none exists. In onStartCommand, hideOverlay runs first
        // and clears it, so each overlay gets a controller bound to its freshly inflated frame.
        if (webWindow == null) {
            webWindow = new SplashWebController(getApplicationContext(), webFrame, 0, false);
        }

        // Below Android O, the older system-alert window type is used; from O on, overlays must
        // use TYPE_APPLICATION_OVERLAY.
        int layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Any interactive value above zero clears all window flags; zero or less keeps the overlay
        // unfocusable and untouchable.
        int flgs = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (interactive > 0) {
            flgs = 0;
        }

        WindowManager.LayoutParams mParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutType,
                flgs,
                PixelFormat.TRANSLUCENT);
        WindowManager wm = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE)));
        wm.addView(overlayView, mParam);
        final boolean focusOnLoad = interactive > 0;
        // Loading waits for the first global layout so the web view has its real size. The
        // listener removes itself at once, so later layouts do not reload the slide.
        overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                loadOverlayUrl(webWindow, slide, focusOnLoad);
            }
        });
    }

    // calls on web window
    public void runScript(String script) {
        if (webWindow != null) {
            webWindow.pushData(script);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the channel and foreground setup on every start command; creating a channel with
        // an existing ID does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ID = "SPLASHTILESOVERL";
            NotificationChannel channel = new NotificationChannel(ID, ID, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(ID + " service");
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ID);
            builder.setContentTitle(ID);
            builder.setContentText(ID + " service running");
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            startForeground(1, builder.build());
        }

        // Any earlier countdown is cancelled and the old overlay removed first, so a new command
        // fully replaces the previous one.
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }

        hideOverlay();
        if (intent!=null) {
            String msg = intent.getStringExtra("slide");
            int duration = intent.getIntExtra("dur",0);
            int interactive = intent.getIntExtra("interactive",0);
            // A slide of "000" shows nothing, so such a command only clears the current overlay.
            if (msg!=null && !msg.equals("000")) {
                showOverlay(msg, interactive);
            }
            if (duration>0) {
                // Duration is in seconds, so dur 30 gives a 30000 ms countdown. The 250 ms ticks
                // do nothing; only onFinish hides the overlay.
                stopTimer = new CountDownTimer(1000*duration, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        Log.d(TAG, "PIP Stopped");
                        hideOverlay();
                        stopTimer = null;
                    }
                };
                stopTimer.start();
            }
        }
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which the check above handles.
        return START_STICKY;
    }


}
