/*
 * Opens the week collection screen from the summary panel's intent and checks its site rows and
 * one POS list, reusing TodayCollectionActivityTest's row helpers.
 */
package com.talrero.dashboardapp;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static com.talrero.dashboardapp.TodayCollectionActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WeekCollectionActivityTest {
    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    @Test
    public void rowsShowThisAndLastWeekAndATapListsThePosMachines() throws Exception {
        // The device is registered before the summary screen launches, as in
        // TodayCollectionActivityTest.launch.
        registerDevice();
        Intent intent = DashboardSummaryActivityTest.panelIntent(DashboardSummaryActivityTest.launch(),
                R.id.weekCollectionView);
        WeekCollectionActivity week = Robolectric.buildActivity(WeekCollectionActivity.class, intent).setup().get();
        ListView list = (ListView) week.findViewById(R.id.siteCollectionLViewInWCollection);
        assertEquals("Harbor Point Arcade | $ 6,531.50 | $ 5,155.75 | $ 4,401.25 | $ 3,445.25", figures(row(list, 0)));
        assertEquals("Maple Lanes Family Center | $ 3,375.75 | $ 4,931.25 | $ 2,435.50 | $ 3,537.25", figures(row(list, 1)));

        row(list, 0).performClick();
        // The POS figures again sum to the site's: 4,605.75 + 1,925.75 = 6,531.50 and 3,070.75 +
        // 1,330.50 = 4,401.25.
        assertEquals("HP-POS-01 | $ 4,605.75 | $ 3,070.75;HP-POS-02 | $ 1,925.75 | $ 1,330.50;", posLines(row(list, 0)));
    }
}
