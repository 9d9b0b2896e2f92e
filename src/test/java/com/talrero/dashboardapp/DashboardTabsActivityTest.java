/*
 * Robolectric tests for DashboardTabsActivity, opened with two dashboard links whose placeholders
 * the app fills in. They cover the two tabs and their active colour, and loading each dashboard
 * with a token, date, time and login id in its link. They also cover menu refresh and share, the
 * Sales tab fetching again after a stop of more than thirty minutes, and the date moving back
 * before the business start hour. The last test checks the dialogs shown when the token or the
 * gateway URL cannot be obtained. Each test first calls registerDevice, so the preferences and
 * gateway settings the activity reads are in place.
 */
package com.talrero.dashboardapp;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.webkit.WebView;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.tableau.TableauDashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTabsActivityTest {
    private static ArrayList<TableauDashboard> dashboards() {
        ArrayList<TableauDashboard> dashboards = new ArrayList<>();
        // The first link uses all four placeholders and the second leaves out #TIME#, so the test
        // can tell which one loaded.
        dashboards.add(new TableauDashboard("Sales Overview", "http://tableau.example:449/trusted/#TOKEN#/views/Sales/Overview?date=#DATE#&time=#TIME#&user=#USER#"));
        dashboards.add(new TableauDashboard("Game Play by Site", "http://tableau.example:449/trusted/#TOKEN#/views/GamePlay/BySite?date=#DATE#&user=#USER#"));
        return dashboards;
    }

    private static ActivityController<DashboardTabsActivity> tabsController() {
        // The list travels as a Serializable extra; setup takes the activity through create, start
        // and resume.
        return Robolectric.buildActivity(DashboardTabsActivity.class, new Intent().putExtra("tableauDashboards", dashboards())).setup();
    }

    private static DashboardTabsActivity openTabs() {
        DashboardTabsActivity tabs = tabsController().get();
        // The options menu is built by hand on a RoboMenu before any menu item is clicked.
        tabs.onCreateOptionsMenu(new RoboMenu(tabs));
        return tabs;
    }

    /** The next URL the dashboard tab's web view loads. */
    static String loadedUrl(DashboardTabsActivity tabs, String previous) {
        // Reads the web view of whichever tab is current, so callers must be on the dashboard tab.
        WebView webView = tabs.tabHost.getCurrentView().findViewById(R.id.wvTableauDashboard);
        // Passing null accepts the first URL loaded. Passing the last URL waits for a different
        // one, which is how a switch to another dashboard is detected.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null && !shadowOf(webView).getLastLoadedUrl().equals(previous));
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static int colorOf(TabWidget tabWidget, int tab) {
        // Throws ClassCastException if a tab's background is not a plain colour drawable.
        return ((ColorDrawable) tabWidget.getChildAt(tab).getBackground()).getColor();
    }

    @Test
    public void dashboardTabLoadsEachDashboardWithATicketAndSalesTabShowsTotals() throws Exception {
        registerDevice();
        DashboardTabsActivity tabs = openTabs();
        TabWidget tabWidget = tabs.tabHost.getTabWidget();
        // There are two tabs, Dashboard and Sales; the dashboards become buttons inside the first
        // tab rather than tabs of their own.
        assertEquals(2, tabWidget.getChildCount());
        assertEquals("Dashboard", ((TextView) tabWidget.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Sales", ((TextView) tabWidget.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        int active = tabs.getResources().getColor(R.color.dashboardActiveTabBackground);
        // Only the selected tab carries the active background colour.
        assertEquals(active, colorOf(tabWidget, 0));
        assertNotEquals(active, colorOf(tabWidget, 1));

        LinearLayout buttons = tabs.tabHost.getCurrentView().findViewById(R.id.dashboardListLinearLayout);
        assertEquals("Game Play by Site", ((Button) buttons.getChildAt(1)).getText().toString());
        String url = loadedUrl(tabs, null);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        // The token segment is any run of characters without a slash, quote or hash, which also
        // proves that #TOKEN# was replaced. The date is today in yyyy-MM-dd form, the time is
        // two-digit hours and minutes, and user is the login id that registerDevice saved.
        assertTrue(url, url.matches("http://tableau.example:449/trusted/[^/\"#]+/views/Sales/Overview\\?date=" + today + "&time=\\d\\d:\\d\\d&user=mara.quinn"));
        HttpURLConnection view = (HttpURLConnection) new URL(url).openConnection();
        // Fetching the link shows that the server accepts the token it issued.
        assertEquals("the stand-in accepts the ticket", 200, view.getResponseCode());

        buttons.getChildAt(1).performClick();
        String other = loadedUrl(tabs, url);
        // The second link has no time parameter, because its template has no #TIME#.
        assertTrue(other, other.contains("/views/GamePlay/BySite?date=" + today + "&user=mara.quinn"));
        shadowOf(tabs).clickMenuItem(R.id.refreshSites);
        // Refresh on the dashboard tab goes back to the first dashboard, not to the one last
        // shown.
        assertTrue(loadedUrl(tabs, other).contains("/views/Sales/Overview"));

        tabs.tabHost.setCurrentTab(1);
        // Switching tabs moves the active colour to the Sales tab.
        assertEquals(active, colorOf(tabWidget, 1));
        TextView todayCollection = tabs.tabHost.getCurrentView().findViewById(R.id.todayCollectionView);
        waitUntil(() -> todayCollection.getText().length() > 0);
        assertTrue(todayCollection.getText().toString().startsWith("$ "));
        // Clearing the text first means the next wait passes only if the refresh writes new
        // figures.
        todayCollection.setText("");
        shadowOf(tabs).clickMenuItem(R.id.refreshSites);
        waitUntil(() -> todayCollection.getText().length() > 0);

        // Sharing saves a screenshot as a non-empty .jpg in the app's external image directory. It
        // offers the file through a chooser that wraps an image/jpeg ACTION_SEND.
        shadowOf(tabs).clickMenuItem(R.id.shareScreenInfo);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File[] images = new File(com.talrero.parafaithhlibrary.framework.Utilities.getExternalImageDirectoryPath(tabs)).listFiles();
        assertTrue(images.length > 0 && images[0].getName().endsWith(".jpg") && images[0].length() > 0);
    }

    @Test
    public void salesTabFetchesAgainWhenResumedMoreThanThirtyMinutesAfterStopping_andIsDestroyedWithTheTabs() throws Exception {
        registerDevice();
        ActivityController<DashboardTabsActivity> controller = tabsController();
        controller.get().tabHost.setCurrentTab(1);
        TextView todayCollection = controller.get().tabHost.getCurrentView().findViewById(R.id.todayCollectionView);
        waitUntil(() -> todayCollection.getText().length() > 0);
        // Stopping records moveToBackgroundTime in the summary activity that hosts the Sales tab.
        controller.pause().stop();
        // The text view's context is that embedded DashboardSummaryActivity, reached here without
        // any accessor on the tabs activity.
        Object summary = todayCollection.getContext();
        Field stopped = DashboardSummaryActivity.class.getDeclaredField("moveToBackgroundTime");
        stopped.setAccessible(true);
        // Moves the recorded stop time 31 minutes back, one minute past the thirty-minute limit,
        // instead of waiting.
        stopped.set(summary, new Date(((Date) stopped.get(summary)).getTime() - 31 * 60 * 1000));
        // Cleared so that the wait after resuming succeeds only on a fresh fetch.
        todayCollection.setText("");
        controller.restart().resume();
        waitUntil(() -> todayCollection.getText().length() > 0);
        controller.pause().stop().destroy();
        // Destroying the tabs activity also destroys the embedded summary activity.
        assertTrue(((DashboardSummaryActivity) summary).isDestroyed());
    }

    @Test
    public void beforeTheBusinessStartHourTheLinkCarriesYesterday_andItsTimeIsOnTheTwentyFourHourClock() throws Exception {
        PreferencesHandler preferences = registerDevice();
        // Key 180 is set to 24 as the business start hour; every time of day falls before hour 24,
        // so the link must carry yesterday's date.
        preferences.saveSharedPrefProperty(180, "24");
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 3600000L, halfPastThreePm = 15 * 3600000L + 1800000L;
        // Picks a zone offset that makes the local time 15:30 now. The offset is 15:30 minus the
        // current UTC time of day, brought into the 0 to 24 hour range by the double modulo. At
        // 10:00 UTC this gives 5.5 hours; at 20:00 UTC, -4.5 hours becomes 19.5 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (((halfPastThreePm - System.currentTimeMillis()) % day + day) % day), "Afternoon"));
        try {
            DashboardTabsActivity tabs = openTabs();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            String url = loadedUrl(tabs, null);
            // A time of 15: rather than 03: shows that the hour is written on the 24-hour clock.
            assertTrue(url, url.contains("date=" + new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + "&time=15:"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void failuresShowTheirDialogs_andATokenFailureStopsTheSpinner() throws Exception {
        PreferencesHandler preferences = registerDevice();
        // Key 0 holds the login id; switching it to guest makes the token request fail.
        preferences.saveSharedPrefProperty(0, "guest");
        DashboardTabsActivity tabs = openTabs();
        assertTrue(message(waitForAlert("Fetch Token Failed")).startsWith("Tableau Token Fetch Failed."));
        SwipeRefreshLayout spinner = tabs.tabHost.getCurrentView().findViewById(R.id.webViewSwipeRefresh);
        // After the token failure, the pull-to-refresh spinner must not be left running.
        assertFalse(spinner.isRefreshing());

        // With the gateway URL cleared, a fresh tabs activity reports the empty-URL message
        // instead.
        preferences.saveSharedPrefProperty(115, "");
        tabs = openTabs();
        assertEquals(tabs.getString(R.string.emptyGatewayURLMessage), message(waitForAlert("Tableau Report Url")));
    }
}
