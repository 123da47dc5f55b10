/*
 * A RelativeLayout that sees key and touch events before its children. Releasing back or home, or
 * swiping right from the left edge, starts OverlayService with slide "000"; all other events pass
 * on unchanged.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class touchview extends RelativeLayout {

    /**
     * Recorded on ACTION_DOWN and compared with the ACTION_UP position to detect the swipe.
     */
    private float downX;
    private float downY  = 0;

    private Context context;
    static String TAG = "touchview";


    public touchview(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Set up the ability to receive focus here
        setup(context);
    }
    private void startOverlay(){
        Intent i = new Intent(context, OverlayService.class);
        i.putExtra("slide", "000");
        context.startService(i);
    }
    /**
     * Focusability lets key events reach dispatchKeyEvent, and children get the first chance at
     * focus.
     */
    private void setup(Context context){
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setEnabled(true);
        this.context = context;


    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        Log.d(TAG, "Key Dispatch called "+code);
        //Back and home, once released, open the overlay
        if (code == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_UP) startOverlay();
            // Both press and release are consumed, so children never see back or home; the overlay
            // starts only on release, once per press.
            return true;
        }if (code == KeyEvent.KEYCODE_HOME){
            if (event.getAction() == KeyEvent.ACTION_UP) startOverlay();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();

        Log.d(TAG, "Touch Dispatch called " + action);//Int ACTION_DOWN has a value of 0 and ACTION_UP has a value of 1
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (action == MotionEvent.ACTION_UP) {
            //Try to calculate the change in position and see if the user swiped from the left of the screen towards the right
            float upX = event.getX();
            float upY = event.getY();
            float deltaX = upX - downX;
            float deltaY = upY - downY;

            // Downward travel may be at most 150 px, while any upward travel passes. Down at
            // (10,400) and up at (200,420) give deltaX 190 and deltaY 20, so the overlay starts
            // and the event is consumed.
            if (deltaY <= 150) { // Check it did not move too much down
                if (downX < 30 && deltaX > 150) { //If from left edge and more than 150 pixels
                    startOverlay();
                    return true;
                }
            }
        }

        //Send the event along anyway
        return super.dispatchTouchEvent(event);
    }
}
