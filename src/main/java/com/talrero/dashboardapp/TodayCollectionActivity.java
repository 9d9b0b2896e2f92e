/*
 * Shows today's and the previous day's collection and game-play totals for each site in an
 * expandable list, where tapping a site row reveals a nested list of that site's per-POS
 * collections. The site data first arrives as an intent extra string in onCreate.
 * FetchSiteCollectionTask replaces it through a SOAP call when the user refreshes, or when the
 * screen returns after more than thirty minutes in the background. Both paths end in the String
 * overload of handleWeeklyCollectionResponse, which rebuilds the options menu and binds the list
 * through the SiteCollectionList overload. The options menu can also filter to one site, restore
 * all sites, and share a JPEG image stitched from the header, the column labels and every site
 * row.
 */
package com.talrero.dashboardapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.weeklycollection.SiteCollectionList;
import com.talrero.parafaithhlibrary.weeklycollection.WeeklyCollectionPOSReportDTO;
import com.talrero.parafaithhlibrary.weeklycollection.WeeklyCollectionReportDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TodayCollectionActivity extends DashboardFoundationActivity {
    private PreferencesHandler preferencesHandler;
    private Menu menu;
    private SiteCollectionList siteCollectionList;
    /**
     * Prefixed to every amount shown; stays empty if the preference read in onCreate throws.
     */
    private String currencySymbol = "";
    /**
     * Set in onStop and compared in onResume to decide whether the data is stale; null until the
     * activity has stopped once, so the first resume never fetches.
     */
    private Date moveToBackgroundTime;
    /**
     * Measure spec with no size limit, so a measured view reports its natural height rather than
     * one clipped to a parent.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * Status string that marks success; any other status passed to
     * handleWeeklyCollectionResponse(String) is shown as an error message.
     */
    private static String RESPONSE_OK = "OK";
    ArrayAdapter<WeeklyCollectionReportDTO> adapter;
    ListView siteCollectionListView;
    int sSiteId = -1; //Site Id whose POS collections are expanded, -1 if none
    /**
     * Holder of the row bound most recently; getView reassigns it on each call, so it only has
     * meaning inside one bind.
     */
    SiteInfoViewHolder viewHolder = null;
    /**
     * Menu item ID of the "- ALL -" entry; onOptionsItemSelected treats a selection with this ID
     * as a request to show every site again.
     */
    int showAllSitesId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todaycollectionscreen);

        // If either preference read throws, the exception is swallowed: the currency symbol stays
        // empty and, if the first read failed, the header keeps its layout text.
        preferencesHandler = new PreferencesHandler(this);
        try {
            currencySymbol = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.CURRENCY_SYMBOL);
            TextView headerView = (TextView) findViewById(R.id.siteNameHeaderInTCollection);
            headerView.setText(preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_NAME));
        } catch (PreferencesHandler.SavePreferencesException e) {}

        String parseStatus = RESPONSE_OK;
        try {
            // A missing extra or an unparsable string throws here; its message becomes the status,
            // so the screen shows an alert whose OK button returns to the dashboard tabs.
            String siteCollectionString = (String) getIntent().getExtras().get("siteCollections");
            siteCollectionList = new SiteCollectionList(siteCollectionString);
        } catch (Exception e) {
            parseStatus = ""+e.getMessage();
        }
        handleWeeklyCollectionResponse(parseStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (moveToBackgroundTime != null) {
            Date resumeTime = new Date();
            // 30 * 60 * 1000 = 1,800,000 ms, so a resume 31 minutes after onStop triggers a
            // refetch and one after 29 minutes does not.
            long thirtyMinutes = 30*60*1000;
            if (resumeTime.getTime() - moveToBackgroundTime.getTime() > thirtyMinutes) {
                fetchDetails(); //Fetch Weekly Collections if paused by more than 30 minutes
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded when the activity stops being visible; onResume measures the background gap
        // from this moment.
        moveToBackgroundTime = new Date();
    }

    /**
     * Binds the given list to the site ListView with a fresh adapter, discarding the previous one;
     * it is called with the full list, or with a one-site list from displaySelectedSite.
     */
    private void handleWeeklyCollectionResponse(SiteCollectionList siteCollections) {
        LinearLayout columnsLayout = (LinearLayout) findViewById(R.id.columnsLayoutInTCollection);
        columnsLayout.setVisibility(View.VISIBLE);
        // Setup a custom adapter for managing the dynamic site-pos tree layout
        siteCollectionListView = (ListView) findViewById(R.id.siteCollectionLViewInTCollection);
        // Rows reuse convertView and a tagged SiteInfoViewHolder, so every bind must reset any
        // state that an earlier bind for another site may have changed.
        adapter = new ArrayAdapter<WeeklyCollectionReportDTO>(this, R.layout.site_info_list_item, siteCollections.getList()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Setup individual row in the content list view
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.site_info_list_item, null, true);
                    viewHolder = new SiteInfoViewHolder();
                    viewHolder.siteNameField = convertView.findViewById(R.id.siteNameDisplayFieldInSiteInfo);
                    viewHolder.todayCollection = convertView.findViewById(R.id.column2CollectionField);
                    viewHolder.todayConsumption = convertView.findViewById(R.id.column2ConsumptionField);
                    viewHolder.yesterdayCollection = convertView.findViewById(R.id.column1CollectionField);
                    viewHolder.yesterdayConsumption = convertView.findViewById(R.id.column1ConsumptionField);
                    viewHolder.posCollectionListView = convertView.findViewById(R.id.posCollectionsList);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (SiteInfoViewHolder) convertView.getTag();
                }
                WeeklyCollectionReportDTO siteInfo = siteCollections.get(position);
                viewHolder.siteNameField.setText(siteInfo.getSiteName());
                viewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
                viewHolder.todayCollection.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getCollectionToday()));
                viewHolder.todayConsumption.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getGamePlayToday()));
                viewHolder.yesterdayCollection.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getCollectionPreviousDay()));
                viewHolder.yesterdayConsumption.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getGamePlayPreviousDay()));
                // The row's DTO is stored on the name field so the click listener can tell which
                // site the tapped row currently shows, even after the row is reused.
                viewHolder.siteNameField.setTag(siteInfo);
                // Hidden first because a reused row may still show the POS list of the site it
                // displayed before; it is shown again only for the row whose site ID equals
                // sSiteId.
                viewHolder.posCollectionListView.setVisibility(View.GONE);
                if (siteInfo.getPosCollections() != null) {
                    if (siteInfo.getSiteId() == sSiteId) {
                        handlePOSCollection(viewHolder.posCollectionListView, siteInfo.getPosCollections());
                        viewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_bottom, 0);
                    }
                }
                // A new listener is attached on each bind; it reads the site from the tags at
                // click time rather than capturing siteInfo.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SiteInfoViewHolder currentSelectedRowViewHolder = (SiteInfoViewHolder) view.getTag();
                            WeeklyCollectionReportDTO selectedSite = (WeeklyCollectionReportDTO) currentSelectedRowViewHolder.siteNameField.getTag();
                            // Tapping the expanded site collapses it in place without rebinding
                            // and resets sSiteId to -1, so no row stays expanded.
                            if (selectedSite.getSiteId() == sSiteId) {
                                ListView posCollectionView = view.findViewById(R.id.posCollectionsList);
                                posCollectionView.setVisibility(View.GONE);
                                sSiteId = -1;
                                currentSelectedRowViewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
                            } else {
                                // Tapping another site stores its ID only if it has POS data;
                                // otherwise nothing stays expanded and an alert explains why.
                                // notifyDataSetChanged then rebinds the rows, which expands the
                                // new site and collapses any site that was expanded before.
                                if (selectedSite.hasPOSCollection()) {
                                    sSiteId = selectedSite.getSiteId();
                                } else {
                                    sSiteId = -1;
                                    TalreroAlertDialog noPosDetails = new TalreroAlertDialog(TodayCollectionActivity.this, "Display POS Details - Failed", "No POS details found");
                                    noPosDetails.show();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            TalreroAlertDialog fetchSiteIdFailedAlert = new TalreroAlertDialog(TodayCollectionActivity.this, "Fetch Details - Failed", ""+e.getMessage());
                            fetchSiteIdFailedAlert.show();
                        }
                    }
                });
                return convertView;
            }
        };
        siteCollectionListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills a row's nested POS ListView and sets its height to the summed height of all its rows,
     * so every POS entry is visible inside the outer row without nested scrolling.
     */
    private void handlePOSCollection(View posInfoLayout, ArrayList<WeeklyCollectionPOSReportDTO> posCollectionList) {
        ListView posCollectionView = posInfoLayout.findViewById(R.id.posCollectionsList);
        posCollectionView.setVisibility(View.VISIBLE);
        ArrayAdapter<WeeklyCollectionPOSReportDTO> posCollectionAdaptor = new ArrayAdapter<WeeklyCollectionPOSReportDTO>(this, R.layout.pos_info_list_item, posCollectionList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each POS row is inflated fresh with no view reuse; getHeightOfNestedList also
                // calls getView with a null convertView, once per item.
                View rowView = getLayoutInflater().inflate(R.layout.pos_info_list_item, null, true);
                WeeklyCollectionPOSReportDTO posInfo = posCollectionList.get(position);
                TextView posNameField = rowView.findViewById(R.id.posNameDisplayFieldInPInfo);
                TextView todayCollectionField = rowView.findViewById(R.id.posColumn2CollectionField);
                TextView prevDayCollectionField = rowView.findViewById(R.id.posColumn1CollectionField);
                posNameField.setText(posInfo.getPosMachine());
                todayCollectionField.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(posInfo.getCollectionToday()));
                prevDayCollectionField.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(posInfo.getCollectionPreviousDay()));
                return rowView;
            }
        };
        posCollectionView.setAdapter(posCollectionAdaptor);
        // Made non-focusable so the nested list does not take focus from the outer site row, which
        // holds the click listener.
        posCollectionView.setFocusable(false);
        posCollectionView.setFocusableInTouchMode(false);
        // Example: three POS rows of 48 px with a 2 px divider give 3 × (48 + 2) = 150 px.
        int totalHeight = getHeightOfNestedList(posCollectionView);
        ViewGroup.LayoutParams params = posCollectionView.getLayoutParams();
        params.height = totalHeight;
        posCollectionView.setLayoutParams(params);
    }

    /**
     * Sums the natural height of every item plus one divider per item, counting one after the last
     * item as well; an adapter with no items gives 0. Example: four items of 40 px with a 1 px
     * divider give 4 × 41 = 164 px.
     */
    public static int getHeightOfNestedList(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int items = adapter.getCount();
        int grossElementHeight = 0;
        for (int i = 0; i < items; i++) {
            View childView = adapter.getView(i, null, listView);
            childView.measure(UNBOUNDED, UNBOUNDED);
            grossElementHeight += childView.getMeasuredHeight();
            grossElementHeight += listView.getDividerHeight();
        }
        return grossElementHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, including the refresh and share items, is inflated only when sites are loaded;
        // with a missing or empty list an empty menu is kept, so setRefreshActionButtonState finds
        // no refresh item.
        if (siteCollectionList != null && siteCollectionList.size() > 0) {
            getMenuInflater().inflate(R.menu.menu_dashboard, menu);
            menu.add(0, showAllSitesId, 0, "- ALL -");
            // Each site becomes an item whose ID is its site ID, so a selection falls through to
            // the default case of onOptionsItemSelected and is looked up by that ID.
            for(int sIterator = 0; sIterator < siteCollectionList.size(); sIterator++) {
                WeeklyCollectionReportDTO siteInfo = siteCollectionList.get(sIterator);
                menu.add(0, siteInfo.getSiteId(), 0, siteInfo.getSiteName());
            }
        }
        // Kept so setRefreshActionButtonState can find the refresh item later;
        // handleWeeklyCollectionResponse calls invalidateOptionsMenu, so the menu is rebuilt after
        // each load.
        this.menu = menu;
        return true;
    }

    /**
     * Shows a progress layout in place of the refresh icon while a fetch runs; the null checks
     * cover calls made before the menu exists or after it was built without the refresh item.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.refreshSites);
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
     * Builds one tall image of the header, then the column labels, then every site row, including
     * rows scrolled out of view, drawn top to bottom, and writes it as a JPEG. Any failure is
     * rethrown with a prefix and the original message.
     */
    public File getScreenShot() throws Exception{
        try {
            //Bitmap [Header section (Site name, last updated as on date, empty)] + Bitmap [Column Labels (Today Collection, Today Consumption, Yesterday Collection, Yesterday Consumption)] + Bitmap[Item-1: SiteInformation] + Bitmap[Item-2: SiteInformation] + ...
            ListView sitesCollectionLV = (ListView) findViewById(R.id.siteCollectionLViewInTCollection);
            ListAdapter adapter = sitesCollectionLV.getAdapter();
            int itemsCount = adapter.getCount();

            int allItemsHeight = 0;
            List<Bitmap> bitmapsList = new ArrayList<Bitmap>();
            /** Header section (Site name, last updated as on date, empty) layout capture as Bitmap */
            View dashboardHeader = findViewById(R.id.todayCollectionHeaderLyt);
            // The header's on-screen drawing cache is used as is, so its size comes from the last
            // layout pass.
            dashboardHeader.setDrawingCacheEnabled(true);
            dashboardHeader.buildDrawingCache();
            bitmapsList.add(dashboardHeader.getDrawingCache());

            allItemsHeight += dashboardHeader.getMeasuredHeight();

            /** Column Labels (Today Collection, Today Consumption, Yesterday Collection, Yesterday Consumption) layout capture as Bitmap */
            View columnLabelsLayout = findViewById(R.id.columnsLayoutInTCollection);
            columnLabelsLayout.setDrawingCacheEnabled(true);
            columnLabelsLayout.buildDrawingCache();
            bitmapsList.add(columnLabelsLayout.getDrawingCache());

            allItemsHeight += columnLabelsLayout.getMeasuredHeight();

            for (int i = 0; i < itemsCount; i++) {
                /** capture each list iem (site name, collection & consumption information) layout capture as Bitmap */
                View siteView = adapter.getView(i, null, sitesCollectionLV);
                // Only the first child of the row layout is drawn into the image.
                View childView = ((LinearLayout) siteView).getChildAt(0);

                // Width is fixed to the list's width and height is left unbounded; layout then
                // gives the view that size so buildDrawingCache has an area to draw.
                childView.measure(View.MeasureSpec.makeMeasureSpec(sitesCollectionLV.getWidth(), View.MeasureSpec.EXACTLY), UNBOUNDED);
                childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
                childView.setDrawingCacheEnabled(true);
                childView.buildDrawingCache();
                bitmapsList.add(childView.getDrawingCache());
                allItemsHeight += childView.getMeasuredHeight();
            }
            // Height is the sum of all captured heights, so the pieces stack with no gap; the
            // width comes from the on-screen list.
            Bitmap finalBitmap = Bitmap.createBitmap(sitesCollectionLV.getMeasuredWidth(), allItemsHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            Paint paint = new Paint();
            int iHeight = 0;
            // Positions 0 and 1 are the drawing caches of the header and column labels, which are
            // still on screen, so they are not recycled; the row bitmaps from position 2 onward
            // belong to throwaway views and are freed once drawn.
            List<Integer> nonRecyclableViewIndex = Arrays.asList(0, 1, itemsCount + 2);
            for (int i = 0; i < bitmapsList.size(); i++) {
                Bitmap bmp = bitmapsList.get(i);
                canvas.drawBitmap(bmp, 0f, iHeight, paint);
                iHeight += bmp.getHeight();
                if(!nonRecyclableViewIndex.contains(i)) {
                    //recycle the list item bitmap object for memory/GC efficiency
                    bmp.recycle();
                }
            }
            String externalStorageDirPath = Utilities.getExternalImageDirectoryPath(getApplicationContext());
            // Named by the current time in milliseconds, so repeated shares write separate files.
            String imagePath = externalStorageDirPath + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
            File imageFile = new File(imagePath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            try {
                int quality = 100;
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return imageFile;
        } catch (Exception e) {
            throw new Exception("Generating image failed. Exception:" + e.getMessage());
        }
    }

    /**
     * Starts a background refresh from the configured gateway URL. An empty URL or a failed
     * preference read shows an alert and resets the refresh indicator, which onOptionsItemSelected
     * turns on before calling this.
     */
    private void fetchDetails() {
        try {
            String gatewayUrl = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_GATEWAY_URL);
            if (gatewayUrl.compareTo("") == 0) throw new Exception(getResources().getString(R.string.emptyGatewayURLMessage));
            FetchSiteCollectionTask fetchSiteCollectionTask = new FetchSiteCollectionTask();
            fetchSiteCollectionTask.execute(gatewayUrl);
        } catch (Exception e) {
            TalreroAlertDialog wsCallFailedAlert = new TalreroAlertDialog(TodayCollectionActivity.this, getResources().getString(R.string.fetchSiteCollectionFailedCaption), ""+e.getMessage());
            wsCallFailedAlert.show();
            setRefreshActionButtonState(false);
        }
    }

    /**
     * Common end point for the intent data and for each fetch. On OK it rebuilds the menu, rebinds
     * all sites and shows the data-fetched date; any other status, or an exception while binding,
     * shows an alert whose OK button leaves for the dashboard tabs.
     */
    private void handleWeeklyCollectionResponse(String status) {
        try {
            if (status.compareTo(RESPONSE_OK) != 0) throw new Exception(""+status);

            // Rebuilds the site menu items from the current siteCollectionList.
            invalidateOptionsMenu();
            handleWeeklyCollectionResponse(siteCollectionList);

            TextView asOnDateInDashboardSummary = (TextView) findViewById(R.id.asOnDateInTodayCollection);
            asOnDateInDashboardSummary.setText(siteCollectionList.getDataFetchedDate());
        } catch (Exception e) {
            TalreroAlertDialog fetchCollectionsFailedAlert = new TalreroAlertDialog(TodayCollectionActivity.this, getResources().getString(R.string.fetchSiteCollectionFailedCaption), ""+e.getMessage());
            fetchCollectionsFailedAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onBackPressed();
                }
            });
            fetchCollectionsFailedAlert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Each case breaks and still reaches super.onOptionsItemSelected, whose result is
            // returned.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.shareScreenInfo:
                try {
                    Utilities.sendImageIntent(TodayCollectionActivity.this, getScreenShot());
                } catch (Exception e) {
                    TalreroAlertDialog shareImageFailedAlert = new TalreroAlertDialog(TodayCollectionActivity.this, "Share Image - Failed", ""+e.getMessage());
                    shareImageFailedAlert.show();
                }
                break;

            case R.id.refreshSites:
                setRefreshActionButtonState(true);
                fetchDetails();
                break;

            default:
                try {
                    // Site filter items use the site ID as their item ID, and the ALL entry uses
                    // showAllSitesId; an ID with no matching site raises an alert.
                    int siteId = item.getItemId();
                    if (siteId == showAllSitesId) {
                        handleWeeklyCollectionResponse(siteCollectionList);
                    } else {
                        WeeklyCollectionReportDTO site = siteCollectionList.getSiteInfo(siteId);
                        if (site == null) throw new Exception("Unable to find Site Info for SiteId:"+siteId);
                        displaySelectedSite(site);
                    }
                } catch (Exception e) {
                    TalreroAlertDialog siteInfoFetchFailedAlert = new TalreroAlertDialog(TodayCollectionActivity.this, "Site Info Fetch - Failed", ""+e.getMessage());
                    siteInfoFetchFailedAlert.show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one site by binding a new single-item list; siteCollectionList stays whole, so the
     * menu and the ALL entry keep working.
     */
    private void displaySelectedSite(WeeklyCollectionReportDTO site) {
        SiteCollectionList sList = new SiteCollectionList();
        sList.add(site);
        handleWeeklyCollectionResponse(sList);
    }

    @Override
    public void onBackPressed() {
        // Rather than finishing normally, returns to the dashboard tabs; CLEAR_TOP closes the
        // activities above an existing instance of it in the task, this one included.
        Intent intent = new Intent(this, DashboardTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Calls the weekly-collection web service off the UI thread and reports back a status string;
     * OK means siteCollectionList was replaced.
     */
    class FetchSiteCollectionTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialogue;

        @Override
        protected void onPreExecute() {
            progressDialogue = new ProgressDialog(TodayCollectionActivity.this);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialogue.setCancelable(false);
            progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialogue.setMessage("Fetching Site Collections. Please wait..");
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = RESPONSE_OK;
            String gatewayUrl = params[0];

            try {
                if (Utilities.isNetworkAvailable(TodayCollectionActivity.this)) {
                    SoapObject serverResponse = ServerCallHandler.performServerWSCall(new Server(new URL(gatewayUrl)), "GetWeeklyCollection", "http://vendor.example/GetWeeklyCollection", null);
                    // The shared siteCollectionList field is overwritten on the background thread;
                    // onPostExecute then rebinds the UI from it on the main thread.
                    siteCollectionList = new SiteCollectionList(serverResponse);
                } else {
                    // No network is reported through the resource message, which
                    // handleWeeklyCollectionResponse shows as an error.
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            } catch (Exception e) {
                // The prefix keeps an exception's status different from OK even when the message
                // is null.
                status = "Exception: "+e.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String wsStatus) {
            // Runs on the UI thread: closes the progress dialog and the refresh indicator before
            // showing the results or an error.
            progressDialogue.dismiss();
            setRefreshActionButtonState(false);
            handleWeeklyCollectionResponse(wsStatus);
        }
    }

    /**
     * Caches a row's subviews, stored as the row's tag, so rebinding a reused row skips
     * findViewById.
     */
    static class SiteInfoViewHolder {
        private TextView siteNameField;
        private TextView yesterdayCollection;
        private TextView yesterdayConsumption;
        private TextView todayCollection;
        private TextView todayConsumption;
        private ListView posCollectionListView;
    }

}
