package com.talrero.dashboardapp;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Base of the app's screens. It is a platform activity, whose generic findViewById the screens
 * use without casts; getSupportActionBar gives its action bar.
 */
public class DashboardFoundationActivity extends Activity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
