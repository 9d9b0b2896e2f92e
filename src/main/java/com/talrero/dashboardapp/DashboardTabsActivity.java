/*
 * Hosts two embedded activities as tabs inside a TabHost driven by a LocalActivityManager: a
 * dashboard screen given the serializable list passed to this activity, and a summary screen told
 * which activity called it. onCreate builds the manager, the tabs and their styling, and each
 * later lifecycle callback is forwarded to the manager so the embedded activities pause, stop and
 * get destroyed with this one. The options menu is stored once inflated. It offers a JPEG
 * screenshot of the window to share, and a refresh that calls fetchDetails on whichever embedded
 * activity is current while the refresh item shows a progress indicator.
 */
package com.talrero.dashboardapp;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DashboardTabsActivity extends DashboardFoundationActivity {
	/**
	 * Owns the embedded tab activities; it must receive every lifecycle dispatch below, or the
	 * embedded activities are left in stale states.
	 */
	private LocalActivityManager manager;
	/**
	 * Set only in onCreateOptionsMenu and null until then, which setRefreshActionButtonState
	 * checks for.
	 */
	private Menu menu;
	private Date moveToBackgroundTime;
	TabHost tabHost;
	TabWidget tabWidget;
	
	 @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      
	      manager = new LocalActivityManager(this, true);
	      // Must run before setup(manager) so the manager can restore the embedded activities'
	      // state from savedInstanceState.
	      manager.dispatchCreate(savedInstanceState);
	      
	      setContentView(R.layout.dashboardtabscreen);
	      
	      tabHost = (TabHost) findViewById(R.id.appFeaturesTabHost);
	      tabHost.setup();
	      // The manager overload is needed because the tab contents are Intents that launch
	      // activities; plain setup() alone only supports view contents.
	      tabHost.setup(manager);
	      
	      //Initialize dashboard activity
	      Intent dashboardMainScreenIntent = new Intent().setClass(this, DashboardActivity.class);
	      // Forwards the list as received; if the launching intent has no such extra, null is
	      // passed on.
	      dashboardMainScreenIntent.putExtra("tableauDashboards", (ArrayList)getIntent().getSerializableExtra("tableauDashboards"));
	      // Tabs are told apart by index through getCurrentTab, not by this tag.
	      TabHost.TabSpec  MainScreenTabSpecs = tabHost.newTabSpec("")   
	            .setIndicator(getResources().getString(R.string.dashboard_tab_title))
	            .setContent(dashboardMainScreenIntent);
	      
	      Intent appActivitiesSummaryIntent= new Intent().setClass(this, DashboardSummaryActivity.class);
	      // Tells the summary screen which activity opened it.
	      appActivitiesSummaryIntent.putExtra("caller", "DashboardTabsActivity");
	      TabHost.TabSpec salesTabSpecs = tabHost.newTabSpec("")   
	            .setIndicator(getResources().getString(R.string.sales_tab_title)) 
	            .setContent(appActivitiesSummaryIntent);
	      
	      tabHost.addTab(MainScreenTabSpecs);
	      tabHost.addTab(salesTabSpecs);
	      
	      // Set tab height, text size and background
	      tabWidget = tabHost.getTabWidget();
	      // Styles each tab indicator (two here) and gives every tab the inactive background; the
	      // active one is coloured after setCurrentTab below.
	      for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)   {            
    	    tabWidget.getChildAt(i).getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dashboardTabs_tabWidget_hight);        
    	    TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
		    // The library helper turns the dimension and the display density into the value passed
		    // to setTextSize.
		    tv.setTextSize(Utilities.getFontSize(getResources().getDimension(R.dimen.Text_box_font_size), getResources().getDisplayMetrics().density));
    	    tabWidget.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.dashboardInactiveTabBackground));        
	      }  
	      
	      //On tab changed listener
	      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
	        	// Every tab is reset to inactive first so that only the newly current tab keeps
	        	// the active colour.
	        	for(int i=0;i<tabWidget.getChildCount();i++) {
	        	  tabWidget.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.dashboardInactiveTabBackground)); //unselected
	        	}
	        	tabWidget.getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.dashboardActiveTabBackground)); // selected
			}
		});
	      
	      //Set the first tab as Active
	      tabHost.setCurrentTab(0);
	      // setCurrentTab does nothing when the index is already current, and the first added tab
	      // is already current, so the listener does not fire and the first tab's active colour
	      // must be set here directly.
	      tabWidget.getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.dashboardActiveTabBackground));
	   }
	/**
	 * Shows a progress layout in the refresh item while refreshing and restores its default look
	 * when done; does nothing until the menu exists or if the item is absent.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (menu != null) {
	        MenuItem refreshItem = menu.findItem(R.id.refreshSites);
	        if (refreshItem != null) {
	            if (refreshing) {
	            	refreshItem.setActionView(R.layout.refresh_progress_indicator);
	            } else {
	            	refreshItem.setActionView(null);
	            }
	        }
	    }
	    
	}
	/**
	 * Copies the window's root view from its drawing cache into a bitmap and writes it as a
	 * quality-100 JPEG into the library's external image directory, named by the current time in
	 * milliseconds. Any failure is rethrown as a plain Exception carrying only the original
	 * message.
	 */
	public File getScreenShot() throws Exception
	{
		File imageFile = null;
		
		try
		{
			View rootView = getWindow().getDecorView().getRootView();
             
			//Get a view of the current screen
			rootView.setDrawingCacheEnabled(true);
			
			// The copy keeps the bitmap usable after the cache is turned off on the next line.
			Bitmap bmpCurrentScreen = Bitmap.createBitmap(rootView.getDrawingCache()); 
			rootView.setDrawingCacheEnabled(false);
			
			// save Bitmap to the external image directory
	        String externalStorageDir = Utilities.getExternalImageDirectoryPath(this.getApplicationContext());
	        // For example, a capture at time 123456 ms is written to "<dir>/123456.jpg".
	        String imagePathName = externalStorageDir + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
	        imageFile = new File(imagePathName);
	        FileOutputStream outStream = new FileOutputStream(imageFile);
	        try {
	        	bmpCurrentScreen.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	        	outStream.flush();
	        } finally {
	        	// Runs even when compression throws, so the stream is always closed.
	        	outStream.close();
	        }
		}
		catch(Exception e)
		{
			throw new Exception("Generating image failed. Exception: " + e.getMessage());
		}
		
		return imageFile;
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     getMenuInflater().inflate(R.menu.menu_dashboard, menu);
	     // Kept so the refresh item can be toggled later.
	     this.menu = menu;
	     return true;
	 }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        	case android.R.id.home:
		            onBackPressed();
		            break;	        	
		        // A failure in capture or sending shows an alert with the message instead of
		        // propagating.
		        case R.id.shareScreenInfo:
					try
					{
						//Get a view of the current screen
						File imageFile = getScreenShot();
						
						//Prepare share image intent to share the current screen image
						Utilities.sendImageIntent(this, imageFile);
					}
					catch(Exception e)
					{
						//Generic class to display an alert message
						TalreroAlertDialog errorsDialog = new TalreroAlertDialog(this, "Share Image - Failed", "" + e.getMessage());
						errorsDialog.show();
					}
		            break;	
		         case R.id.refreshSites:	
		        	
		        	   // Set and cleared around fetchDetails in the same call, so the indicator is
		        	   // cleared as soon as fetchDetails returns.
		        	   setRefreshActionButtonState(true);
		        	   
		        	   // Only the current embedded activity is refreshed; each of the two types is
		        	   // checked separately.
		        	   if(manager.getCurrentActivity() instanceof DashboardSummaryActivity)
		        		   ((DashboardSummaryActivity)manager.getCurrentActivity()).fetchDetails();
		        	   if(manager.getCurrentActivity() instanceof DashboardActivity)
		        		   ((DashboardActivity)manager.getCurrentActivity()).fetchDetails();
		        	   
		        	   setRefreshActionButtonState(false);
		        	   break;
	        }
	        // Handled cases still fall through to the superclass, whose result is returned.
	        return super.onOptionsItemSelected(item);
	 }          
	   // The embedded tab activities follow this activity's lifecycle through the manager.
	   @Override
	   protected void onResume() {
	      super.onResume();
	      manager.dispatchResume();
	   }
	   @Override
	   protected void onPause() {
	      super.onPause();
	      manager.dispatchPause(isFinishing());
	   }
	   @Override
	   protected void onStop() {
	      super.onStop();
	      manager.dispatchStop();
	   }
	   @Override
	   protected void onDestroy() {
	      super.onDestroy();
	      manager.dispatchDestroy(isFinishing());
	   }
	   @Override
	   public void onBackPressed() {
           // Back finishes this host activity directly.
           finish();
	   }  
}
