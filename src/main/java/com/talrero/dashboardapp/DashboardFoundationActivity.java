package com.talrero.dashboardapp;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens: an AppCompat activity, whose support action bar a screen hosted in a
 * tab hides.
 */
public class DashboardFoundationActivity extends ActionBarActivity {
}
