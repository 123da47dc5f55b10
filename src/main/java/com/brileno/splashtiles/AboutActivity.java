/*
 * Shows the device name on a screen that shares the DrawerActivity navigation drawer and keeps
 * that drawer reachable by remote or touch. A touch held longer than one second, the LEFT key or
 * BACK opens the drawer and focuses its list. While the drawer is open, a key press first pulls
 * focus back to that list.
 */
package com.brileno.splashtiles;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

// Shows information about this device
public class AboutActivity extends DrawerActivity {


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // A long press is measured at ACTION_UP as event time minus down time. A release 1200 ms
        // after touch-down opens the drawer, while an 800 ms press passes through to the views.
        int action = event.getAction();
        Log.d("About","Touch Dispatch called " + action);

        // While the drawer is open, touches go through unchanged so its items can be tapped.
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
     * BACK never leaves this screen. It opens the drawer and skips super.
     */
    @Override
    public void onBackPressed() {
        drawerLayout.openDrawer(GravityCompat.START);
        drawerList = findViewById(R.id.left_drawer);
        drawerList.requestFocus();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        TextView labelname = findViewById(R.id.aboutdname);
        // The name comes from DeviceUtils and is also written to the log.
        labelname.setText(DeviceUtils.getDeviceName(getApplicationContext()));
        Log.d("About", "setting dname " + DeviceUtils.getDeviceName(getApplicationContext()));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Once the list already has focus, the key falls through to super so the list handles it
        // normally.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // while the drawer is open, keep key focus on the drawer list
            drawerList = findViewById(R.id.left_drawer);
            if (!drawerList.isFocused()) {
                drawerList.requestFocus();
                Log.d("About", "Returning focus to drawerlist");
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            // LEFT key opens the drawer menu

            drawerLayout.openDrawer(GravityCompat.START);
            drawerList = findViewById(R.id.left_drawer);
            drawerList.requestFocus();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


}
