/*
 * Shows the store web page together with the device's subscription state, and handles subscription
 * purchases through the Amazon in-app purchasing service. refreshStore reloads the page and starts
 * RegistrationCheckTask. That task fills the account fields from the server's JSON, and
 * applySubscriptionState then shows the matching buttons. A successful purchase goes to
 * fulfillReceipt, which reports the receipt to the server and then checks registration again. The
 * account, receipt and buyer fields are shared between the listener callbacks, the background
 * tasks and the UI thread.
 */
package com.brileno.splashtiles;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;


import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class StoreActivity extends DrawerActivity 
{
	private static final String STORE_URL="https://screenhub.example/iap_store.php";
	/**
	 * onCreate sets accountId, customerType, amazonUserId and receiptId to empty strings.
	 * userName, subscription and overage are set only from the registration response.
	 */
	private String accountId,userName,subscription,overage,customerType,amazonUserId,receiptId;
	private FrameLayout webContainer;
	private SplashWebController webView;

	/**
	 * Looks up this device's registration by its GUID. It returns the HTTP status, or -1 on any
	 * exception, and hands the result to applySubscriptionState on the UI thread.
	 */
	private class RegistrationCheckTask extends AsyncTask<String, Void, Integer>
	{
		Integer r;
	
		@Override
		protected Integer doInBackground(String... url)
		{
			URL u;
			HttpsURLConnection urlConnection;
				
		    try
		    {
		    	Log.d("Store","Checking store device registration");
		    	
		    	u=new URL("https://screenhub.example/console/server/checkregistration3.php?uuid="+DeviceUtils.getDeviceGuid(getApplicationContext()));
				urlConnection=(HttpsURLConnection)u.openConnection();
		    	urlConnection.setDoOutput(true);
		    	urlConnection.setDoInput(true);
		    	urlConnection.setUseCaches(false);
		    	urlConnection.setReadTimeout(5000);
		    	urlConnection.setConnectTimeout(10000); 
		    	urlConnection.setRequestMethod("GET");
		    	// The status is read before the body. For an error status getInputStream throws,
		    	// so the method returns -1 and the account fields keep their earlier values.
		    	r = urlConnection.getResponseCode();

		    	//Json response with account details
		    	BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    	String inputLine;
		    	StringBuffer response = new StringBuffer();
        
			    while ((inputLine = in.readLine()) != null) 
			    	response.append(inputLine);
			   
			    in.close();
			    // getString throws for a missing key, so the method returns -1. Fields assigned
			    // before that key stay updated: if "sub" is absent, accountId and userName are
			    // already set.
			    JSONObject j = new JSONObject(response.toString());

			    accountId=j.getString("id");
			    userName=j.getString("uname");
			    subscription=j.getString("sub");
			    overage=j.getString("over");
			    customerType=j.getString("ctype");			    
		    } 
		    catch(Exception http)
		    {
		    	Log.d("Store","Http error "+http);
		      	return -1;
		    }
		    
		    return r;
		}
	
		@Override
		protected void onPostExecute(Integer r)
		{
			Log.d("Store","Return code "+r);
			applySubscriptionState(r);
		}
	}

	/**
	 * Stores the receipt id in the shared field for SubscriptionUpdateTask to read when it runs.
	 * It then reports fulfillment to the purchasing service at once, without waiting for the
	 * server's reply.
	 */
	private void fulfillReceipt(String n)
	{
		receiptId=n;		
		(new SubscriptionUpdateTask()).execute("");
		PurchasingService.notifyFulfillment(n,FulfillmentResult.FULFILLED);

	}

	/**
	 * Reports a purchase to the server using the account id, receipt id and buyer id.
	 * onPostExecute thanks the user and rechecks registration whatever status came back, including
	 * -1.
	 */
	private class SubscriptionUpdateTask extends AsyncTask<String, Void, Integer>
	{
		Integer r;
	
		@Override
		protected Integer doInBackground(String... url)
		{
			URL u;
			HttpsURLConnection urlConnection;
				
		    try
		    {
		    	// Each value is percent-encoded as UTF-8, so ids that contain reserved characters
		    	// arrive intact.
		    	u=new URL("https://screenhub.example/store/api/amz_updatesub2.php?uid="+URLEncoder.encode(accountId,"UTF-8")+"&receiptid="+URLEncoder.encode(receiptId,"UTF-8")+"&aid="+URLEncoder.encode(amazonUserId,"UTF-8"));
				urlConnection=(HttpsURLConnection)u.openConnection();
		    	urlConnection.setDoOutput(true);
		    	urlConnection.setDoInput(true);
		    	urlConnection.setUseCaches(false);
		    	urlConnection.setReadTimeout(5000);
		    	urlConnection.setConnectTimeout(10000); 
		    	urlConnection.setRequestMethod("GET");
		    	r = urlConnection.getResponseCode();
		    } 
		    catch(Exception http)
		    {
		    	Log.d("Store","Http error "+http);
		      	return -1;
		    }
		    
		    return r;
		}
	
		@Override
		protected void onPostExecute(Integer r)
		{
			Log.d("Store","Return code "+r);
		    
			Toast.makeText(getApplicationContext(),"Thank you for your purchase.  Your subscription can now be managed directly from your Amazon account.",Toast.LENGTH_LONG).show();
			//show updated subscription status and buttons
			refreshRegistration();
		}
	}

	/**
	 * Sends the account id as a change request. The result goes to applySubscriptionState, which
	 * redraws from the fields already loaded and does not fetch them again.
	 */
	private class ChangeRequestTask extends AsyncTask<String, Void, Integer>
	{
		Integer r;
	
		@Override
		protected Integer doInBackground(String... url)
		{
			URL u;
			HttpsURLConnection urlConnection;
				
		    try
		    {
		    	u=new URL("https://screenhub.example/console/server/changerequest.php?id="+URLEncoder.encode(accountId,"UTF-8"));
				urlConnection=(HttpsURLConnection)u.openConnection();
		    	urlConnection.setDoOutput(true);
		    	urlConnection.setDoInput(true);
		    	urlConnection.setUseCaches(false);
		    	urlConnection.setReadTimeout(5000);
		    	urlConnection.setConnectTimeout(10000); 
		    	urlConnection.setRequestMethod("GET");
		    	r = urlConnection.getResponseCode();
		    } 
		    catch(Exception http)
		    {
		    	Log.d("Store","Http error "+http);
		      	return -1;
		    }
		    
		    return r;
		}
	
		@Override
		protected void onPostExecute(Integer r)
		{
			Log.d("Store","Return code "+r);
		    
			Toast.makeText(getApplicationContext(),"Our support team will contact you via email (to your Amazon account email address) shortly.",Toast.LENGTH_LONG).show();
			applySubscriptionState(r);
		}
	}

	/**
	 * Receives callbacks from PurchasingService once registerIapListener has run. Successful
	 * purchase and user-data responses record the buyer id in amazonUserId.
	 */
	class IapListener implements PurchasingListener 
	{
	    @Override
	    public void onProductDataResponse(final ProductDataResponse response) 
	    {
	        final ProductDataResponse.RequestStatus requestStatus = response.getRequestStatus();
	        Log.d("IAP","onProductDataResponse: RequestStatus (" + requestStatus + ")");

	        switch (requestStatus) 
	        {
	        	case SUCCESSFUL:
	        		Log.d("IAP","onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
	        		Log.d("IAP","onProductDataResponse: " + response.getUnavailableSkus().size() + " unavailable skus");
	        		break;
	        	case FAILED:
	        		Log.d("IAP","onProductDataResponse: failed, should retry request");
	        		break;
	        	case NOT_SUPPORTED:
	        		Log.d("IAP","onProductDataResponse: failed, should retry request");
	        		break;
	        }
	    }
	
	    @Override
	    public void onPurchaseResponse(final PurchaseResponse response) 
	    {
	        final String requestId = response.getRequestId().toString();
	        final String userId = response.getUserData().getUserId();
	        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

	        Log.d("Store","onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

	        switch (status) 
	        {
	        	// The buyer id must be stored before fulfillReceipt, because
	        	// SubscriptionUpdateTask puts amazonUserId in its URL.
	        	case SUCCESSFUL:
	        		final Receipt receipt = response.getReceipt();
	        		Log.d("Store","onPurchaseResponse: receipt json:" + receipt.toJSON());
	        		amazonUserId=userId;
	        		fulfillReceipt(receipt.getReceiptId());
	        		break;
	        	case ALREADY_PURCHASED:
	        		Log.i("Store","onPurchaseResponse: already purchased, you should verify the subscription purchase on your side and make sure the purchase was granted to customer");
	        		break;
	        	case INVALID_SKU:
	        		Log.d("IAP","onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
	        		break;
	        	case FAILED:
	        		Log.d("IAP","onPurchaseResponse: failed so remove purchase request from local storage");
	        		break;
	        	case NOT_SUPPORTED:
	        		Log.d("IAP","onPurchaseResponse: failed so remove purchase request from local storage");
	        		break;
	        }
	    }
	
	    @Override
	    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) 
	    {
	        Log.d("IAP","onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");
	        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
	
	        switch (status) 
	        {
	        	// Every returned receipt goes through fulfillReceipt. When the service reports
	        	// more receipts, passing false asks for the following batch instead of starting
	        	// over.
	        	case SUCCESSFUL:
	        		amazonUserId=response.getUserData().getUserId();
	        		
	        		for (final Receipt receipt : response.getReceipts()) 
	        			fulfillReceipt(receipt.getReceiptId());
	        		
	        		if (response.hasMore()) 
	        			PurchasingService.getPurchaseUpdates(false);
	        		
	        		break;

	        	case FAILED:
	        		Log.d("IAP","onProductDataResponse: failed, should retry request");
	        		break;
	        	case NOT_SUPPORTED:
	        		Log.d("IAP","onProductDataResponse: failed, should retry request");
	        		break;
	        }
	    }
	
	    @Override
	    public void onUserDataResponse(final UserDataResponse response) 
	    {
	        Log.d("IAP","onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");
	        final UserDataResponse.RequestStatus status = response.getRequestStatus();
	        
	        switch (status) 
	        {
	        	case SUCCESSFUL:
	        		amazonUserId=response.getUserData().getUserId();
	        		Log.d("IAP","onUserDataResponse: get user id (" + amazonUserId + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
	        		break;
	
	        	case FAILED:
	        	case NOT_SUPPORTED:
	        		Log.d("IAP","onUserDataResponse failed, status code is " + status);
	        		// Failure leaves an empty buyer id rather than a stale one.
	        		amazonUserId="";
	                break;
	        }
	    }
	}

	/**
	 * Hides all four buttons before the check starts, so buttons from an earlier state are not
	 * shown. applySubscriptionState shows the right ones when the task finishes.
	 */
	private void refreshRegistration()
	{
		TextView t=findViewById(R.id.storetext);
		Button lite=(Button)findViewById(R.id.liteButton);
		Button pro=(Button)findViewById(R.id.proButton);
		Button n=(Button)findViewById(R.id.cancelButton);
		Button c=(Button)findViewById(R.id.changeButton);

		lite.setVisibility(View.GONE);
		pro.setVisibility(View.GONE);
		n.setVisibility(View.GONE);
		c.setVisibility(View.GONE);

		(new RegistrationCheckTask()).execute("");	
	}

	/**
	 * Builds a fresh web view each time. Url, focus and background are set before startLoading so
	 * the first load uses them.
	 */
	private void openWebPage(final SplashWebController webView, final String url)
	{
		webView.recreateWebView();
		webView.setUrl(url);
		webView.setFocusOnLoad(false);
		webView.setTransparentBackground(true);
		Log.d("Store","Open web "+url);
		webView.startLoading();
	}

	/**
	 * Chooses the screen from the fields the registration check loaded; the status code r is not
	 * consulted. An accountId shorter than three characters, such as the empty string set in
	 * onCreate, counts as unregistered and opens SyncActivity.
	 */
	private void applySubscriptionState(Integer r)
	{
		TextView t=findViewById(R.id.storetext);
		Button lite=(Button)findViewById(R.id.liteButton);
		Button pro=(Button)findViewById(R.id.proButton);
		Button n=(Button)findViewById(R.id.cancelButton);
		Button c=(Button)findViewById(R.id.changeButton);

		if(accountId.length()<3)
		{
			Log.d("Store","Registration check failed!");
			Toast.makeText(getApplicationContext(),"This device is not attached to a ScreenHub.example account yet.",Toast.LENGTH_LONG).show();
			startActivity(new Intent(getApplicationContext(),SyncActivity.class));
		}
		else
		{
			int cType;
			
			Log.d("Store","Registration is OK");
			// customerType must be a decimal integer string. Below 11 means a web-created account,
			// 11 is free, 12 is lite, and higher is pro. For example "12" shows the lite text and
			// reveals the change and cancel buttons.
			cType=Integer.parseInt(customerType);
			
			if (cType<11)
			{
				Intent intent;
				
				Log.d("Store","Chargebee!");
				
				Toast.makeText(getApplicationContext(),"Your account was created using our Web platform.  Please use our screenhub.example store to make changes.",Toast.LENGTH_LONG).show();
				intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://screenhub.example/store/checkout.php"));
			}
			else 
			{
				if (cType==11)
				{
					t.setText("You currently have a FREE subscription.");
					// Free accounts get both purchase buttons, and focus goes to pro so
					// remote-control users start there.
					lite.setVisibility(View.VISIBLE);
					pro.setVisibility(View.VISIBLE);
					pro.requestFocus();
				}
				else
				{
					String l;
					if (cType==12)
						l="You currently have our LITE subscription.";
					else
						l="You currently have our Pro subscription (5 device max).";
						
					t.setText(l);						
					c.setVisibility(View.VISIBLE);
					n.setVisibility(View.VISIBLE);
					c.requestFocus();
				}
			}
		}
	}
	
	/**
	 * webView is null when the layout has no webWin container, so this method, and through it
	 * onStop and onDestroy, checks before use.
	 */
	public void closeWebPage()
	{
		if (webView!=null)
		{	
			Log.d("Store","Closing web");
			webView.reset(true);
		}
	}

	private void registerIapListener()
	{ 
		IapListener iapListener = new IapListener();
		Log.d("Store","onCreate: registering PurchasingListener");
		PurchasingService.registerListener(this.getApplicationContext(), iapListener);
		Log.d("Store","IAP Sandbox: " + PurchasingService.IS_SANDBOX_MODE);
	}

	/**
	 * Closes the old page, loads a fresh one, then starts the registration check.
	 */
	public void refreshStore()
	{
		closeWebPage();
		openWebPage(webView,STORE_URL);
		refreshRegistration();
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // The inherited setContentView also builds the drawer, so drawerLayout is ready for the
	    // key, touch and back handlers below.
	    setContentView(R.layout.storeactivity);
	    registerIapListener();
	    
	    accountId="";
	    customerType="";
	    amazonUserId="";
	    receiptId="";
	    
		webContainer = findViewById(R.id.webWin);
    	// The controller is created only when the container exists; it receives three times the
    	// display density.
    	if(webContainer!=null)
    		webView=new SplashWebController(getApplicationContext(),webContainer,3*getApplicationContext().getResources().getDisplayMetrics().density,false);

    	//Load store web page into webView
		refreshStore();
	}
	
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	// A new intent closes the drawer and reloads both the page and the registration.
    	drawerLayout.closeDrawer(Gravity.START);
    	refreshStore();
    }
	
	@Override
    protected void onDestroy()
    {
		// The page is reset before the controller is destroyed, and both happen before
		// super.onDestroy.
		closeWebPage();
		
		if(webView!=null)
			webView.destroy();
		
        super.onDestroy();
    }

	@Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	//Check for subscription changes
    	refreshRegistration();
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	//The store page was closed in onStop
    	openWebPage(webView,STORE_URL);
    }

    @Override
    protected void onStart() 
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
    	closeWebPage();
    	super.onStop();
    }    

	/**
	 * While the drawer is open and its list lacks focus, a key only moves focus to the list and is
	 * consumed. With the drawer closed, Back opens it instead of leaving, for both the down and up
	 * events.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
	    int keyCode=event.getKeyCode();
	    Log.d("Store","Key Dispatch called "+keyCode);
	    
	    if (drawerLayout.isDrawerOpen(Gravity.START))
	    {
	    	drawerList=findViewById(R.id.left_drawer);
	    	if (!drawerList.isFocused())
	    	{
	    		drawerList.requestFocus();
	    		Log.d("Store","Returning focus to drawerlist");
	    		return true;
	    	}
	    }
	    else
	    {
	    	if (keyCode==KeyEvent.KEYCODE_BACK)
	    	{
	    		onBackPressed();
	    		return true;
	    	}
	    }
	     
	    return super.dispatchKeyEvent(event);
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
        int action=event.getAction();
        Log.d("Store","Touch Dispatch called "+action);

	    // A touch held over one second opens the drawer and is consumed; for example, a release
	    // after 1200 ms opens it, while a 500 ms tap passes through.
	    if (!drawerLayout.isDrawerOpen(Gravity.START))
		    if (action==MotionEvent.ACTION_UP)
		    	if ((event.getEventTime()-event.getDownTime())>1000)
		    	{
		    		//Show drawer menu
		    		drawerLayout.openDrawer(Gravity.START);
		    		drawerList=findViewById(R.id.left_drawer);
		    		drawerList.requestFocus();
		    		return true;
		    	}
        
    	return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed()
    {
    	// Back never finishes this activity; it opens the drawer so the user can leave through
    	// Exit or another item.
    	drawerLayout.openDrawer(Gravity.START);
		drawerList=findViewById(R.id.left_drawer);
		drawerList.requestFocus();
    }

	public void onClick_pro(View view) 
	{
		Log.d("Store","pro subscribe");
	    // The outcome arrives asynchronously in IapListener.onPurchaseResponse.
	    PurchasingService.purchase("splashtiles-cloud-1-year");
	}

	public void onClick_lite(View view) 
	{
		Log.d("Store","lite subscribe");
	    PurchasingService.purchase("splashtiles-cloud-lite-1-year");
	}

	public void onClick_change(View view) 
	{
		Log.d("Store","change request");
		(new ChangeRequestTask()).execute("");
	}

	public void onClick_cancel(View view) 
	{
		Log.d("Store","cancel request");
		
		// Cancelling sends no request; the user is only told how to cancel through their account.
		Toast.makeText(getApplicationContext(),"To cancel, login to Amazon.com and select Your Apps under Digital Content and Devices.  Finally, select Your Subscriptions under Manage.",Toast.LENGTH_LONG).show();
	}
}
