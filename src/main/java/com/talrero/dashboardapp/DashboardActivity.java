/*
 * Shows a row of buttons, one per dashboard passed in the launching intent, above a WebView that
 * shows the selected dashboard. On start, a background task asks the company gateway for a map of
 * service URLs, and when it succeeds the first button is clicked. Each click, and each swipe
 * refresh, runs GetDashboardUrlTask. That task fetches a token for the login id in the background,
 * then fills the placeholders in the clicked dashboard's link and loads it. The URL map, the
 * active link and the active button are fields shared by the tasks and listeners, so the map must
 * be loaded before any dashboard can open.
 */
package com.talrero.dashboardapp;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.register.UserRegistration;
import com.talrero.tableau.TableauDashboard;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DashboardActivity extends ActionBarActivity {
	/**
	 * Link template of the dashboard last clicked. GetDashboardUrlTask fills its #TOKEN#, #DATE#,
	 * #TIME# and #USER# placeholders.
	 */
	private String reportLink;
	/**
	 * Button of the active dashboard, null until the first click. It gets its normal style back
	 * when another button is clicked, and refreshDashboard clicks it again.
	 */
	private Button previousButton;
	private String loginId;
	private String companyName;
	SwipeRefreshLayout webViewSwipeRefresh;
	private Date moveToBackgroundTime;
	private ArrayList<TableauDashboard> tableauDashboards;
	private WebView wvTableauDashboard;
	ProgressDialog progressDialogue;
	LinearLayout dashboardListLayout;
	private PreferencesHandler preferencesHandler;
	/**
	 * Service URLs returned by the gateway. Every token request reads its REPORT_URL and
	 * TOKENIZATION_URL keys. The report URL task replaces the whole map from its background
	 * thread.
	 */
	private HashMap<String, String> tableauUrls = new HashMap<String, String>();

	/**
	 * Created on first use and shared by every dashboard button.
	 */
	private View.OnClickListener dashboardButtonClickListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView(R.layout.dashboardscreen);
		getSupportActionBar().hide();

		preferencesHandler = new PreferencesHandler(this);

		// If the stored login id or company name can't be read, an alert is shown and setup goes
		// on with those fields left null.
		try {
			loginId = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.LOGINID);
			companyName = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_NAME);
		} catch (PreferencesHandler.SavePreferencesException e) {
			TalreroAlertDialog wsCallFailedAlert = new TalreroAlertDialog(
					this, getResources().getString(
							R.string.fetchSiteCollectionFailedCaption), ""
							+ e.getMessage());
			wsCallFailedAlert.show();
		}
		tableauDashboards = new ArrayList<TableauDashboard>();
		webViewSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.webViewSwipeRefresh);
		// Pull-to-refresh reloads the active dashboard: it fetches a fresh token and rebuilds the
		// link from the current reportLink.
		webViewSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webViewSwipeRefresh.setRefreshing(true);
				GetDashboardUrlTask getDashboardUrlTask = new GetDashboardUrlTask();
				getDashboardUrlTask.execute(tableauUrls
						.get("REPORT_URL"), tableauUrls
						.get("TOKENIZATION_URL"), loginId);
			}
		});

		// The dashboards come from the launching intent as a serialized list under the
		// tableauDashboards key.
		tableauDashboards = (ArrayList<TableauDashboard>) getIntent()
				.getSerializableExtra("tableauDashboards");
		// The WebView is set up before the buttons. Creating the buttons starts the fetch, and its
		// success clicks the first button, which loads into the WebView.
		loadWebView();

		createDashboardButtons();
	}

	private void loadWebView() {
		wvTableauDashboard = (WebView) findViewById(R.id.wvTableauDashboard);
		wvTableauDashboard.setWebViewClient(new TalreroWebViewClient());
		wvTableauDashboard.getSettings().setJavaScriptEnabled(true);
        wvTableauDashboard.setInitialScale(1);
        wvTableauDashboard.getSettings().setLoadWithOverviewMode(true);
        wvTableauDashboard.getSettings().setUseWideViewPort(true);

		// Each new-window request gets this same WebView through the transport, so a page that
		// opens a window shows that content in place.
		wvTableauDashboard.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(view);
				resultMsg.sendToTarget();
				return true;
			}

		});
	}

	private View.OnClickListener getDashboardButtonClickListener() {
		if (this.dashboardButtonClickListener == null) {
			this.dashboardButtonClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each button carries its dashboard as its tag, set in
						// createDashboardButtons.
						TableauDashboard target = (TableauDashboard) view
								.getTag();
						// The previous active button is enabled again and gets a fresh default
						// Button's background and the normal text color. This undoes the active
						// style set below.
						if (previousButton != null) {
							previousButton.setEnabled(true);
							previousButton.setBackground(new Button(
									DashboardActivity.this).getBackground());
							previousButton.setTextColor(getResources()
									.getColor(
											R.color.dashboardInfoTextColor));
						}
						// Only the link template is stored here. The token request finishes later
						// and reads reportLink at that point, so the most recent click decides
						// which link is loaded.
						reportLink = target.getDashboardURL();
						wvTableauDashboard.clearView();
						// Disabling the active button keeps it from being tapped again until
						// another dashboard is chosen.
						view.setEnabled(false);
						((Button) view).setTextColor(getResources().getColor(
								R.color.dashboardActiveTabBackground));
						view.setBackgroundResource(R.drawable.pressed_button);
						previousButton = ((Button) view);

						webViewSwipeRefresh.setRefreshing(true);
						GetDashboardUrlTask getDashboardUrlTask = new GetDashboardUrlTask();
						getDashboardUrlTask.execute(tableauUrls
								.get("REPORT_URL"), tableauUrls
								.get("TOKENIZATION_URL"), loginId);
					}
				};
		}
		return this.dashboardButtonClickListener;
	}

	/**
	 * Adds one button per dashboard, in list order, all sharing one listener. The layout field is
	 * set before fetchDetails because the fetch result clicks its first child.
	 */
	private void createDashboardButtons() {
		dashboardListLayout = (LinearLayout) findViewById(R.id.dashboardListLinearLayout);
		Button dashboardButton;
		for (TableauDashboard dashboard : tableauDashboards) {
			dashboardButton = new Button(this);
			dashboardButton.setText(dashboard.getDashboardName());
			dashboardButton.setTag(dashboard);
			dashboardButton.setOnClickListener(getDashboardButtonClickListener());
			dashboardListLayout.addView(dashboardButton);
		}
		fetchDetails();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		moveToBackgroundTime = new Date();
	}

	/**
	 * Reads the gateway URL and starts the report URL task. If the URL is empty or the preference
	 * can't be read, an alert is shown and no task starts.
	 */
	public void fetchDetails() {

		try {
			String gatewayUrl = preferencesHandler
					.getSharedPreferenceValue(PreferencesHandler.COMPANY_GATEWAY_URL);
			if (gatewayUrl.compareTo("") == 0) {
				throw new Exception(getResources().getString(
						R.string.emptyGatewayURLMessage));
			}

			GetTableauReportUrlTask getTableauReportUrlTask = new GetTableauReportUrlTask();
			getTableauReportUrlTask.execute(gatewayUrl);

		} catch (Exception e) {
			TalreroAlertDialog wsCallFailedAlert = new TalreroAlertDialog(
					this, "Tableau Report Url", "" + e.getMessage());
			wsCallFailedAlert.show();
		}
	}

	/**
	 * Any status other than OK becomes the message of a non-cancelable alert. On OK the first
	 * dashboard button is clicked, which starts loading that dashboard. With no buttons,
	 * getChildAt(0) returns null and the resulting exception ends in the alert.
	 */
	private void handleGetTableauReportURLResponse(String responseStatus) {
		try {
			if (responseStatus.compareTo("OK") != 0) {
				throw new Exception("" + responseStatus);
			}
			dashboardListLayout.getChildAt(0).performClick();
		} catch (Exception e) {
			TalreroAlertDialog fetchDashboardsFailedAlert = new TalreroAlertDialog(
					this, "Fetch Dashboard LookUp", "" + e.getMessage());
			fetchDashboardsFailedAlert.setCancelable(false);
			fetchDashboardsFailedAlert.show();
		}
	}
	
	public void setHeaderStyle() {
	}

	/**
	 * Reloads the active dashboard by clicking its button again. It does nothing before the first
	 * click.
	 */
	public void refreshDashboard() {
		if (previousButton != null) {
			previousButton.performClick();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Fetches the gateway's service URL map into tableauUrls while a non-cancelable spinner is
	 * shown.
	 */
	public class GetTableauReportUrlTask extends
			AsyncTask<String, String, String> {

		ArrayList<TableauDashboard> dashboards;

		@Override
		protected void onPreExecute() {
			progressDialogue = new ProgressDialog(DashboardActivity.this);
			progressDialogue.setCancelable(false);
			progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogue.setMessage("Fetching Dashboards. Please wait..");
			progressDialogue.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String status = "OK";
			// The single parameter is the gateway URL. A malformed URL throws, and its message
			// becomes the status.
			String gatewayUrl = params[0];
			try {
				if (Utilities.isNetworkAvailable(DashboardActivity.this)) {
					UserRegistration registerUser = new UserRegistration();
					tableauUrls = registerUser.getTableauReportUrl(new Server(
							new URL(gatewayUrl)));
				} else {
					status = getResources().getString(
							R.string.internetUnavailableMessage);
				}
			} catch (Exception e) {
				status = "" + e.getMessage();
			}
			// Returns OK after the map is stored, otherwise the no-network message or the
			// exception message. The handler treats anything but OK as an error.
			return status;
		}

		@Override
		protected void onPostExecute(String responseStatus) {
			// The spinner is held in the activity field and is dismissed before the result is
			// handled.
			progressDialogue.dismiss();
			handleGetTableauReportURLResponse(responseStatus);
		}
	}

	/**
	 * Takes the report URL, the tokenization URL and the login id, in that order. It fetches a
	 * token in the background, then builds and loads the dashboard link on the UI thread.
	 */
	public class GetDashboardUrlTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in the background and read in onPostExecute. It stays empty if the request
		 * fails, and the substring below then throws.
		 */
		String token = "";

		@Override
		protected String doInBackground(String... params) {
			String status = "OK";
			String serviceCallURL = params[0];
			String tokenizationUrl = params[1];
			String user = params[2];
			try {
				if (Utilities.isNetworkAvailable(DashboardActivity.this)) {
						UserRegistration registerUser = new UserRegistration();
						token = registerUser.getTableauToken(serviceCallURL, tokenizationUrl, user);

				} else {
					status = getResources().getString(
							R.string.internetUnavailableMessage);
				}
			} catch (Exception e) {
				status = "" + e.getMessage();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			try {
				if (status.compareTo("OK") != 0) {
					throw new Exception("" + status);
				}

				// get the business start hour provided in settings
				String businessStartTime = preferencesHandler
						.getSharedPreferenceValue(PreferencesHandler.BUSINESS_START_TIME);
				// 6 is used when no start hour is set. A non-numeric setting throws and ends in the
				// alert.
				int startTime = 6;
				if (businessStartTime.compareTo("") != 0) {
					startTime = Integer.parseInt(businessStartTime);
				}
				Calendar calendar = Calendar.getInstance();
				Date currDate = Calendar.getInstance().getTime();
				int currHour = currDate.getHours();

				// before the business start hour the report shows the previous day
				if (currHour < startTime) {
					calendar.add(Calendar.DATE, -1);
				}

				// Example with a start hour of 6: at 02:15, hour 2 is below 6, so #DATE# gets the
				// previous day's yyyy-MM-dd while #TIME# still gets 02:15. At 09:00 both come from
				// today.
				currDate = calendar.getTime();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String formattedDate = df.format(currDate);
				// HH is the 24-hour field, so 15:40 is formatted as 15:40.
				SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
				String formattedTime = df1.format(currDate);
				// The first and last characters of the token are dropped, so a six-character token
				// "abcd" with its surrounding quotes becomes abcd. A token shorter than two
				// characters makes substring throw, which ends in the alert. replace puts $ and \
				// in the token or login id into the link as they are.
				String reportUrl = reportLink.replace("#TOKEN#",
						token.substring(1, token.length() - 1))
						.replace("#DATE#", formattedDate).replace(
								"#TIME#", formattedTime);
				// #USER# gets the login id read in onCreate.
				reportUrl = reportUrl.replace("#USER#",loginId);
				// loadUrl returns at once, and the page then loads through TalreroWebViewClient.
				wvTableauDashboard.loadUrl(reportUrl);

			} catch (Exception e) {
				TalreroAlertDialog fetchTokenFailedAlert = new TalreroAlertDialog(
						DashboardActivity.this, "Fetch Token Failed",
						"" + e.getMessage());
				fetchTokenFailedAlert.setCancelable(false);
				fetchTokenFailedAlert.show();
				// No page loads after a failure, so the refresh spinner is stopped here.
				webViewSwipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Keeps every navigation inside the WebView and stops the pull-to-refresh spinner when a page
	 * finishes.
	 */
	private class TalreroWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link that is followed loads in this same WebView. Returning true means the
			// system does not handle it elsewhere.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// On any certificate error the load is cancelled instead of continued.
			handler.cancel();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The refresh spinner is stopped here when a page finishes loading, or in
			// GetDashboardUrlTask when no page is loaded.
			webViewSwipeRefresh.setRefreshing(false);
		}
	}
}
