/*
 * Runs the registration and screen-sync screen of a TV app. Launch intents, resumes and button
 * clicks go through handleIntent or checkRegistration. These start background tasks that call the
 * app server over HTTPS. Each task's onPostExecute then picks which of five panels is visible
 * (waiting, need-register, registered, too-many, login) through showWaiting and
 * updateRegistrationView. A successful token, password or Amazon registration leads back to
 * checkRegistration, and the pendingSync flag makes that check start a SlidesSyncTask afterwards.
 * The sync fetches the screen list and publishes one home-screen program per screen on Android O
 * and later, or one recommendation notification per screen before that, storing the ids in
 * PrefsStore so the next sync can remove them first.
 */
package com.brileno.splashtiles;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import com.amazon.device.messaging.ADM;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brileno.splashtiles.web.PageBitmapLoader;
import androidx.recommendation.app.ContentRecommendation;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncActivity extends DrawerActivity {

	/**
	 * Login with Amazon context, created in onCreate and sent resume events in onResume; authorize
	 * requests and the listener registered in onCreate both depend on it.
	 */
	private RequestContext requestContext;
    /**
     * Written by the getToken success callback. AmazonRegisterTask sends it to the server, and on
     * a 201 reply it is passed to StoreActivity together with clientId.
     */
    private String accessToken;
    private String authCode;
    private String clientId;

    /**
     * Ids of the preview programs inserted by the last sync. Each Android O+ sync reloads them
     * from PrefsStore, deletes those programs, clears the list and refills it with the new ids.
     */
    private ArrayList<Long> programIds = new ArrayList<Long>();
    /**
     * While true, addProgram and buildNotification skip rendering the card page and use the
     * bundled card drawable; nothing in this class sets it to false.
     */
    private boolean skipImages = true;
    /**
     * The activity itself, kept so anonymous listeners and task constructors can reach it.
     */
    private Context context;
    /**
     * Set when a browser-token registration starts. The next RegistrationCheckTask to finish runs
     * a SlidesSyncTask and clears it, so a fresh registration is followed by exactly one sync.
     */
    private boolean pendingSync = false;

	/**
	 * Registration state copied from the last RegistrationCheckTask reply and read by
	 * updateRegistrationView on the UI thread after the task ends.
	 */
	private String username;
	private String registrationId;
	private String subscription;
	/**
	 * Any value longer than one character is treated as over the device limit by
	 * updateRegistrationView.
	 */
	private String overLimit;
	
    
	/**
	 * Turns a touch held longer than one second into a drawer-open gesture, measured on release as
	 * event time minus down time. A press from 2000 ms to 3500 ms lasts 1500 ms and opens the
	 * drawer; a 400 ms tap is dispatched normally. While the drawer is open every event passes
	 * through unchanged so the drawer itself can be used.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		Log.d("Sync", "Touch Dispatch called " + action);

		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			return super.dispatchTouchEvent(ev);
		}

		switch (action) {
		default:
			return super.dispatchTouchEvent(ev);

		case MotionEvent.ACTION_UP:
			final long duration = ev.getEventTime() - ev.getDownTime();
			if (duration > 1000) {
				// Long press opens the menu
				drawerLayout.openDrawer(Gravity.START);
				// The drawer list is looked up again and focused so remote or keyboard navigation
				// starts inside the open drawer.
				drawerList = findViewById(R.id.left_drawer);
				drawerList.requestFocus();
				// Returning true consumes the UP event, so the view under the finger never
				// receives a click from the long press.
				return true;
				
			} else {
				// handle normally
				return super.dispatchTouchEvent(ev);
			}
		}

	}
	
	//-------------------------------------
	public void handleIntent() 
	{
		// Picks one of three paths from the current intent. A browser token longer than three
		// characters registers the device with it, the runsync extra starts a screen sync
		// directly, and anything else only checks registration. A token of three characters or
		// fewer, such as "abc", falls through to the other branches. pendingSync is reset first so
		// a flag left by an earlier intent cannot cause an extra sync.
		String token = getIntent().getStringExtra("browsertoken");
		pendingSync = false;

		if (token !=null && token.length()>3) {
			showWaiting("Registering with token..." );
			// Set before the task starts so that the registration check TokenRegisterTask triggers
			// on success will go on to sync.
			pendingSync = true;
	        //Register this device with the browser token
	        new TokenRegisterTask().execute(token);
		} else if (getIntent().getBooleanExtra("runsync", false)) {
			showWaiting("Getting Screens...");    
			new SlidesSyncTask().execute("");
		} else {
			checkRegistration();
		}
	}
	
	
    //-------------------------------------
    @Override public void onBackPressed() {
    	// Back never leaves this activity; it opens the navigation drawer and focuses its list
    	// instead.
    	drawerLayout.openDrawer(Gravity.START);
	    drawerList = findViewById(R.id.left_drawer);
	    drawerList.requestFocus();
    }

	//-------------------------------------
	public void onClick_register(View v)
	{
		// showWaiting hides every panel except the waiting one, so the waiting panel is hidden
		// again here to leave only the login panel showing.
		showWaiting("Login");
		LinearLayout waitWin = findViewById(R.id.waiting);
		LinearLayout loginWin = findViewById(R.id.loginwin);

		
		waitWin.setVisibility(View.GONE);
		loginWin.setVisibility(View.VISIBLE);

        Button b;
        // Focus goes to the register-by-code button so a remote can press it without navigating
        // first.
        b = findViewById(R.id.registerButtoncode);
		b.requestFocus();

	}

	//-------------------------------------
	public void onClick_register2(View v)
	{
		// No arguments are passed; LoginTask reads the username and password fields itself.
		showWaiting("Logging In");
		Log.d("Sync", "Logging in");
		new LoginTask().execute("");
	}
	
	
	//-------------------------------------
	public void onClick_registerAmz(View v)
	{
		// Starts the Login with Amazon flow. The outcome arrives later in the AuthorizeListener
		// registered on requestContext in onCreate, not in this method.
		Log.d("Sync", "Starting LWA");
		
	      // Get an AuthorizeRequest object to login
        final AuthorizeRequest request = new AuthorizeRequest.Builder(requestContext)
           .addScopes(ProfileScope.profile(), ProfileScope.postalCode())
           .build();
        
        
        
		// Logs the name of the first requested scope, which is the profile scope added above.
		Log.d("Sync", "LWA req " + request.getScopes().get(0).getName());
        // This call requests authorization to requested data from the user's Amazon account
        // If there was an error, returns an onError response in AuthorizeListener.onError.
        AuthorizationManager.authorize(request);			
				
	}
	
	 //-------------------------------------
    public void onClick_registercode(View v)
    {
        // The device type code defaults to "1", and the first matching check wins, in this order:
        // Amazon device, no Google Play services, then the exact model name. The same cascade is
        // repeated in onClick_view and in the three register tasks.
        String dType = "1";
        if( EulaActivity.isAmazonDevice()) dType="2";
        else if( !EulaActivity.isGooglePlayAvailable(getApplicationContext()) ) dType="4";
        else if( android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) dType="7";

        // The device guid is sent as the token so the page shown by BrowserActivity can link the
        // registration to this device.
        String url = "https://app-server.example/console/server/deviceregbyid.php?token="+DeviceUtils.getDeviceGuid(getApplicationContext()) + "&dtype=" + dType;
        Intent myIntent = new Intent(getApplicationContext(), BrowserActivity.class);
    	myIntent.putExtra("url",url); 
        startActivity(myIntent);
    }

	//-------------------------------------
	public void onClick_sync(View v)
	{
		//Sync with servers
		Log.d("Sync", "Loading names info");
		
	    // Shows the waiting panel before the task starts; the task's progress updates then replace
	    // its text with a running count.
	    showWaiting("Getting Screens...");    
	    
		new SlidesSyncTask().execute("");
	}
	
	//-------------------------------------
	public void onClick_view(View v)
	{
		
		// In touch mode the devices page of the web console is opened with a VIEW intent;
		// otherwise only a toast is shown, telling the user to use a PC or tablet.
		if ( drawerLayout.isInTouchMode() )
		{	
			String dType = "1";
	        if( EulaActivity.isAmazonDevice()) dType="2";
	        else if( !EulaActivity.isGooglePlayAvailable(getApplicationContext()) ) dType="4";
	        else if( android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) dType="7";

			String url = "https://app-server.example/console/devices.php?type=" + dType;
			Intent viewIntent =
				new Intent("android.intent.action.VIEW", 
				Uri.parse(url));
			startActivity(viewIntent);	
		
		} else {
			
			Toast.makeText(getApplicationContext(), "Please login to app-server.example using a PC or Tablet.  Select Setup->Devices from the menu bar.", Toast.LENGTH_LONG).show();			
			
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncactivity);

		
        
		// Stored before the listeners below are built, because the getToken call inside them is
		// given this context.
		context = this;

        // Need to initiate RequestContext before requesting authorization.
        requestContext = RequestContext.create(this);

        // Create a listener to handle the response.
        final AuthorizeListener authorizeListener = new AuthorizeListener() {

            /* Authorization was completed successfully. */
            @Override
            public void onSuccess(final AuthorizeResult result) {
				Log.d("Sync", "LWA auth success, getting token");
            	
                // Request an access token for the authorized scopes
                final Scope[] requestedScopes = { ProfileScope.profile(), ProfileScope.postalCode() };

                // Requests a token for the same two scopes that onClick_registerAmz asked the user
                // to authorize.
                AuthorizationManager.getToken(context, requestedScopes, new Listener<AuthorizeResult, AuthError>() {

                    /* getToken completed successfully. */
                    @Override
                    public void onSuccess(final AuthorizeResult result) {
                        final String at = result.getAccessToken();
                        // A null token is handled like an error: the screen goes back to a fresh
                        // registration check.
                        if (at != null) {
                            accessToken = result.getAccessToken();
                            clientId = result.getClientId();
                            authCode = result.getAuthorizationCode();

                            //Now login to the server with this access token
                			Log.d("Sync", "LWA token received, logging in");
                            // The listener callback may not be on the UI thread, so the panel
                            // change is posted to it before the registration task is started.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showWaiting("Logging in...");
                                }
                            });


                    		AmazonRegisterTask regTask = new AmazonRegisterTask();
                    		regTask.execute("");
                        	
                        	
                        } else {
                			Log.d("Sync", "AMZ error no token");
                        	// Every failure path here (no token, token error, authorize error,
                        	// cancel) ends by reloading the registration panel on the UI thread,
                        	// so the user is not left on the waiting panel.
                        	runOnUiThread(SyncActivity.this::checkRegistration);
                        }
                    }

                    /* There was an error during the attempt to get the token. */
                    @Override
                    public void onError(final AuthError ae) {
            			Log.d("Sync", "AMZ token error " + ae.toString());
                    	runOnUiThread(SyncActivity.this::checkRegistration);

                    }
                });
            }

            /* There was an error during the attempt to authorize the
               application. */
            @Override
            public void onError(final AuthError ae) {
    			Log.d("Sync", "AMZ auth error " + ae.toString());

            	runOnUiThread(SyncActivity.this::checkRegistration);
            }

            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(final AuthCancellation cause) {
                /* Log the cancellation. */
    			Log.d("Sync", "AMZ cancel");
    			runOnUiThread(SyncActivity.this::checkRegistration);
            }       
        };
    	
        // Registering the listener on the RequestContext is what routes authorize results back to
        // this activity.
        requestContext.registerListener(authorizeListener);

		
		// Empty strings rather than null let updateRegistrationView call length() before any check
		// has succeeded; an empty registrationId shows the need-register panel.
		username = "";
		 registrationId = "";
		 subscription = "";
		 overLimit = "";
					
		if (getIntent().getBooleanExtra("showhints", false)) {
			Toast.makeText(getApplicationContext(), "Use your remote LEFT arrow or BACK key to access the menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG).show();
		}
		// Called last, once the listener and fields are ready, since any branch may start a task
		// that reads them. onResume also runs after onCreate, so a plain launch starts a
		// registration check both here and there.
		handleIntent();
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//-------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// While the drawer is open, a key press first pulls focus back to the drawer list if focus
		// has moved away, consuming that key; once the list has focus keys are handled normally.
		// With the drawer closed, DPAD_LEFT opens it.
		if ( drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerList = findViewById(R.id.left_drawer);

			if (!drawerList.isFocused()) {
				drawerList.requestFocus();
				Log.d("Sync" , "Returning focus to drawerlist");
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			drawerList = findViewById(R.id.left_drawer);
			drawerLayout.openDrawer(Gravity.START);
			drawerList.requestFocus();
			return true;
			
		}
		return super.onKeyDown(keyCode, event);
	}

	//-------------------------------------
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // setIntent makes getIntent return the new intent, which handleIntent reads; without it
	    // the extras of the original launch intent would be processed again.
	    setIntent(intent);
		drawerLayout.closeDrawer(Gravity.START);
		handleIntent();

	}
	//-------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
	}

	//-------------------------------------
	@Override
	protected void onResume() {
		// Rechecks registration each time the activity returns to the front, then forwards the
		// resume to the LWA request context.
		checkRegistration();
		
        requestContext.onResume();

        super.onResume();
	}
	//-------------------------------------
	class RegistrationCheckTask extends AsyncTask<String, Void, Integer>
	{
		/**
		 * Queries the registration endpoint with this device guid and copies four string fields of
		 * the JSON reply (id, uname, sub, over) into the activity fields. Returns the HTTP status,
		 * or -1 on any exception, including a missing field; fields assigned before the failure
		 * keep their new values.
		 */
		protected Integer doInBackground(String... names) {
			try { 
				String urlStr = "https://app-server.example/console/server/checkregistration3.php?uuid="+DeviceUtils.getDeviceGuid(getApplicationContext());
				URL url = new URL(urlStr);
				
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");

				// The status is read first. For error statuses HttpURLConnection throws from
				// getInputStream, which lands in the catch and yields -1.
				final Integer response = conn.getResponseCode();
				   
				BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String output;
				while ((output = in.readLine()) != null) {
					sb.append(output);
				}
				in.close();
						
				// The body must be a single JSON object; lines are joined without separators,
				// which does not affect JSON parsing.
				JSONObject jobj = new JSONObject(sb.toString());
				registrationId = jobj.getString("id");
				username = jobj.getString("uname");
				subscription = jobj.getString("sub");
				overLimit = jobj.getString("over");

				return response;
				
				
			} catch (Exception e) { 
				Log.d("Sync", "Http error " +e);
				return -1; }		

		}
        /**
         * Runs on the UI thread after the fields are written, so the panel reflects the new
         * values. The pending sync starts here, whatever the result code, so it only runs after
         * registration has been rechecked.
         */
        protected void onPostExecute(Integer result) {
        	Log.d("Sync","Return code "+result);        	
			updateRegistrationView(result);
        	
			if (pendingSync) {
				new SlidesSyncTask().execute();
				pendingSync=false;
			}
        }

	}
	//-------------------------------------			
	public void checkRegistration() 
	{
		// Shows the waiting panel at once; RegistrationCheckTask replaces it with the proper panel
		// when it finishes.
		showWaiting("Getting registration");
		Log.d("Sync", "Loading registration info");
	    //Check registration status with servers
		new RegistrationCheckTask().execute("");
	}
	

	//-------------------------------------
	public Uri uploadImage(String command,Bitmap img, String token)
	{
        // Posts the bitmap as a JPEG in a multipart form together with token and screen fields. It
        // returns the URI built here from screen name, token and the current millisecond time, so
        // each call yields a distinct URI. On any exception it returns the bundled card drawable
        // URI instead.
        String urlString = "https://app-server.example/console/server/pushimage.php?screen="+command+"&token="+token+"&ver="+System.currentTimeMillis();
        
        try {
		
	        String fileName = command + ".jpg";
	        
	        URL url = null;
	        HttpURLConnection conn = null;
	    	
	        // Each part starts with two hyphens, the boundary and CRLF, and the body ends with the
	        // boundary followed by two more hyphens, as multipart/form-data requires.
	        String lineEnd = "\r\n";
	    	String twoHyphens = "--";
	    	String boundary =  "*****";
	        
	    	url = new URL("https://app-server.example/console/server/pushdata.php");
	    	conn = (HttpURLConnection) url.openConnection();
	    	conn.setDoInput(true);
	    	conn.setDoOutput(true);
	    	conn.setUseCaches(false);
	    	conn.setRequestMethod("POST");
	    	
	    	conn.setRequestProperty("Connection", "Keep-Alive");
	    	conn.setRequestProperty("ENCTYPE", "multipart/form-data");
	    	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	    	          
	        DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
			dos.writeBytes(twoHyphens + boundary + lineEnd); 

	        //Send token and screen name as form fields
			dos.writeBytes("content-disposition: form-data; name=\"token\""+ lineEnd);
			// The blank line separates a part's headers from its value.
			dos.writeBytes(lineEnd);
			dos.writeBytes(token + lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("content-disposition: form-data; name=\"screen\""+ lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(command + lineEnd);
	
			//Image part
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("content-disposition: form-data; name=\"img\";filename=\"" + fileName +"\"; Content-Type: image/jpg; Content-Transfer-Encoding: binary" + lineEnd);
			dos.writeBytes(lineEnd);


			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Compressed at quality 90 out of 100 into memory so the byte count is known before
			// writing.
			img.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			byte[] byteArray = bos.toByteArray();
			
			
			// The bitmap is recycled once its bytes are copied out, so callers must not use it
			// after this method.
			img.recycle();
			bos.close();		
				
			//Write that bitmap out
			dos.write(byteArray, 0, byteArray.length);
			//Write out a CRLF
			dos.writeBytes(lineEnd);
			//Write final item
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Responses from the server (code and message)
			int serverResponseCode = conn.getResponseCode();
			// getResponseCode sends the request and waits for the reply, so the whole body has to
			// be written before this point.
			conn.getResponseMessage();

			Log.d("Sync", "File uploaded "+serverResponseCode);

			dos.flush();
			dos.close();
      
	    } catch (Exception e) { Log.d("Sync","File upload error " +e.toString());   urlString = "android.resource://com.brileno.splashtiles/drawable/card_macro"; 
	       	
	    } 

	    return Uri.parse(urlString);
	    
	}

    //-------------------------------------
    public Long addProgram(Long chanId,String shortName, String title, String command, String toUri, String img, String token) {
    	
        
        // Inserts one preview program into the given channel through the TV provider and returns
        // the row id parsed from the inserted URI. The poster starts as the bundled card drawable;
        // only when skipImages is false is the card page rendered and uploaded, and the uploaded
        // URI used if rendering gave a bitmap.
        Log.d("Sync","Adding program intent "+Uri.parse(toUri).toString());
        Log.d("Sync","Adding program logo "+Uri.parse(img).toString());
        Log.d("Sync","Adding program cmd "+command); 

        Uri backUri = Uri.parse("android.resource://com.brileno.splashtiles/drawable/card_macro");

        
        
        if (!skipImages) {
        	//Render the web page to a bitmap
        	Log.d("Sync","Loading page "+img);
        	// The render size 544 by 306 gives a ratio of about 1.78, matching the 16:9 poster
        	// aspect ratio set below.
        	PageBitmapLoader webPageLoader = new PageBitmapLoader(getApplicationContext(), img, 544, 306, 1000, 7000, false, 35L, 100);
        	Bitmap b = webPageLoader.loadBitmap();        

        	//Save this to the backend server
        	if (b!=null) {
            	backUri = uploadImage(command, b, token);
            } else {
            	Log.d("Sync","Could not get image from "+command);
            } 
        	
        }
    	Log.d("Sync","Final uri "+backUri.toString());
 
    	PreviewProgram.Builder builder = new PreviewProgram.Builder();
        builder.setChannelId(chanId);
        builder.setType(TvContractCompat.PreviewPrograms.TYPE_CHANNEL);
        builder.setTitle(shortName);
        builder.setDescription(title);
        builder.setPosterArtUri( backUri );
        builder.setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9);
        builder.setIntentUri(Uri.parse(toUri));
 
     
        // insert returns the new row's URI; parseId reads its trailing numeric id, which the sync
        // keeps so it can delete this program next time.
        Long pid = ContentUris.parseId(getApplicationContext()
                .getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                        builder.build().toContentValues()));
        
        Log.d("Sync","Received pid "+pid);
            
        return pid;
    }
    
    
    //-------------------------------------
    public Notification buildNotification(String shortName, String title, String command, String toUri,String img, int nId) {
    	
        
        // Builds a recommendation notification for one screen on systems before Android O. The
        // image falls back to the bundled card drawable whenever rendering is skipped or fails,
        // and stays null if that load fails too. A toUri that cannot be parsed leaves the click
        // intent null.
        Log.d("Sync","Adding program intent "+Uri.parse(toUri).toString());
        Log.d("Sync","Adding program logo "+Uri.parse(img).toString());
        Log.d("Sync","Adding program cmd "+command);      
       
        Intent clickIntent = null;
        
        Bitmap largeIcon = null;
        

        if (!skipImages) {
        	//Render the web page to a bitmap
        	PageBitmapLoader webPageLoader = null;
			try {
				Log.d("Sync","Loading page " +img);
				webPageLoader = new PageBitmapLoader(getApplicationContext(), img, 544, 306, 1000, 7000, false, 35L, 100);
				largeIcon = webPageLoader.loadBitmap();
				// If the loader returned null, getByteCount throws, which the catch turns into the
				// fallback image path.
				Log.d("Sync","Bitmap is size " +largeIcon.getByteCount());

			} catch (Exception e2) {
				Log.e("Sync","Bitmap failed " +e2.toString());
				largeIcon = null;
			}
           	
        }                   	

        if (largeIcon==null) {
	    	try {
				largeIcon = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Uri.parse("android.resource://com.brileno.splashtiles/drawable/card_macro"));
			} catch (Exception e) {
			}
        }
    
        try {
			clickIntent = Intent.parseUri(toUri, Intent.URI_INTENT_SCHEME);
		} catch (Exception e) {
			
		}

        // Current time in whole seconds cast to int; it is passed as the request code of the
        // content intent.
        int expire =  (int) ((System.currentTimeMillis()/1000));
        
        String [] categories = {"android.contentType.video"};

        ContentRecommendation.Builder builder = new ContentRecommendation.Builder();
        builder.setContentImage(largeIcon);
        builder.setContentIntentData(ContentRecommendation.INTENT_TYPE_ACTIVITY,clickIntent,expire,null);
        builder.setTitle(title);
        builder.setText(shortName);
        builder.setContentTypes(categories);
        builder.setBadgeIcon(R.drawable.vs_logo_highres);
        // The sort key drops by 0.01 per rank: nId 1 gives 0.99 and nId 2 gives 0.98, so later
        // screens get smaller keys.
        builder.setSortKey(String.format("%f", 1.0 - (float) nId * 0.01));

        
 
	       
        Notification builtNotification = builder.build().getNotificationObject(getApplicationContext());

        // The com.amazon.extra entries carry a display name, a maturity rating and a rank equal to
        // the notification id.
        builtNotification.extras.putString("com.amazon.extra.DISPLAY_NAME", "SplashTiles");
        builtNotification.extras.putString("com.amazon.extra.MATURITY_RATING", "PG"); 
        builtNotification.extras.putInt("com.amazon.extra.RANK", nId); 
        
            
        return builtNotification;
    }

    
    //-------------------------------------
    public void showWaiting( String msg) {
	    // Makes the waiting panel the only visible one of the five and sets its message. Callers
	    // that want a different panel must change visibility after this call, as onClick_register
	    // does.
	    LinearLayout jWaiting = findViewById(R.id.waiting);
	    LinearLayout jNeedReg = findViewById(R.id.needregister);
	    LinearLayout jReg = findViewById(R.id.registered);
	    LinearLayout jTooMany = findViewById(R.id.toomany);
	    LinearLayout jLogin = findViewById(R.id.loginwin);

		TextView tv = findViewById(R.id.waiting_text);
        tv.setText(msg);

	    jNeedReg.setVisibility(View.GONE);
	    jReg.setVisibility(View.GONE);
	    jTooMany.setVisibility(View.GONE);
	    jLogin.setVisibility(View.GONE);
	    jWaiting.setVisibility(View.VISIBLE);
    	
    }

    //-------------------------------------
    public void updateRegistrationView( int statCode) {
	    // The panel is chosen from the fields: a registrationId shorter than three characters
	    // shows the need-register panel, otherwise an overLimit longer than one character shows
	    // the too-many panel, otherwise the registered panel with username and subscription. For
	    // example id "42" counts as unregistered, while id "123" with over "" counts as
	    // registered. Focus then goes to the main button of the panel shown.
	    LinearLayout jWaiting = findViewById(R.id.waiting);
	    LinearLayout jNeedReg = findViewById(R.id.needregister);
	    LinearLayout jReg = findViewById(R.id.registered);
	    LinearLayout jTooMany = findViewById(R.id.toomany);
	    LinearLayout jLogin = findViewById(R.id.loginwin);

		TextView tv = findViewById(R.id.registered_text);

        jWaiting.setVisibility(View.GONE);

        Button b;
    	if (registrationId.length()<3) {
    		Log.d("Sync","Registration check failed!");

	        jNeedReg.setVisibility(View.VISIBLE);
	        b = findViewById(R.id.registerButton);
    	} else if (overLimit.length()>1) {
    		Log.d("Sync","Too many devices!");

	        jTooMany.setVisibility(View.VISIBLE);
	        b = findViewById(R.id.viewButton);
    	} else {
    		Log.d("Sync","Registration is OK");

	    	tv.setText("Username: "+username+" Subscription: "+subscription);
	        jReg.setVisibility(View.VISIBLE);
	        b = findViewById(R.id.syncButton);
    	}
        b.requestFocus();
    }
    
	//----------- Slidefetch ---------------------	 
	class SlidesSyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Filled in doInBackground and written to preferences in onPostExecute only when the
		 * result is not -1, so a partly filled list from a failed fetch is never stored.
		 */
		ArrayList<String> slides = new ArrayList<String> ();
		boolean allowPip = false;
		String basicAuth = "";
		
	      @Override
	      protected Integer doInBackground(String... params) {
	   
	    		// Push registration runs on its own first. With Play services the Firebase
	    		// instance id is fetched asynchronously and sent by RegistrationIdTask from the
	    		// completion listener; on Amazon devices an existing ADM id is sent at once.
	    		// Neither is waited on, so the screen fetch below goes ahead whatever their
	    		// outcome.
	    		if(EulaActivity.isGooglePlayAvailable(getApplicationContext()))
	    		{
	    			//Send the push registration id to the server
	    			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
	    				@Override
	    			    public void onComplete(Task<InstanceIdResult> task) {
	    			        if (!task.isSuccessful() ) {
	    			    		Log.d("Sync","Failed to get reg id");
	    			            return;
	    			        }
                    		// Get new Instance ID token
	    			        String token = task.getResult().getToken();
	    			        new RegistrationIdTask().execute(token);

	    			    }
	    			});
	    		} else
	            if(EulaActivity.isAmazonDevice())
	    		{
	    			//Send the ADM registration id to the server, registering first if needed
	    	    	final ADM adm = new ADM(getApplicationContext());
	    	    	// A null id means ADM registration has not completed; startRegister begins it
	    	    	// and this sync sends no id.
	    	    	if (adm.getRegistrationId() == null) { 
	    	    	    adm.startRegister();
	    	    	} else {
	    	    		new RegistrationIdTask().execute(adm.getRegistrationId());
	    	    	}
	    		 

	    		}
	            
	            
	    		try { 
	    			String uuid =  DeviceUtils.getDeviceGuid(getApplicationContext());
	    			
	    			PrefsStore prefs = new PrefsStore(getApplicationContext());
	    			
	    			String urlStr = "https://app-server.example/console/server/fetchnames.php?uuid="+uuid;
	    			URL url = new URL(urlStr);
	    			
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
	 
					final Integer response = conn.getResponseCode();
					   
					BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer();
					String output;
					while ((output = in.readLine()) != null) {
						sb.append(output);
					}
					in.close();
				
		        	JSONObject jobj = new JSONObject(sb.toString());
		        	
		        	// getJSONArray throws when the key is missing, which ends the sync with -1;
		        	// each element is stored in its string form.
		        	JSONArray slideList = jobj.getJSONArray("slides");
		        	if (slideList!=null) {
		        		int len = slideList.length();
		        	
		        		for (int i=0; i<len; ++i) {
		        			slides.add(slideList.get(i).toString());
		        		}
		        	} 
		        	
		        	// Only the string "1" sets allowPip; any other value, including a missing
		        	// key's exception path, leaves it false.
		        	String pipAllowed = jobj.getString("pip");
		        	allowPip=false;
		        	if (pipAllowed.equalsIgnoreCase("1")) allowPip=true;
		        	
		        	basicAuth = jobj.getString("basicauth");
		        	
		        	// Android O and later publish screens as programs in a home-screen preview
		        	// channel; older versions post recommendation notifications instead.
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			        	//Now get the recommendations
		        		Long chanId = prefs.getLong("ChannelID", -1L);
		        		// A stored id of zero or less, including the -1 default when nothing is
		        		// saved, means no channel exists yet. The channel is then created once,
		        		// given a logo, requested browsable, and its id saved for later syncs.
		        		if (chanId<=0) {
			        		//Create a new Channel for our Program
			        		Channel.Builder channelBuilder = new Channel.Builder();
			        		channelBuilder.setType("TYPE_PREVIEW");
			        		channelBuilder.setDisplayName("SplashTiles");
			        		channelBuilder.setAppLinkIntentUri(Uri.parse("splashtiles://com.brileno.splashtiles/MainActivity/BROWSE"));

			        		Uri channelUrl = getApplicationContext().getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI,
			        				channelBuilder.build().toContentValues());
			        		chanId = ContentUris.parseId(channelUrl);
			        		Bitmap bmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vs_logo_rec);
			        		//Store the channel logo
			        		ChannelLogoUtils.storeChannelLogo(getApplicationContext(), chanId, bmIcon);
			        		TvContractCompat.requestChannelBrowsable(getApplicationContext(), chanId);
			        		prefs.putLong("ChannelID", chanId);
		        		}

		           	    // Programs from the previous sync are deleted before new ones are added,
		           	    // so screens removed on the server disappear. An exception stops the
		           	    // deletion loop, but the list is cleared either way.
		           	    programIds = prefs.getLongList("ProgramID");
		        		try {
		                    for (Long l : programIds) {
		                    	Log.d("Sync","Removed PID "+l);
		                        Uri uri = TvContractCompat.buildPreviewProgramUri(l);
		                        getApplicationContext().getContentResolver().delete(uri, null, null);
		                    	
		                    }
		        		} catch (Exception e) { 
		        			Log.d("Sync","Exception " +e.toString());
		        		}
		                programIds.clear();
			        	
			        	for (int i=0; i< slides.size(); ++i) {
			        		String s = slides.get(i);
			        		
			        		// Progress is zero-based: with three screens the waiting text reads 0
			        		// of 3, 1 of 3, then 2 of 3.
			        		publishProgress(i, slides.size());
			        		
			        		// Each screen opens MainActivity through the app's own URI scheme with
			        		// the screen name as the last path segment; the card image URL carries
			        		// the screen name and device guid.
			        		String toUri = "splashtiles://com.brileno.splashtiles/MainActivity/"+s;
			        		String img = "https://app-server.example/cards/displaycard.php?showcard=true&slide="+s+"&token="+uuid;
		
			        		Long pid = addProgram( chanId, s,"SplashTiles Screen",s,toUri,img, uuid);
			                programIds.add(pid);
			        	}
	
			        	// Saved so the next sync can delete exactly these programs.
			        	prefs.putLongList("ProgramID", programIds);
	
		        	} else {
		        	
			        	NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		        	
			        	// Notification ids 1 through the count saved by the last sync are
			        	// cancelled one by one before the new ones are posted.
			        	int maxId = prefs.getInt("MaxRecommendations");
			        	for (int i=1; i<= maxId; ++i) {		        		
			        		try {
				        		Log.d("Sync","Cancel rec id "+i);
			        			notificationManager.cancel(i);
			        		} catch (Exception e) { 
			        			Log.d("Sync","Exception " +e.toString());
			        		}
			        	}
			        	
			        	// nId starts at 0 and is incremented before use, so ids are 1-based and
			        	// the final value equals the number of screens posted, which becomes the
			        	// next sync's cancel range.
			        	int nId = 0;
			        	for (int i=0; i< slides.size(); ++i) {
			        		String s = slides.get(i);
			        		nId++;
        		
			        		publishProgress(i, slides.size());
        		
			        		String toUri = "splashtiles://com.brileno.splashtiles/MainActivity/"+s;
			        		String img = "https://app-server.example/cards/displaycard.php?showcard=true&slide="+s+"&token="+uuid;

			                Notification notification = buildNotification(s,"SplashTiles Screen",s,toUri,img, nId);
			                
			                
			                notificationManager.notify(nId, notification);
			        	
			        		
			        	}
						prefs.putInt("MaxRecommendations", nId);

		        		
		        	}

		        	// Reached only when fetching and publishing finished without an exception; the
		        	// HTTP status is returned unchanged.
		        	return response;
		        	
	    		} catch (Exception e) { Log.d("Sync","Http error " +e); }		
	              	
	    		return -1;
	      } 

	      /**
	       * Runs on the UI thread. Whatever the result, the listings and offline fetch tasks are
	       * started and the registration panel is refreshed, which also replaces the waiting
	       * panel.
	       */
	      @Override
	      protected void onPostExecute(Integer result) {
				
	        	Log.d("Sync","Return code "+result);
	        	Log.d("Sync","Slides "+slides.toString());
	        	
	        	PrefsStore prefs = new PrefsStore(getApplicationContext());
	        	if (result != -1) {  // a failed fetch keeps the stored screens
	            	prefs.putStringList("slides", slides);
	            	prefs.putBoolean("allowpip", allowPip);
	            	prefs.putString("basicauth", basicAuth);
	            	// lastsync is only updated together with the other stored values, so it marks
	            	// the last successful fetch.
	            	prefs.putLong("lastsync", System.currentTimeMillis());
	        	}
	            
            	//Fetch the listings
        		new ScheduleFetchTask(context).execute("");
        		new OfflineFetchTask(context).execute("");
           
	        	checkRegistration();
	        	return;
			
	        
	      }
	      
	      @Override
	      protected void onProgressUpdate(Integer... progress) {
	    		// progress[0] is the zero-based index and progress[1] the total, as passed by
	    		// publishProgress above.
	    		showWaiting("Getting screens "+progress[0]+" of "+progress[1]);    
	      }	           
	
	  }
	//----------- TokenRegisterTask---------------------	 
	class TokenRegisterTask extends AsyncTask<String, Void, Integer>
	{
	     @Override
	     protected Integer doInBackground(String... params) {
	  		// Registers this device with the server using the browser token, sending the guid,
	  		// URL-encoded device name and token, and the device type code. Only the HTTP status
	  		// matters; -1 stands for any exception.
	  		Log.d("Sync", "registering token");
	    	try {
		        String dType = "1";
		        if( EulaActivity.isAmazonDevice()) dType="2";
		        else if( !EulaActivity.isGooglePlayAvailable(getApplicationContext()) ) dType="4";
		        else if( android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) dType="7";

	    		String uuid =  DeviceUtils.getDeviceGuid(getApplicationContext());
	    		String myToken=params[0];
	    		
	    		String urlStr = "https://app-server.example/console/server/tokenReg.php?uuid="+uuid+"&dname="+URLEncoder.encode(DeviceUtils.getDeviceName(getApplicationContext()), "utf-8")+"&token="+URLEncoder.encode(myToken,"UTF-8")+"&dtype="+dType;
	    		URL url = new URL(urlStr);
	    			
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				

				final Integer response = conn.getResponseCode();
				return response;
	    		
	    	} catch (Exception e) { Log.d("Login","Http error " +e); }		
	      	return -1; 
	    	
	    }
	     /**
	      * On 200 registration is rechecked, and pendingSync stays set so that check then runs the
	      * sync. Any other code clears pendingSync and shows the login panel with an error message
	      * and focus on the username field.
	      */
	     protected void onPostExecute(Integer result) {
	    	//If success goto registration status task
	    	 if (result==200) checkRegistration();
	    	 	else {
	    	 		
	    	    	TextView tv = findViewById(R.id.loginstat);
	    	    	tv.setText("Login failed!  Browser token is incorrect!");
	    	    	pendingSync = false;
	    	    	LinearLayout jWaiting = findViewById(R.id.waiting);
	    	    	LinearLayout jLogin = findViewById(R.id.loginwin);
	    		    jWaiting.setVisibility(View.GONE);
	    		    jLogin.setVisibility(View.VISIBLE);
	    			EditText et = findViewById(R.id.uname);
	    			et.requestFocus();
	    	 	}		        
	     }   
	}
	 //----------- LoginTask---------------------	 
	class LoginTask extends AsyncTask<String, Void, Integer>
	{
	     @Override
	     protected Integer doInBackground(String... params) {
	  		// Reads the username and password from the login panel and sends them with the device
	  		// guid, name and type code as URL-encoded query parameters. Returns the HTTP status,
	  		// or -1 on any exception.
	  		Log.d("Sync", "registering token "+params[0]);
	    	try {
		        String dType = "1";
		        if( EulaActivity.isAmazonDevice()) dType="2";
		        else if( !EulaActivity.isGooglePlayAvailable(getApplicationContext()) ) dType="4";
		        else if( android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) dType="7";

	    		EditText et;
	
	    		et = findViewById(R.id.uname);
	    		String uname = et.getText().toString();
	
	    		et = findViewById(R.id.password);
	    		String password = et.getText().toString();
	    		
	    		String uuid =  DeviceUtils.getDeviceGuid(getApplicationContext());
	    		String urlStr = "https://app-server.example/console/server/dregister.php?uuid="+uuid+"&dname="+URLEncoder.encode(DeviceUtils.getDeviceName(getApplicationContext()), "utf-8")+"&uname="+URLEncoder.encode(uname,"UTF-8")+"&psswd="+URLEncoder.encode(password,"UTF-8")+"&dtype="+dType;
	    		URL url = new URL(urlStr);
	    			
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				

				final Integer response = conn.getResponseCode();
				return response;
	    		
	    	} catch (Exception e) { Log.d("Login","Http error " +e); }		
	      	return -1; 
	    	
	    }
	     /**
	      * 200 rechecks registration; anything else, including -1, shows the login panel again
	      * with a failure message and focus on the username field.
	      */
	     protected void onPostExecute(Integer result) {
	    	//If success goto registration status task
	    	 if (result==200) checkRegistration();
	    	 	else {
	    	    	TextView tv = findViewById(R.id.loginstat);
	    	    	tv.setText("Login failed!");
	    	    	LinearLayout jWaiting = findViewById(R.id.waiting);
	    	    	LinearLayout jLogin = findViewById(R.id.loginwin);
	    		    jWaiting.setVisibility(View.GONE);
	    		    jLogin.setVisibility(View.VISIBLE);
	    			EditText et = findViewById(R.id.uname);
	    			et.requestFocus();
	    	 	}		        
	     }   
	}
	
	 //----------- AmazonRegisterTask---------------------	 
	class AmazonRegisterTask extends AsyncTask<String, Void, Integer>
	{
	     @Override
	     protected Integer doInBackground(String... params) {
		  		// Sends the LWA access token saved by the getToken callback, with the device guid,
		  		// name and type code. accessToken must be set before execute; encoding a null
		  		// token throws and the task returns -1.
		  		Log.d("Sync", "registering token ");
		    	try {
		        String dType = "1";
		        if( EulaActivity.isAmazonDevice()) dType="2";
		        else if( !EulaActivity.isGooglePlayAvailable(context) ) dType="4";
		        else if (android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) dType="7";
		        
		    		
		    		String uuid =  DeviceUtils.getDeviceGuid(getApplicationContext());
		    		String devicename = DeviceUtils.getDeviceName(getApplicationContext());
		    		
		    		
		    		String urlStr = "https://app-server.example/console/server/amzregister.php?uuid="+uuid+"&dname="+URLEncoder.encode(devicename, "utf-8")+"&token="+URLEncoder.encode(accessToken,"UTF-8")+"&dtype="+dType;
		    		URL url = new URL(urlStr);
		    			
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
		
		
					final Integer response = conn.getResponseCode();
					return response;
		    		
		    	} catch (Exception e) { Log.d("Sync","Http error " +e); }		
		      	return -1; 
		    	
		    }
		     /**
		      * Three outcomes: 201 opens StoreActivity with the access token and client id and
		      * skips the registration check; 200 goes straight to checkRegistration; any other
		      * code shows a toast first, then checks registration.
		      */
		     protected void onPostExecute(Integer result) {
		    	//If success goto registration status task
		    	 if (result!=200) {
		    		 if (result==201) {
		    		    Intent myIntent = new Intent(getApplicationContext(), StoreActivity.class);
		    		    myIntent.putExtra("token",accessToken); //Optional parameters
		    		    myIntent.putExtra("uid",clientId); //Optional parameters
		    		    startActivity(myIntent);
		    		    return;
		    		 } else {
		    			Log.d("Sync", "Login error "+result);
		    	        Toast.makeText(getApplicationContext(), "Registration failed.  You may already have a app-server.example account using your Amazon email address.", Toast.LENGTH_LONG).show(); 
		    		 }
		    	 }
		    	 checkRegistration();
		    		        
		     }   
		}
	 //----------- Registration ID Task---------------------	 
	class RegistrationIdTask extends AsyncTask<String, Void, Integer>
	{
	     @Override
	     protected Integer doInBackground(String... params) {
	  		// Sends the push registration id from Firebase or ADM together with the device guid.
	  		// onPostExecute is empty, so the status only matters here and failures appear only in
	  		// the log.
	  		Log.d("Sync", "registering token");
	    	try {

	    		
	    		String uuid =  DeviceUtils.getDeviceGuid(getApplicationContext());
	    		String urlStr = "https://app-server.example/console/server/regid.php?uuid="+uuid+"&regid="+URLEncoder.encode(params[0],"utf-8");
	    		URL url = new URL(urlStr);
	    			
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				

				final Integer response = conn.getResponseCode();
				return response;
	    		
	    	} catch (Exception e) { Log.d("FCMsync","Http error " +e); }		
	      	return -1; 
	    	
	    }
	     protected void onPostExecute(Integer result) {
	     }   
	}
	

	  
}
