/*
 * Launch screen that asks a web service whether a newer build of the app is published before
 * moving on. onCreate reads the APK name, device MAC id and installed versionCode and hands them
 * to an AsyncTask; the background step makes the SOAP call or records why it could not, and
 * onPostExecute on the UI thread compares the returned version with the installed one. A newer
 * server version shows a non-cancelable dialog whose button opens the store listing. Otherwise the
 * app opens the welcome screen on first use or the login screen, clearing the task, and any
 * failure shows a non-cancelable dialog whose OK closes this screen.
 */
package com.talrero.dashboardapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class SplashScreenActivity extends Activity {

	private static final int SPLASH_SCREEN_DELAY = 3000;
	private PreferencesHandler preferencesHandler;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashscreen);
		try{
			DeviceEnvironment deviceEnvironment = new DeviceEnvironment(this);
			String apkName = getResources().getString(R.string.apk_name);
		 	// The installed versionCode is passed to the task as a string.
		 	int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		 	// The version check decides whether the next screen opens or the update prompt shows.
		 	new ApkUpdateChecker().execute(apkName, deviceEnvironment.getMacId(), "" + versionCode);
		}
		catch(Exception e)
		{
			// A failure here stops the flow before the task is started.
			showCloseAppDialogue("APK Validation - Failed", "" + e.getMessage());
		}
	}
	
	private class ApkUpdateChecker extends AsyncTask<String, SoapObject, String> {
		/**
		 * Written on the background thread and read in onPostExecute; it stays null when the
		 * network is unavailable or the call throws, but the status is then not OK, so it is not
		 * read.
		 */
		SoapObject serverResponse = null;
		public static final String STATUS_OK = "OK";
		
		@Override
        //Override this method to perform a computation on a background thread. 
        protected String doInBackground(String... params) 
        {
            // Stays STATUS_OK only if the call completed without an exception; otherwise it holds
            // the message shown to the user.
            String serverCallStatus = STATUS_OK;
            String apkName = params[0];
            String macAddress = params[1];
            String version = params[2];
            
            try
            {
            	if (Utilities.isNetworkAvailable(SplashScreenActivity.this))
        		{
	        		//preparing values to be passed to a web call as property object
	        		ArrayList<NameValuePair> apkProperties = new ArrayList<NameValuePair>();
		        	apkProperties.add(new BasicNameValuePair("apkName", apkName));
		        	apkProperties.add(new BasicNameValuePair("macAddress", macAddress));
		        	apkProperties.add(new BasicNameValuePair("version", version));
	        	
		        	// The response is kept in the field for onPostExecute, while this method
		        	// returns only a status string.
		        	serverResponse = ServerCallHandler.performServerWSCall(new Server("apps.example:449"), "GetApkInfo", "http://vendor.example/GetApkInfo", apkProperties);
                }
        		else
        		{
        			serverCallStatus = getResources().getString(R.string.networkUnavailableMsg);
        		}
            }
            catch(Exception e)
            {
            	// A null message becomes the text "null" through the concatenation.
            	serverCallStatus = "" + e.getMessage();
            }
            
          //return success or error message
            return serverCallStatus;
        }
 

        @Override
        //onPostExecute displays the results of the doInBackground() computation and to interact with the UI. 
        protected void onPostExecute(String serverCallStatus) 
        {
        	try
        	{
        		//throw the error if it is not OK to show the error message box
        		if (serverCallStatus.compareTo(STATUS_OK) != 0)
		        	throw new Exception(serverCallStatus);	        		
        		
		        //obtain status values
		        SoapObject response = (SoapObject) serverResponse.getProperty(0);

		        //Read the version code published on the server
		        String newVersionCode = "";
		        // ksoap2 renders an empty element as "anyType{}", which is treated as no version
		        // published.
		        if (response.getPropertyAsString(1).compareTo("anyType{}") == 0)
		        	newVersionCode = "";
		        else
		        	newVersionCode = response.getPropertyAsString(1);
		        // With no published version, no comparison is made and the app proceeds.
		        if (newVersionCode.compareTo("") != 0)
		        {
		        	// Example: server "12" with installed 11 shows the update dialog, while "11"
		        	// or lower continues; a non-numeric value throws and is shown as a failure
		        	// below.
		        	if(Integer.parseInt(newVersionCode) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
		        	{
		        		//Show update dialog
		        		TalreroAlertDialog apkUpdateDialog = new TalreroAlertDialog(SplashScreenActivity.this, "Update Available", "A newer version of " + getResources().getString(R.string.apk_name) + " is available in Play store. Please update");
		        		// This empty listener only makes the button appear; its click handling is
		        		// replaced after show.
		        		apkUpdateDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		        		{
		        			@Override
		                    public void onClick(DialogInterface dialog, int id) 
				                {
				                }
				        
		        		}); 
		        		AlertDialog apkAlertDialog = apkUpdateDialog.create();
		        		apkAlertDialog.setCancelable(false);
		        		apkAlertDialog.show();
		        		// getButton returns the button only after show, and replacing its listener
		        		// keeps the dialog open when tapped, so the user cannot get past it.
		        		apkAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

		        	        @Override
		        	        public void onClick(View v) 
		        	        {        	        
		        	        	// Clears the logo image before leaving for the store.
		        	        	ImageView logoImage = (ImageView)findViewById(R.id.semnoxLogoView);	
		        	        	logoImage.setImageDrawable(null);
		        	        	
		        	        	final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
	                        	try {
	                            	    // Tries the store app's market scheme first and falls back
	                            	    // to the store web page when no activity handles it.
	                            	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
	                            	    startActivity(intent);
	                        	    } 
	                        	    catch (ActivityNotFoundException anfe)
	                        	    {
	                            	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
	                            	    startActivity(i);
	                        	    }       	        	
		        	        }

		        	    });
		        		
		        		
		        	}
		        	else
		        	{
		        		continueToSubsequentScreen();
		        	}
		        }
		        else
	        	{
	        		continueToSubsequentScreen();
	        	}
        	}
        	catch(Exception e)
        	{
        		showCloseAppDialogue("APK Validation - Failed", "" + e.getMessage());
        	}
		}
	}
	
	/**
	 * Builds a non-cancelable error dialog whose OK calls onBackPressed, which finishes this
	 * activity.
	 */
	private void showCloseAppDialogue(String title, String message) 
	{
		//Generic class to display an alert message
		TalreroAlertDialog apkValidationFailedError = new TalreroAlertDialog(this, title, message);
		apkValidationFailedError.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
            public void onClick(DialogInterface dialog, int id) 
	        {
				//close only this app
				onBackPressed();
            }
        });  
		apkValidationFailedError.setCancelable(false);
		apkValidationFailedError.show();
	}
	
	/**
	 * Picks the next screen from a stored preference and starts it; a failure propagates to the
	 * caller's catch.
	 */
	private void continueToSubsequentScreen() throws PreferencesHandler.SavePreferencesException
	{
		preferencesHandler = new PreferencesHandler(this);
		
		// Check for first time use
    	if (preferencesHandler.getSharedPreferenceValue(113).compareTo("") == 0)
    		intent = new Intent(this, WelcomeActivity.class);
    	else
    		intent = new Intent(this, LoginActivity.class);
    	
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Together with NEW_TASK this starts the next screen as the root of a fresh task, so back
    	// from it does not return here.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
    	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
