/*
 * Base activity that attaches a left navigation drawer to whatever layout a subclass sets.
 * Overriding setContentView builds the drawer right after the layout is inflated, so that layout
 * must contain the drawer_layout and left_drawer views. The drawer's labels depend on the device
 * type and on touch mode. A click is routed by its label text to another activity, a web page,
 * closing the drawer, or leaving for the home screen, and each focus gain reapplies full-screen
 * immersive flags.
 */
package com.brileno.splashtiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerActivity  extends Activity
{
	/**
	 * Public so subclasses can open, close and query the drawer; it is set in setupDrawer, so it
	 * stays null until setContentView runs.
	 */
	public DrawerLayout drawerLayout;
	private DrawerLayout.DrawerListener drawerListener;
	/**
	 * Drawer labels in display order; their count varies, so clicks are matched by text, not by
	 * index.
	 */
	public String[] drawerItems;
	public ListView drawerList;

	private void startOverlayService()
	{
		Intent overlay=new Intent(this,OverlayService.class);
		overlay.putExtra("slide","000");
		this.startService(overlay);
	}

	/**
	 * Compares the clicked label with each known label and acts on the first match; a label with
	 * no match does nothing. Matching by text keeps each action right even though Store and
	 * Dashboard shift the later positions.
	 */
	private void selectDrawerItem(int position)
	{
		Intent intent;
		String url="";
		
		if(drawerItems[position].equals("Screens"))
		{
			intent=new Intent(getApplicationContext(),MainActivity.class);
			startActivity(intent);
		}
		else
		{
			if(drawerItems[position].equals("Resume -->"))
			{
				drawerLayout.closeDrawer(Gravity.START);
			}
			else
			{
				if(drawerItems[position].equals("Account"))
				{
					intent=new Intent(getApplicationContext(),SyncActivity.class);
					startActivity(intent);
				}
				else
				{
					if(drawerItems[position].equals("Store"))
					{
						intent=new Intent(getApplicationContext(),StoreActivity.class);
						startActivity(intent);
					}
					else
					{			
						if(drawerItems[position].equals("Dashboard"))
						{
							// Picks the dashboard page's query type by platform: 2 on Amazon
							// devices, 1 where Google Play services are available, and 4
							// otherwise. The page then opens in an external viewer.
							if(EulaActivity.isAmazonDevice())
								url="https://screenhub.example/splashtiles/index.php?type=2";
							else
							{
							    if (EulaActivity.isGooglePlayAvailable(getApplicationContext()))
							    	url="https://screenhub.example/splashtiles/index.php?type=1";
							    else
							    	url="https://screenhub.example/splashtiles/index.php?type=4";
							}
							 
							intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
						}
						else
						{
							if(drawerItems[position].equals("Dream"))
							{
								intent=new Intent(getApplicationContext(),DreamConfActivity.class);
								startActivity(intent);
							}
							else
							{
								if(drawerItems[position].equals("About"))
								{
									intent=new Intent(getApplicationContext(),AboutActivity.class);
									startActivity(intent);
								}
								else
								{
									if(drawerItems[position].equals("Exit"))
									{
										// Exit starts the overlay service, stops any running macro
										// and then brings up the home screen; the activity itself
										// is not finished.
										startOverlayService();
										MacroRunner.getInstance(getApplicationContext()).stopMacro();
										
										intent=new Intent(Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_HOME);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
							}
						}
					}
				}
			}
		}		
	}

	protected void setupDrawer()
	{
	    drawerLayout=findViewById(R.id.drawer_layout);
	    
	    // Size is six fixed labels, plus one for Store on Amazon devices and one for Dashboard in
	    // touch mode, so an Amazon device in touch mode gets eight. The fill below must test the
	    // same two conditions, or the last write overflows or leaves a null entry.
	    int ext;
	    
	    if(EulaActivity.isAmazonDevice())
	    	//Show store on Amazon devices
	    	ext=7;
	    else
	    	//Hide store on non-Amazon devices
	    	ext=6;

	    if(drawerLayout.isInTouchMode())
	    	ext++;
	    	    
	    drawerItems=new String[ext];

	    drawerItems[0]="Screens";
	    drawerItems[1]="Resume -->";
	    drawerItems[2]="Account";

	    {
	    	// ext is reused as the write index from slot 3; with neither optional item, Dream,
	    	// About and Exit land at 3, 4 and 5.
	    	ext=3;
	    	
		    if(EulaActivity.isAmazonDevice())
		    {
			    //Show store on Amazon devices
			    drawerItems[ext++]="Store";
		    }

		    if(drawerLayout.isInTouchMode())
		    	//Show Dashboard on touch devices
		    	drawerItems[ext++]="Dashboard";
			    
		    drawerItems[ext++]="Dream";
		    drawerItems[ext++]="About";
		    drawerItems[ext]="Exit";
	    }

	    drawerList=findViewById(R.id.left_drawer);
	    drawerList.setAdapter(new ArrayAdapter<String>(this,R.layout.drawer_list_item,android.R.id.text1,drawerItems));
	    drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
	    drawerListener=new DrawerLayout.DrawerListener()
	    {
			@Override
			public void onDrawerStateChanged(int newState) {}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				Log.i("App","Drawer open");
			}

			@Override
			public void onDrawerSlide(View drawerView,float slideOffset) {}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				Log.i("App","Drawer closed");
			}
	    };

	    drawerLayout.addDrawerListener(drawerListener);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Drawer setup runs right after inflation because setupDrawer looks up views in the new
     * layout.
     */
    @Override
	public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
		setupDrawer();
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView parent,View view,int position,long id)
        {
            selectDrawerItem(position);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Reapplied on every focus gain so the status and navigation bars stay hidden after
            // another window has held focus.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
