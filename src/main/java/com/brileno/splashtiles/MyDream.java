/*
 * Screen-saver dream that shows one web slide full screen without user interaction. When attached
 * to its window, it builds a SplashWebController on the layout's web frame. It then picks a slide
 * from stored preferences: either a named slide or a random entry from the stored slide list.
 * Finally it loads that slide's display URL through openUrl.
 */
package com.brileno.splashtiles;

import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Random;

public class MyDream extends DreamService {
    private SplashWebController webWindow;
    private FrameLayout webFrame;
    private ArrayList<String> slides;

    public MyDream() {
    }


    /**
     * The web view is recreated before each load, so the settings applied here start from a fresh
     * view. Loading starts only after the URL, focus, background, viewport and scale are all set.
     */
    private void openUrl(SplashWebController wWin, String url) {
        wWin.recreateWebView();
        wWin.setUrl(url);
        wWin.setFocusOnLoad(false);
        wWin.setTransparentBackground(false);
        wWin.setUseWideViewport(false);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        // Any density above 1.1 gets scale 150 (for example 1.5 or 2.0); a density of 1.0 gets
        // 100.
        if (dm.density > 1.7 || dm.density > 1.1) {
            wWin.setInitialScale(150);
        } else {
            wWin.setInitialScale(100);
        }
        Log.d("Dream", "Density " + dm.density + " Open web "+ url);
        wWin.startLoading();
    }

    public void showSlide(String slide, boolean runScript) {
        String url = "https://signage-host.example/slides/display.php?"+"slide="+slide+"&token="+ DeviceUtils.getDeviceGuid(getApplicationContext());
        openUrl(webWindow, url);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);
        setContentView(R.layout.dream);
        webFrame = findViewById(R.id.webWin);
        webWindow = new SplashWebController(getApplicationContext(), webFrame, getApplicationContext().getResources().getDisplayMetrics().density*3.0F, false);

        PrefsStore pref = new PrefsStore(getApplicationContext());
        slides = pref.getStringList("slides");

        String dscreen = pref.getString("dreamscreen");

        // An empty or "Random" preference picks one stored slide at random. With no stored slides,
        // it falls back to "index".
        if (dscreen.isEmpty() || dscreen.equals("Random")) {
            if (slides.size() > 0) {
                Random r = new Random();
                int i = r.nextInt(slides.size());
                dscreen = slides.get(i);
            } else {
                dscreen = "index";
            }
        }

        showSlide(dscreen, false);
    }
}
