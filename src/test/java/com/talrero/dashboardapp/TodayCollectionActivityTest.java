package com.talrero.dashboardapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodayCollectionActivityTest {
    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    /**
     * registerDevice runs first, then the intent is taken from a launched summary screen so the
     * activity gets the same extras as in the app.
     */
    private static TodayCollectionActivity launch() throws Exception {
        registerDevice();
        Intent intent = DashboardSummaryActivityTest.panelIntent(DashboardSummaryActivityTest.launch(),
                R.id.todayCollectionView);
        return Robolectric.buildActivity(TodayCollectionActivity.class, intent).setup().get();
    }

    /** The list's row at this position, laid out as on screen. */
    static View row(ListView list, int position) {
        // populateItems lays the children out from the adapter now, so each lookup reflects any
        // tap, filter or refresh since the last one.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** The texts of these views in the row, joined by " | ". */
    static String texts(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // The separator goes before every text but the first, so three ids give 'a | b | c'
            // with none trailing.
            text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    /** A site row's name and its four figures, in layout order. */
    static String figures(View row) {
        return texts(row, R.id.siteNameDisplayFieldInSiteInfo, R.id.column2CollectionField,
                R.id.column2ConsumptionField, R.id.column1CollectionField, R.id.column1ConsumptionField);
    }

    /** The POS machines a row lists with their two figures, or "" when the list is closed. */
    static String posLines(View row) {
        ListView pos = row.findViewById(R.id.posCollectionsList);
        StringBuilder text = new StringBuilder();
        // Visibility is tested in the loop condition, so a closed list yields '' without reading
        // its adapter; each row is built by getView with no recycled view.
        for (int i = 0; pos.getVisibility() == View.VISIBLE && i < pos.getAdapter().getCount(); i++) {
            text.append(texts(pos.getAdapter().getView(i, null, pos), R.id.posNameDisplayFieldInPInfo,
                    R.id.posColumn2CollectionField, R.id.posColumn1CollectionField)).append(';');
        }
        return text.toString();
    }

    @Test
    public void rowsShowTodayAndPreviousDayAndTapsOpenAndCloseThePosList() throws Exception {
        TodayCollectionActivity today = launch();
        assertTrue(((TextView) today.findViewById(R.id.asOnDateInTodayCollection)).getText().toString()
                .startsWith(new SimpleDateFormat("dd-MMM-yyyy").format(new Date())));
        ListView list = (ListView) today.findViewById(R.id.siteCollectionLViewInTCollection);
        // A site's first and third figures are the sums of its POS lines' figures: 1,250.50 +
        // 640.25 = 1,890.75 and 1,105.25 + 705.00 = 1,810.25.
        assertEquals("Harbor Point Arcade | $ 1,890.75 | $ 1,492.00 | $ 1,810.25 | $ 1,431.25", figures(row(list, 0)));
        assertEquals("Maple Lanes Family Center | $ 830.00 | $ 1,210.50 | $ 790.50 | $ 1,150.00", figures(row(list, 1)));

        row(list, 0).performClick();
        assertEquals("HP-POS-01 | $ 1,250.50 | $ 1,105.25;HP-POS-02 | $ 640.25 | $ 705.00;", posLines(row(list, 0)));
        row(list, 0).performClick();
        assertEquals("", posLines(row(list, 0)));

        // The second site has no POS details, so its tap raises a failure alert and both rows stay
        // closed.
        row(list, 1).performClick();
        assertEquals("No POS details found", message(waitForAlert("Display POS Details - Failed")));
        assertEquals("", posLines(row(list, 0)) + posLines(row(list, 1)));
    }

    @Test
    public void menuFiltersBySiteSharesAndRefreshes() throws Exception {
        TodayCollectionActivity today = launch();
        RoboMenu menu = new RoboMenu(today);
        today.onCreateOptionsMenu(menu);
        assertEquals("- ALL -", menu.findItem(-1).getTitle());
        assertEquals("Harbor Point Arcade", menu.findItem(101).getTitle());
        assertEquals("Maple Lanes Family Center", menu.findItem(102).getTitle());
        ListView list = (ListView) today.findViewById(R.id.siteCollectionLViewInTCollection);

        // Picking a site id from the menu narrows the list to that row; -1 brings both back.
        shadowOf(today).clickMenuItem(102);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(figures(row(list, 0)).startsWith("Maple Lanes Family Center |"));
        shadowOf(today).clickMenuItem(-1);
        assertEquals(2, list.getAdapter().getCount());

        // Sharing starts a chooser wrapping an ACTION_SEND whose stream is a file-provider Uri;
        // the file is read back from the external pictures directory by the Uri's last segment.
        shadowOf(today).clickMenuItem(R.id.shareScreenInfo);
        Intent chooser = shadowOf(today).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talrero.dashboardapp.fileprovider", image.getAuthority());
        byte[] jpeg = Files.readAllBytes(new File(today.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                image.getLastPathSegment()).toPath());
        // JPEG files begin with the bytes FF D8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);

        JsonObject day = StandInServer.startShared().data().getAsJsonObject("gateway").getAsJsonArray("sites")
                .get(1).getAsJsonObject().getAsJsonArray("days").get(0).getAsJsonObject();
        try {
            day.addProperty("collection", 1830);
            shadowOf(today).clickMenuItem(R.id.refreshSites);
            waitUntil(() -> figures(row(list, 1)).contains("| $ 1,830.00 |"));
        } finally {
            // Restored even if the wait fails, so later tests reading the shared data still see
            // 830.
            day.addProperty("collection", 830);
        }
    }
}
