/*
 * Robolectric tests for DashboardSummaryActivity against the shared StandInServer. On a registered
 * device, the four summary figures show the sites' totals with a currency prefix, and each panel
 * starts its own screen carrying the same site list as Gson text. With the gateway URL blanked,
 * loading fails with a dialog and the summary stays hidden.
 */
package com.talrero.dashboardapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.weeklycollection.SiteCollectionList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardSummaryActivityTest {
    @BeforeClass
    public static void startStandIn() {
        // Started once per class, so that each test's device registration and summary fetch have a
        // server to call.
        StandInServer.startShared();
    }

    static DashboardSummaryActivity launch() {
        // The caller extra names the registration screen as the one that opened the summary.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardSummaryActivity.class)
                .putExtra("caller", "UserRegistrationActivity");
        return Robolectric.buildActivity(DashboardSummaryActivity.class, intent).setup().get();
    }

    /** The intent a click on the panel holding this view starts, once the summary has loaded. */
    static Intent panelIntent(DashboardSummaryActivity summary, int viewInPanel) {
        View main = summary.findViewById(R.id.summaryMainView);
        // Waiting for the main view to become visible lets the fetch finish before the click; the
        // texts the test checks afterwards rely on this wait.
        waitUntil(() -> main.getVisibility() == View.VISIBLE);
        ((View) summary.findViewById(viewInPanel).getParent()).performClick();
        return shadowOf(summary).getNextStartedActivity();
    }

    private static String text(DashboardSummaryActivity summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void totalsSumTheSitesAndPanelsOpenTheirScreens() throws Exception {
        registerDevice();
        DashboardSummaryActivity summary = launch();
        // Opening the today panel first also serves as the wait for the figures asserted next.
        Intent today = panelIntent(summary, R.id.todayCollectionView);
        // Amounts are shown with the saved currency symbol, a space, thousands grouping and two
        // decimals.
        assertEquals("$ 2,720.75", text(summary, R.id.todayCollectionView));
        assertEquals("$ 2,702.50", text(summary, R.id.todayConsumptionView));
        assertEquals("$ 9,907.25", text(summary, R.id.weekCollectionView));
        assertEquals("$ 10,087.00", text(summary, R.id.weekConsumptionView));
        // Only the date part is compared, because the time stamp may change between the fetch and
        // the check.
        assertTrue(text(summary, R.id.asOnDateInDashboardSummary)
                .startsWith(new SimpleDateFormat("dd-MMM-yyyy").format(new Date())));

        assertEquals(TodayCollectionActivity.class.getName(), today.getComponent().getClassName());
        assertEquals(2, new SiteCollectionList(today.getStringExtra("siteCollections")).size());
        Intent week = panelIntent(summary, R.id.weekCollectionView);
        assertEquals(WeekCollectionActivity.class.getName(), week.getComponent().getClassName());
        // Both screens receive identical Gson text, so they show the same fetched list.
        assertEquals(today.getStringExtra("siteCollections"), week.getStringExtra("siteCollections"));
    }

    @Test
    public void missingGatewayUrlShowsTheDialog() throws Exception {
        // Key 115 holds the gateway URL that registerDevice saves; an empty value must stop the
        // fetch.
        registerDevice().saveSharedPrefProperty(115, "");
        DashboardSummaryActivity summary = launch();
        assertEquals(summary.getString(R.string.emptyGatewayURLMessage),
                message(waitForAlert(summary.getString(R.string.fetchSiteCollectionFailedCaption))));
        assertEquals(View.GONE, summary.findViewById(R.id.summaryMainView).getVisibility());
    }
}
