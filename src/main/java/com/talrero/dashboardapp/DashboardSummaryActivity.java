/*
 * Shows company-wide totals of today's and this week's collection and game play, fetched from the
 * gateway's weekly collection web service. onCreate and the refresh menu item call fetchDetails,
 * which runs FetchSiteCollectionTask. The task stores a SiteCollectionList in a field and passes
 * its status to handleWeeklyCollectionResponse, which fills the four amount views and reveals the
 * summary. The same list is passed as JSON to the today and week detail screens. Returning after
 * more than thirty minutes in the background fetches again, and the share item sends a JPEG
 * screenshot of the window.
 */
package com.talrero.dashboardapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.weeklycollection.SiteCollectionList;
import com.talrero.parafaithhlibrary.weeklycollection.WeeklyCollectionReportDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class DashboardSummaryActivity extends DashboardFoundationActivity {
	/**
	 * Filled by the background task. The response handler and the two detail-screen click handlers
	 * read it.
	 */
	private SiteCollectionList siteCollectionList;
	/**
	 * Kept from onCreateOptionsMenu so the refresh indicator can be switched. It is null until the
	 * menu is created.
	 */
	private Menu menu;
	private PreferencesHandler preferencesHandler;
	/**
	 * Set in onStop. Null means the screen has not been stopped since it was created, so onResume
	 * skips the stale check.
	 */
	private Date moveToBackgroundTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.dashboardsummaryscreen);
		// The action bar is hidden only when the caller extra is DashboardTabsActivity.
		if (getIntent().getStringExtra("caller").compareTo(
				"DashboardTabsActivity") == 0) {
			getSupportActionBar().hide();
		}
		moveToBackgroundTime = null;
		preferencesHandler = new PreferencesHandler(this);
		// If the company name can't be read, the header keeps the text it has from the layout.
		try {
			TextView headerView = (TextView) findViewById(R.id.siteNameHeaderInSummaryScreen);
			headerView.setText(preferencesHandler
					.getSharedPreferenceValue(PreferencesHandler.COMPANY_NAME));
		} catch (PreferencesHandler.SavePreferencesException e) {
		}
		fetchDetails();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(moveToBackgroundTime != null){
			Date resumeTime = new Date();
			// 30 × 60 × 1000 is 1,800,000 ms. Resuming 31 minutes after onStop gives 1,860,000,
			// which is larger, so the totals are fetched again. Resuming after exactly 30 minutes
			// does not fetch.
			long thirtyMinutes = 30 * 60 * 1000;
			if (resumeTime.getTime() - moveToBackgroundTime.getTime() > thirtyMinutes) {
				fetchDetails();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		moveToBackgroundTime = new Date();
	}

	/**
	 * Reads the gateway URL and starts the fetch task. An empty URL or an unreadable preference
	 * shows an alert instead, and the refresh indicator is reset because no task will reset it.
	 */
	public void fetchDetails() {
		try {
			String gatewayUrl = preferencesHandler
					.getSharedPreferenceValue(PreferencesHandler.COMPANY_GATEWAY_URL);
			if (gatewayUrl.compareTo("") == 0) {
				throw new Exception(getResources().getString(
						R.string.emptyGatewayURLMessage));
			}

			FetchSiteCollectionTask fetchSiteCollectionTask = new FetchSiteCollectionTask();
			fetchSiteCollectionTask.execute(gatewayUrl);

		} catch (Exception e) {
			TalreroAlertDialog wsCallFailedAlert = new TalreroAlertDialog(
					this, getResources().getString(
							R.string.fetchSiteCollectionFailedCaption), ""
							+ e.getMessage());
			wsCallFailedAlert.show();
			setRefreshActionButtonState(false);
		}
	}

	/**
	 * Fills the summary only when the status is OK. Any other status, including the task's
	 * messages that start with "Exception: ", shows an alert whose OK button leaves the screen
	 * through onBackPressed.
	 */
	private void handleWeeklyCollectionResponse(String status) {
		try {
			if (status.compareTo("OK") != 0) {
				throw new Exception("" + status);
			}

			// If no currency symbol is stored it stays empty, so each amount then starts with a
			// space.
			String currencySymbol = "";
			try {
				currencySymbol = preferencesHandler
						.getSharedPreferenceValue(PreferencesHandler.CURRENCY_SYMBOL);
			} catch (PreferencesHandler.SavePreferencesException e) {
			}

			TextView todayCollection = (TextView) findViewById(R.id.todayCollectionView);
			TextView todayConsumption = (TextView) findViewById(R.id.todayConsumptionView);
			TextView weekCollection = (TextView) findViewById(R.id.weekCollectionView);
			TextView weekConsumption = (TextView) findViewById(R.id.weekConsumptionView);
			WeeklyCollectionReportDTO totalSitesCollection = siteCollectionList
					.getTotalCollection();

			// Each amount is the currency symbol, a space and the total formatted by
			// Utilities.convertDoubleToLocalNumberFormat.
			todayCollection.setText(currencySymbol
					+ " "
					+ Utilities
							.convertDoubleToLocalNumberFormat(totalSitesCollection
									.getCollectionToday()));

			todayConsumption.setText(currencySymbol
					+ " "
					+ Utilities
							.convertDoubleToLocalNumberFormat(totalSitesCollection
									.getGamePlayToday()));

			weekCollection.setText(currencySymbol
					+ " "
					+ Utilities
							.convertDoubleToLocalNumberFormat(totalSitesCollection
									.getCollectionWeek()));

			weekConsumption.setText(currencySymbol
					+ " "
					+ Utilities
							.convertDoubleToLocalNumberFormat(totalSitesCollection
									.getGamePlayWeek()));
			
			// The date text comes from the fetched list, not the device clock.
			TextView asOnDateInDashboardSummary = (TextView) findViewById(R.id.asOnDateInDashboardSummary);
			asOnDateInDashboardSummary.setText(siteCollectionList.getDataFetchedDate());

			((LinearLayout) findViewById(R.id.summaryMainView))
					.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			TalreroAlertDialog fetchCollectionsFailedAlert = new TalreroAlertDialog(
					this, getResources().getString(
							R.string.fetchSiteCollectionFailedCaption), ""
							+ e.getMessage());
			fetchCollectionsFailedAlert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
			fetchCollectionsFailedAlert.show();
		}
	}

	/**
	 * Opens the today screen, passing the fetched list serialized to JSON under the
	 * siteCollections key.
	 */
	public void handleTodayLayoutClick(View view) {
		Intent intent = new Intent(DashboardSummaryActivity.this,
				TodayCollectionActivity.class);
		intent.putExtra("siteCollections", siteCollectionList.toGson());
		startActivity(intent);
	}

	/**
	 * Same as the today click, but opens the week screen.
	 */
	public void handleWeekLayoutClick(View view) {
		Intent intent = new Intent(DashboardSummaryActivity.this,
				WeekCollectionActivity.class);
		intent.putExtra("siteCollections", siteCollectionList.toGson());
		startActivity(intent);
	}

	/**
	 * Shows a progress layout in the refresh item while refreshing and removes it otherwise. It
	 * does nothing until the menu exists, or if the menu has no refresh item.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
		if (menu != null) {
			final MenuItem refreshItem = menu.findItem(R.id.refreshSites);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.refresh_progress_indicator);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Calls the GetWeeklyCollection operation at the gateway URL with no parameters and builds the
	 * site list from the SOAP response.
	 */
	class FetchSiteCollectionTask extends AsyncTask<String, String, String> {
		ProgressDialog progressDialogue;

		@Override
		protected void onPreExecute() {
			progressDialogue = new ProgressDialog(DashboardSummaryActivity.this);
			progressDialogue.setCancelable(false);
			progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogue.setMessage("Fetching Site Collections. Please wait..");
			progressDialogue.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String status = "OK";
			String gatewayUrl = params[0];
			try {
				if (Utilities.isNetworkAvailable(DashboardSummaryActivity.this)) {
					SoapObject serverResponse = ServerCallHandler
							.performServerWSCall(new Server(
									new URL(gatewayUrl)),
									"GetWeeklyCollection",
									"http://vendor.example/GetWeeklyCollection",
									null);
					siteCollectionList = new SiteCollectionList(serverResponse);
				} else {
					status = getResources().getString(
							R.string.internetUnavailableMessage);
				}
			} catch (Exception e) {
				// The "Exception: " prefix stays in the alert message shown by
				// handleWeeklyCollectionResponse.
				status = "Exception: " + e.getMessage();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String wsStatus) {
			// On every outcome the dialog is dismissed and the refresh indicator reset before the
			// status is handled.
			progressDialogue.dismiss();
			setRefreshActionButtonState(false);
			handleWeeklyCollectionResponse(wsStatus);
		}
	}

	/**
	 * Captures the window's root view and writes it as a JPEG, named by the current time in
	 * milliseconds, to the external image directory, then returns the file. Any failure is thrown
	 * again with a "Generating image failed" prefix.
	 */
	public File getScreenShot() throws Exception {
		try {
			View view = getWindow().getDecorView().getRootView();
			view.setDrawingCacheEnabled(true);
			// The bitmap is taken from the drawing cache before the cache is switched off on the
			// next line.
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
			String externalStorageDirPath = Utilities
					.getExternalImageDirectoryPath(getApplicationContext());
			String imagePath = externalStorageDirPath + "/"
					+ Calendar.getInstance().getTimeInMillis() + ".jpg";

			File imageFile = new File(imagePath);
			FileOutputStream outputStream = new FileOutputStream(imageFile);
			try {
				int quality = 100;
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			return imageFile;
		} catch (Exception e) {
			throw new Exception("Generating image failed. Exception: "
					+ e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		// Stored so setRefreshActionButtonState can find the refresh item.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.shareScreenInfo:
			// If either the screenshot or the send fails, an alert is shown and the screen stays
			// open.
			try {
				Utilities.sendImageIntent(DashboardSummaryActivity.this,
						getScreenShot());
			} catch (Exception e) {
				TalreroAlertDialog shareImageFailedAlert = new TalreroAlertDialog(
						DashboardSummaryActivity.this,
						"Share Image - Failed", "" + e.getMessage());
				shareImageFailedAlert.show();
			}
			break;
		case R.id.refreshSites:
			// The indicator is switched on before the fetch; the task's onPostExecute switches it
			// off, or fetchDetails when no task starts.
			setRefreshActionButtonState(true);
			fetchDetails();
			break;
		default:
			break;
		}
		// Every item, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
}
