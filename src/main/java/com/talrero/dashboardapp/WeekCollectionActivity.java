/*
 * Shows a per-site list of this week's and last week's collection and game-play amounts. The data
 * arrives as a serialized string through the launching intent and is parsed into the
 * siteCollectionList field. The initial parse and every later refresh both end in the String
 * overload of handleWeeklyCollectionResponse, which rebuilds the menu and calls the list overload
 * that binds the ListView adapter. Tapping a row records its site id in sSiteId and redraws, so
 * the matching row expands a nested POS list sized to its content. The options menu can refresh
 * through a background web-service call, narrow the view to one site, or render the whole list
 * into a JPEG for sharing.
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

/**
 * This activity display this week's - site collection and game play details along with last week's collection
 * and game play details.
 */
public class WeekCollectionActivity extends DashboardFoundationActivity {
    /**
     * Created in onCreate and read again by fetchDetails for the gateway URL, so fetchDetails must
     * not run before onCreate.
     */
    private PreferencesHandler preferencesHandler;
    /**
     * Replaced on every call to the list overload of handleWeeklyCollectionResponse; the row click
     * listener calls notifyDataSetChanged on whichever adapter is current.
     */
    ArrayAdapter<WeeklyCollectionReportDTO> adapter;
    /**
     * Holds all sites. It is replaced from the background thread in doInBackground, and it is read
     * by the menu, by the "- ALL -" choice and by the single-site lookup.
     */
    private SiteCollectionList siteCollectionList;
    /**
     * Put in front of every amount shown, followed by a space; it stays empty when reading the
     * preference throws.
     */
    private String currencySymbol = "";
    /**
     * Set in onStop and compared in onResume; it is null until the activity has first been
     * stopped, so the first resume never refetches.
     */
    private Date moveToBackgroundTime;
    /**
     * Kept from onCreateOptionsMenu so setRefreshActionButtonState can find the refresh item; null
     * until the menu has been created.
     */
    private Menu menu;

