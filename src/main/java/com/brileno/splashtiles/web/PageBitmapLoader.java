/*
 * Renders a page off screen and hands it as a bitmap to a waiting background thread. loadBitmap
 * posts all WebView work to the main looper. There it sizes the view to width by height without
 * attaching it to a window, and starts a check of load progress that reposts itself. A ready page
 * is drawn after settleMs and an overdue one is dropped. The caller blocks on a latch until either
 * path counts down, then reads the one-slot result array.
 */
package com.brileno.splashtiles.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Renders a web page into a bitmap in an off-screen WebView made on the main thread. The WebView's
 * load progress is checked every pollMs; once it reaches readyProgress (percent) the page is given
 * settleMs to finish drawing, then drawn. A page not ready within timeoutMs gives null.
 */
public class PageBitmapLoader {
    private final Context context;
    private final String url;
    /**
     * readyProgress is compared with WebView.getProgress(), which runs from 0 to 100, so a value
     * above 100 is never reached and every load ends in the timeout.
     */
    private final int width, height, settleMs, timeoutMs, readyProgress;
    private final boolean useCache;
    private final long pollMs;

    /** useCache false loads the page fresh from the network. */
    public PageBitmapLoader(Context context, String url, int width, int height, int settleMs, int timeoutMs,
                            boolean useCache, long pollMs, int readyProgress) {
        this.context = context;
        this.url = url;
        this.width = width;
        this.height = height;
        this.settleMs = settleMs;
        this.timeoutMs = timeoutMs;
        this.useCache = useCache;
        this.pollMs = pollMs;
        this.readyProgress = readyProgress;
    }

    /** Call from a background thread: blocks until the page is drawn, or returns null on timeout. */
    public Bitmap loadBitmap() {
        final Bitmap[] result = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The WebView is created and used only inside posts to this handler. Called on the main
        // thread, the await below would block the very looper these posts need, and the call would
        // return null after timeoutMs + settleMs.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            final WebView web = new WebView(context);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setCacheMode(useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
            // Measuring and laying out with exact sizes gives the unattached view its size, so
            // draw fills the whole width by height bitmap.
            web.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            web.layout(0, 0, width, height);
            final long start = SystemClock.uptimeMillis();
            web.loadUrl(url);
            main.post(new Runnable() {
                public void run() {
                    if (web.getProgress() >= readyProgress) {
                        main.postDelayed(() -> {
                            // ARGB_8888 takes four bytes a pixel, so 1920 by 1080 is 8,294,400
                            // bytes.
                            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            web.draw(new Canvas(b));
                            result[0] = b;
                            web.destroy();
                            done.countDown();
                        }, settleMs);
                    } else if (SystemClock.uptimeMillis() - start >= timeoutMs) {
                        web.destroy();
                        done.countDown();
                    } else {
                        main.postDelayed(this, pollMs);
                    }
                }
            });
        });
        try {
            // Waits at most timeoutMs + settleMs; if that runs out first, result[0] is still null
            // and null is returned.
            done.await(timeoutMs + settleMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        return result[0];
    }
}
