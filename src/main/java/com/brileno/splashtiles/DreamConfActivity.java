/*
 * Lets the user pick which stored slide, or "Random", the screen saver shows, and saves the choice
 * straight away. loadSlides reads the slide list and the "dreamscreen" value from PrefsStore and
 * fills a spinner with "Random" first. It writes each selection back to "dreamscreen" and
 * preselects the entry that matches the saved value, ignoring case. It runs in onCreate and again
 * in onResume. Long press, LEFT or BACK opens the drawer, and key presses while it is open return
 * focus to its list.
 */
package com.brileno.splashtiles;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import java.util.ArrayList;

// Lets the user pick the slide shown as the screen saver
public class DreamConfActivity extends DrawerActivity {

    private Spinner slideSpinner;
    /**
     * Index 0 is always "Random", so spinner positions sit one past the stored list. Stored
     * ["A","B"] becomes ["Random","A","B"], and position 2 is "B".
     */
    private ArrayList<String> slides;
    private String selectedSlide;


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();
        Log.d("DreamConf","Touch Dispatch called " + action);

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
     * Re-reads PrefsStore and rebuilds the adapter on each call, so the spinner shows the stored
     * list and selection as they are at that moment.
     */
    public void loadSlides() {

        final PrefsStore prefs = new PrefsStore(getApplicationContext());

        slides = prefs.getStringList("slides");
        slides.add(0, "Random");

        selectedSlide = prefs.getString("dreamscreen");

        slideSpinner = findViewById(R.id.dream_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, slides);

        slideSpinner.setAdapter(adapter);

        slideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each selection, including one made by setSelection below, is written to
            // "dreamscreen" at once, so no separate save step exists. The shown item comes from
            // simple_spinner_dropdown_item, a TextView layout, which is why the cast holds; it is
            // painted white.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedSlide = slides.get(position);
                Log.d("DreamConf", "Selected slide " + selectedSlide);
                // flush selected slide to prefs store
                prefs.putString("dreamscreen", selectedSlide);
                ((TextView)adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // select slide from prefs store
        for (int i = 0; i < slides.size(); i++) {
            // The match ignores case, so a saved "random" selects "Random". With no match, nothing
            // is preselected here.
            if (slides.get(i).toLowerCase().equals(selectedSlide.toLowerCase())) {
                slideSpinner.setSelection(i);
                i = 100;
            }
        }

    }

    @Override
    public void onBackPressed() {
        drawerLayout.openDrawer(GravityCompat.START);
        drawerList = findViewById(R.id.left_drawer);
        drawerList.requestFocus();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dreamconfigactivity);

        // show navigation hints if requested
        if (getIntent().getBooleanExtra("showhints",false)) {
            Toast toast = Toast.makeText(getApplicationContext(), "Use your remote LEFT arrow or BACK key to access the menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG);
            toast.show();
        }

        loadSlides();

    }

    @Override
    protected void onDestroy() {


        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the drawer is open and its list has focus, keys fall through to super. LEFT opens
        // the drawer only while it is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // while the drawer is open, keep key focus on the drawer list
            drawerList = findViewById(R.id.left_drawer);
            if (!drawerList.isFocused()) {
                drawerList.requestFocus();
                Log.d("DreamConf", "Returning focus to drawerlist");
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

        // Reloading here refreshes the list and selection from PrefsStore every time the screen
        // comes back to the front.
        loadSlides();

        super.onResume();
    }



}