    ListView siteCollectionListView;
    private static String RESPONSE_OK = "OK";
    /**
     * Measure spec with size 0 and mode UNSPECIFIED, so a child reports its natural height without
     * a limit; used for the nested POS rows and for the screenshot rows.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * A value of -1 means no row is expanded; getView expands only the row whose site id equals
     * this value and which has POS data.
     */
    int sSiteId = -1; //Store the siteId which is clicked for POS Collections
    /**
     * Shared across getView calls instead of being local; each call reassigns it before use, and
     * the click listener reads the holder from the clicked view's tag instead.
     */
    SiteInfoViewHolder viewHolder = null;
    /**
     * Used as the menu item id for "- ALL -"; onOptionsItemSelected matches this id to show every
     * site again.
     */
    int showAllSitesId = -1; // Additional menu item to display or refresh site collection details of All sites after showing only one site details

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekcollectionscreen);
        preferencesHandler = new PreferencesHandler(this);
        // Both reads share one try, so a failure reading the currency symbol also skips setting
        // the header, and the symbol then stays empty.
        try {
            currencySymbol = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.CURRENCY_SYMBOL);

            TextView headerView = (TextView)findViewById(R.id.siteNameHeaderInWCollection);
            headerView.setText(preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_NAME));
        }
        catch (PreferencesHandler.SavePreferencesException e){
            // Ignore
        }
        String parseStatus = RESPONSE_OK;
        // Any exception here, including a missing extras bundle, turns into the status text, so
        // the handler below shows an alert whose OK button returns to the dashboard tabs.
        try {
            // get passed weekly collection objects from Dashboard activity tabs
            String siteCollections = (String) getIntent().getExtras().get("siteCollections");
            siteCollectionList = new SiteCollectionList(siteCollections);
        }
        catch (Exception pE){
            parseStatus = "" + pE.getMessage();
        }
        handleWeeklyCollectionResponse(parseStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (moveToBackgroundTime != null) {
            Date resumeTime = new Date();
            // 30 × 60 × 1000 = 1,800,000 ms; a gap of exactly that length does not refetch, only a
            // longer one does.
            long thirtyMinutes = 30 * 60 * 1000;
            // If the time since last move to background is more than 30 minutes, fetch details
            if(resumeTime.getTime() - moveToBackgroundTime.getTime() > thirtyMinutes) {
                // Unlike the refresh menu item, this path does not switch on the action-bar
                // spinner; only the task's progress dialog appears.
                fetchDetails();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded on every stop, so the 30-minute window in onResume is measured from the latest
        // time the activity left the screen.
        moveToBackgroundTime = new Date();
    }

    // Handle this week's site collection and game play details
    private void handleWeeklyCollectionResponse(SiteCollectionList siteCollectionList){
        ((LinearLayout)findViewById(R.id.columnsLayoutInWCollection)).setVisibility(View.VISIBLE);
        // Display the site collections on the site collection listview
        siteCollectionListView = (ListView)findViewById(R.id.siteCollectionLViewInWCollection);
        // A new adapter is built over the given list on each call, so passing a one-site list
        // narrows the view and passing siteCollectionList restores all sites; getView reads rows
        // from this captured list by position.
        adapter = new ArrayAdapter<WeeklyCollectionReportDTO>(this, R.layout.site_info_list_item, siteCollectionList.getList()){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Child views are looked up and cached only for a newly inflated row; recycled
                // rows get their holder back from the tag, which the click listener also relies
                // on.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.site_info_list_item, null, true);
                    viewHolder = new SiteInfoViewHolder();

                    viewHolder.siteNameField = (TextView) convertView.findViewById(R.id.siteNameDisplayFieldInSiteInfo);
                    viewHolder.thisWeekCollection = (TextView) convertView.findViewById(R.id.column2CollectionField);
                    viewHolder.thisWeekConsumption = (TextView) convertView.findViewById(R.id.column2ConsumptionField);
                    viewHolder.lastWeekCollection = (TextView) convertView.findViewById(R.id.column1CollectionField);
                    viewHolder.lastWeekConsumption = (TextView) convertView.findViewById(R.id.column1ConsumptionField);
                    viewHolder.posCollectionListView = (ListView) convertView.findViewById(R.id.posCollectionsList);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (SiteInfoViewHolder) convertView.getTag();
                }

                WeeklyCollectionReportDTO siteInfo = siteCollectionList.get(position);
                viewHolder.siteNameField.setText(siteInfo.getSiteName());
                viewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
                viewHolder.thisWeekCollection.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getCollectionWeek()));
                viewHolder.thisWeekConsumption.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getGamePlayWeek()));
                viewHolder.lastWeekCollection.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getCollectionPreviousWeek()));
                viewHolder.lastWeekConsumption.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(siteInfo.getGamePlayPreviousWeek()));

                // Associate the WeeklyCollectionReportDTO object with the row position on the listview
                viewHolder.siteNameField.setTag(siteInfo);
                // Every row starts collapsed, because a recycled view may still carry an open POS
                // list from another site; only the row matching sSiteId is reopened below.
                viewHolder.posCollectionListView.setVisibility(View.GONE);

                // For example, with sSiteId 7 only the row for site 7 shows the nested list and
                // the down arrow, and only if that site has POS data.
                if(siteInfo.getPosCollections() != null && siteInfo.getSiteId() == sSiteId) {
                    handlePOSCollection(viewHolder.posCollectionListView, siteInfo.getPosCollections());
                    viewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_bottom, 0);
                }

                // A fresh listener is set on each bind; it reads the site from the holder's tag,
                // so it acts on the site currently shown in the row, not the one it first showed.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // get the holder from the view
                        try {
                            SiteInfoViewHolder currentSelectedRowViewHolder =
                                    (SiteInfoViewHolder)view.getTag();
                            // Extract the WeeklyCollectionReportDTO object associated with the row position
                            WeeklyCollectionReportDTO selectedSite =
                                    (WeeklyCollectionReportDTO) currentSelectedRowViewHolder.siteNameField.getTag();
                            // Tapping the open site collapses it in place without a redraw;
                            // tapping another site changes the selection and redraws all rows so
                            // the earlier one closes.
                            if (selectedSite.getSiteId() == sSiteId) {
                                // hide the POS list of the selected site
                                ((ListView) view.findViewById(R.id.posCollectionsList)).setVisibility(View.GONE);
                                sSiteId = -1;
                                currentSelectedRowViewHolder.siteNameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
                            }
                            else {
                                // A site without POS data clears the selection and shows an alert;
                                // the redraw below then also collapses any row that was open.
                                if (selectedSite.hasPOSCollection()) {
                                    sSiteId = selectedSite.getSiteId();
                                }
                                else {
                                    sSiteId = -1;
                                    TalreroAlertDialog noPosDetails = new TalreroAlertDialog(WeekCollectionActivity.this,
                                            "Display POS Details - Failed", "No POS details found");
                                    noPosDetails.show();
                                }
                                // The redraw makes getView check sSiteId again for every visible
                                // row.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch(Exception e) {
                            TalreroAlertDialog fetchSiteIdFailedAlert = new TalreroAlertDialog(WeekCollectionActivity.this,
                                    "Fetch Details - Failed", "" + e.getMessage());
                            fetchSiteIdFailedAlert.show();
                        }
                    }
                });

                return convertView;
            }
        };

        // Replaces any earlier adapter on the ListView.
        siteCollectionListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // Show POS collection details for the site which was clicked.
    private void handlePOSCollection(View posInfoLayout, final ArrayList<WeeklyCollectionPOSReportDTO> posCollectionList) {
        // The caller passes the nested ListView itself; findViewById on a view also matches that
        // view when its own id matches.
        ListView posCollectionView = (ListView)posInfoLayout.findViewById(R.id.posCollectionsList);
        posCollectionView.setVisibility(View.VISIBLE);
        ArrayAdapter<WeeklyCollectionPOSReportDTO> posCollectionAdaptor =
                new ArrayAdapter<WeeklyCollectionPOSReportDTO>(this, R.layout.pos_info_list_item, posCollectionList){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent){
                        View rowView;
                        // A new row is inflated for every position without reusing convertView;
                        // getHeightOfNestedList also calls getView once per item to measure.
                        rowView = getLayoutInflater().inflate(R.layout.pos_info_list_item, null, true);
                        WeeklyCollectionPOSReportDTO posInfo = posCollectionList.get(position);

                        TextView posNameField = (TextView) rowView.findViewById(R.id.posNameDisplayFieldInPInfo);
                        TextView thisWeekCollectionField = (TextView) rowView.findViewById(R.id.posColumn2CollectionField);
                        TextView prevWeekCollectionField = (TextView) rowView.findViewById(R.id.posColumn1CollectionField);

                        posNameField.setText(posInfo.getPosMachine());
                        thisWeekCollectionField.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(posInfo.getCollectionWeek()));
                        prevWeekCollectionField.setText(currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(posInfo.getCollectionPreviousWeek()));
                        return rowView;
                    }
                };

        posCollectionView.setAdapter(posCollectionAdaptor);
        // Stop scrolling of POS List view
        posCollectionView.setFocusable(false);
        posCollectionView.setFocusableInTouchMode(false);

        // The nested list gets a fixed height equal to the measured sum of its rows and dividers,
        // so every POS entry is laid out at once inside the parent row.
        int totalHeight = getHeightOfNestedList(posCollectionView);
        ViewGroup.LayoutParams params = posCollectionView.getLayoutParams();
        params.height = totalHeight;

        posCollectionView.setLayoutParams(params);

    }

    // Get the total height of the nested POS list. Height is based on the size of items in the lists.
    public static int getHeightOfNestedList(ListView listView) {
        // Measures each adapter row without a height limit and adds one divider per row; for
        // example, three 40 px rows with a 1 px divider give 3 × (40 + 1) = 123 px. An empty
        // adapter gives 0.
        ListAdapter adapter = listView.getAdapter();
        int items = adapter.getCount();
        int grossElementHeight = 0;
        View childView;
        for (int i = 0; i < items; i++) {
            childView = adapter.getView(i, null, listView);
            childView.measure(UNBOUNDED, UNBOUNDED);
            grossElementHeight += childView.getMeasuredHeight();
            grossElementHeight += listView.getDividerHeight();
        }
        return grossElementHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is filled only when sites exist; invalidateOptionsMenu in the response handler
        // rebuilds it after each successful load, so the site entries follow the current list.
        if(siteCollectionList != null && siteCollectionList.size() > 0) {
            //Inflate the menu resource file.
            getMenuInflater().inflate(R.menu.menu_dashboard, menu);

            // Add site names in the menu item. User can select to display one site or all sites.
            menu.add(0, showAllSitesId, 0, "- ALL -");
            // Each site becomes a menu item whose id is its site id, which the default branch of
            // onOptionsItemSelected uses to look the site up.
            for (int sIterator = 0; sIterator < siteCollectionList.size(); sIterator++) {
                // Get the site details from the site collection list
                WeeklyCollectionReportDTO siteInfo = siteCollectionList.get(sIterator);
                menu.add(0, (siteInfo.getSiteId()), 0, siteInfo.getSiteName());
            }
        }
        // Stored even when left empty, so setRefreshActionButtonState can look for the refresh
        // item.
        this.menu = menu;
        return true;
    }

    // Display or Hide the refresh progress indicator on the action bar menu according to the "refreshing" value
    public void setRefreshActionButtonState(final boolean refreshing) {
        // Does nothing before the menu exists, or when the menu has no refresh item, for example
        // when the list was empty and the menu resource was not inflated.
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.refreshSites);
            if (refreshItem != null) {
                if (refreshing) {
                    // Replacing the item's action view with the progress layout shows a spinner in
                    // its place; passing null brings back the plain item.
                    refreshItem.setActionView(R.layout.refresh_progress_indicator);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    // Generate a jpg file of the list of sites with details
    public File getScreenShot()
            throws Exception {
        // Stacks the header, the column labels and one bitmap per site row from top to bottom into
        // one bitmap as wide as the list. It writes that bitmap as a JPEG and returns the file.
        // Any failure is rethrown with a prefixed message, which the share handler shows.
        try {
            ListView sitesCollectionLV = (ListView)findViewById(R.id.siteCollectionLViewInWCollection);
            ListAdapter adapter = sitesCollectionLV.getAdapter();
            int itemsCount = adapter.getCount();
            int allItemsHeight = 0;
            List<Bitmap> bitmapsList = new ArrayList<>();

            View dashboardHeader = findViewById(R.id.weekCollectionHeaderLyt);
            dashboardHeader.setDrawingCacheEnabled(true);
            dashboardHeader.buildDrawingCache();
            // Uses the drawing cache of the on-screen header, so its height is the height the
            // visible view was already measured at.
            bitmapsList.add(dashboardHeader.getDrawingCache());
            allItemsHeight += dashboardHeader.getMeasuredHeight();

            View columnLabelsLayout = findViewById(R.id.columnsLayoutInWCollection);
            columnLabelsLayout.setDrawingCacheEnabled(true);
            columnLabelsLayout.buildDrawingCache();
            bitmapsList.add(columnLabelsLayout.getDrawingCache());
            allItemsHeight += columnLabelsLayout.getMeasuredHeight();

            for(int i = 0; i < itemsCount; i++) {
                // Rows are built fresh from the adapter, so every site is captured, including rows
                // scrolled out of view.
                View siteView = adapter.getView(i, null, sitesCollectionLV);
                //set measured layout to only site_info row
                View childView = ((LinearLayout)siteView).getChildAt(0);
                // Only the first child, the site summary row, is measured at the list's width with
                // unbounded height and laid out at the origin, giving an off-screen view a size
                // before it is drawn; the nested POS list is left out of the image.
                childView.measure(
                        View.MeasureSpec.makeMeasureSpec(sitesCollectionLV.getWidth(), View.MeasureSpec.EXACTLY),
                        UNBOUNDED);
                //set measured layout has width and height
                childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());

                childView.setDrawingCacheEnabled(true);
                childView.buildDrawingCache();
                bitmapsList.add(childView.getDrawingCache());
                allItemsHeight += childView.getMeasuredHeight();
            }
            // The height is the sum of all parts; for example, a 120 px header, 40 px labels and
            // two 80 px rows give an image 320 px tall.
            Bitmap finalBitmap = Bitmap.createBitmap(sitesCollectionLV.getMeasuredWidth(), allItemsHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            Paint paint = new Paint();
            // Running y offset, so each bitmap is drawn directly below the one before it.
            int iHeight = 0;
            // Indices 0 and 1 are the drawing caches of the on-screen header and column labels,
            // which belong to those views and are not recycled; the site row bitmaps from index 2
            // on are recycled once drawn.
            List<Integer> nonRecyclableViewIndex = Arrays.asList(0,1,itemsCount+2);
            for (int i = 0; i < bitmapsList.size(); i++) {
                Bitmap bmp = bitmapsList.get(i);
                canvas.drawBitmap(bmp, 0f, iHeight, paint);
                iHeight += bmp.getHeight();
                if(!nonRecyclableViewIndex.contains(i)) {
                    bmp.recycle();
                }
            }
            String externalStorageDirPath = Utilities.getExternalImageDirectoryPath(getApplicationContext());
            // The file name is the current epoch time in milliseconds plus .jpg, inside the
            // directory the utility returns.
            String imagePath = externalStorageDirPath + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
            File imageFile = new File(imagePath);
            //create a file to write bitmap data
            FileOutputStream outputStream;
            outputStream = new FileOutputStream(imageFile);
            // Closing in finally releases the file even when compress or flush throws.
            try {
                int quality = 100;
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return imageFile;
        }
        catch (Exception e) {
            // Only the message of the failure is carried into the new exception.
            throw new Exception("Generating image failed. Exception:" + e.getMessage());
        }
    }

    // Get Site collection from WebService in a background thread
    private void fetchDetails() {
        // Reads the gateway URL and starts the task with it. On an empty URL or a preference
        // error, it shows an alert and switches the refresh spinner off itself, because the task,
        // whose onPostExecute normally does that, never starts.
        try {
            String gatewayUrl = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_GATEWAY_URL);
            //Check whether gateway URL value is configured or not
            if(gatewayUrl.compareTo("") == 0) {
                throw(new Exception(getResources().getString(R.string.emptyGatewayURLMessage)));
            }
            // Get site information of this week in background
            FetchSiteCollectionTask fetchSiteCollectionTask = new FetchSiteCollectionTask();
            fetchSiteCollectionTask.execute(gatewayUrl);
        } catch (Exception e) {
            TalreroAlertDialog wsCallFailedAlert = new TalreroAlertDialog(WeekCollectionActivity.this,
                    getResources().getString(R.string.fetchSiteCollectionFailedCaption), "" + e.getMessage());
            wsCallFailedAlert.show();
            setRefreshActionButtonState(false);
        }
    }

    // Handle server response here
    private void handleWeeklyCollectionResponse(String status){
        // Any status other than OK goes to the alert. On success the options menu is rebuilt, all
        // sites in siteCollectionList are shown and the fetch-date label is updated; both the
        // intent parse and each background refresh end here.
        try {
            if(status.compareTo(RESPONSE_OK) != 0) {
                throw new Exception("" + status);
            }
            invalidateOptionsMenu();
            // Display the site collections on the site collection listview
            handleWeeklyCollectionResponse(siteCollectionList);
            // Set the date string when data is fetched last
            TextView asOnDateInDashboardSummary = (TextView)findViewById(R.id.asOnDateInWeekCollection);
            asOnDateInDashboardSummary.setText(siteCollectionList.getDataFetchedDate());
        }
        catch (Exception e){
            TalreroAlertDialog fetchCollectionsFailedAlert = new TalreroAlertDialog(WeekCollectionActivity.this,
                    getResources().getString(R.string.fetchSiteCollectionFailedCaption), "" + e.getMessage());
            // Confirming the alert goes back through onBackPressed to the dashboard tabs, so an
            // empty screen is not left open.
            fetchCollectionsFailedAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            fetchCollectionsFailedAlert.show();
        }
    }

    // Handle menu actions here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            //Respond to Action back button click
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.shareScreenInfo:
                try {
                    // Get screen shot
                    File wScreenShot = getScreenShot();
                    // Send the file via SEND intent via email or share options
                    Utilities.sendImageIntent(WeekCollectionActivity.this, wScreenShot);
                }
                catch (Exception e){
                    TalreroAlertDialog shareImageFailedAlert = new TalreroAlertDialog(WeekCollectionActivity.this,
                            "Share Image - Failed", "" + e.getMessage());
                    shareImageFailedAlert.show();
                }
                break;
            case R.id.refreshSites:
                // The spinner is shown first; the task's onPostExecute turns it off again, or
                // fetchDetails does on an early failure.
                setRefreshActionButtonState(true);
                fetchDetails();
                break;
            default:
                try
                {
                    // Any other item is a site entry added in onCreateOptionsMenu: the "- ALL -"
                    // id restores every site, and any other id is looked up in siteCollectionList.
                    int siteId = item.getItemId();
                    if(siteId == showAllSitesId) {
                        handleWeeklyCollectionResponse(siteCollectionList);
                    }
                    else {
                        WeeklyCollectionReportDTO site = siteCollectionList.getSiteInfo(siteId);
                        if (site == null) {
                            throw(new Exception("Unable to find Site Info for SiteId:" + siteId));
                        }
                        // Shows only this site by rebuilding the adapter over a one-element list.
                        displaySelectedSite(site);
                    }
                } catch (Exception e)
                {
                    // Valid site details are not available in the menu item.
                    TalreroAlertDialog siteInfoFetchFailedAlert = new TalreroAlertDialog(WeekCollectionActivity.this,
                            "Site Info Fetch - Failed", "" + e.getMessage());
                    siteInfoFetchFailedAlert.show();
                }
                break;
        }

        // The superclass handler runs for every item after the cases above.
        return super.onOptionsItemSelected(item);
    }

    // Add the selected site info to the list view to display only one site details
    private void displaySelectedSite(WeeklyCollectionReportDTO site) {
        // The site is wrapped in a new one-item list and siteCollectionList is left unchanged, so
        // "- ALL -" can restore every site later.
        SiteCollectionList sList = new SiteCollectionList();
        sList.add(site);
        handleWeeklyCollectionResponse(sList);
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP, if the dashboard tabs are already in this task, the activities above
        // them, including this one, are closed instead of another being added on top.
        Intent intent = new Intent(this, DashboardTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // View holder for binding view with the listitem view. Text views for site details and a list view for POS list of this site.
    static class SiteInfoViewHolder {
        private TextView siteNameField;
        private TextView thisWeekCollection;
        private TextView thisWeekConsumption;
        private TextView lastWeekCollection;
        private TextView lastWeekConsumption;
        /**
         * Nested list of this site's POS entries; hidden unless the row belongs to the selected
         * site.
         */
        private ListView posCollectionListView;
    }

    // AsyncTask to get site collection details from the webservice in a background thread
    class FetchSiteCollectionTask extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
         * thread.
         */
        ProgressDialog progressDialogue;
        // Display a progressdialog while connecting to the service
        @Override
        protected void onPreExecute() {
            progressDialogue = new ProgressDialog(WeekCollectionActivity.this);
            // Not cancelable, so the user waits until the call returns.
            progressDialogue.setCancelable(false);
            progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialogue.setMessage("Fetching Site Collections. Please wait..");
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = RESPONSE_OK;
            // Only the first argument is used, which is the gateway URL passed by fetchDetails.
            String gatewayUrl = params[0];
            try {
                //Check internet is available or not
                if (Utilities.isNetworkAvailable(WeekCollectionActivity.this)) {
                    // Calls the GetWeeklyCollection operation with no parameters and parses the
                    // SOAP response into a new list, which replaces the field directly from this
                    // background thread.
                    Server server = new Server(new URL(gatewayUrl));
                    // Parameter collections are not needed for fetching site collections
                    SoapObject siteCollResponse = ServerCallHandler.performServerWSCall(server,
                            "GetWeeklyCollection",
                            "http://vendor.example/GetWeeklyCollection",
                            null);
                    // Parse webservice response
                    siteCollectionList = new SiteCollectionList(siteCollResponse);
                } else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }

            } catch (Exception wsE) {
                // Any failure, from building the URL through the call to parsing, becomes a status
                // starting with "Exception:", which the response handler shows as an alert.
                status = "Exception: " + wsE.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String wsStatus) {
            // De-allocate resources
            progressDialogue.dismiss();
            // Runs on the UI thread after the call, so the spinner is cleared whether or not the
            // call succeeded.
            setRefreshActionButtonState(false);
            handleWeeklyCollectionResponse(wsStatus);
        }
    }
}
