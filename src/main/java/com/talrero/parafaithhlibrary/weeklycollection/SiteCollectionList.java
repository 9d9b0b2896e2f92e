/*
 * Holds the site reports of a weekly collection answer and adds a lookup by site id and a grand
 * total across sites. It is built either from the SOAP response or back from the Gson text that
 * toGson produces. The fetch time is stamped only when building from the SOAP response; the Gson
 * path carries over the stamp that was saved with it.
 */
package com.talrero.parafaithhlibrary.weeklycollection;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * The sites of a GetWeeklyCollection answer, with the time they were fetched. It travels between
 * screens as Gson text.
 */
public class SiteCollectionList {
	private ArrayList<WeeklyCollectionReportDTO> siteCollections = new ArrayList<WeeklyCollectionReportDTO>();
	private String dataFetchedDate = "";

	public SiteCollectionList() {
	}

	public SiteCollectionList(SoapObject weeklyCollectionResponse) {
		for (int s = 0; s < weeklyCollectionResponse.getPropertyCount(); s++) {
			siteCollections.add(new WeeklyCollectionReportDTO((SoapObject) weeklyCollectionResponse.getProperty(s)));
		}
		// Stamped as day, short month name, year and 12-hour time with AM/PM, in the default
		// locale.
		dataFetchedDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new Date());
	}

	public SiteCollectionList(String siteCollectionsGson) {
		// Gson fills a throwaway instance whose fields are then taken over, because a constructor
		// cannot return the parsed object.
		SiteCollectionList parsed = new Gson().fromJson(siteCollectionsGson, SiteCollectionList.class);
		siteCollections = parsed.siteCollections;
		dataFetchedDate = parsed.dataFetchedDate;
	}

	public String toGson() {
		return new Gson().toJson(this);
	}

	public WeeklyCollectionReportDTO get(int index) {
		return siteCollections.get(index);
	}

	public int size() {
		return siteCollections.size();
	}

	public void add(WeeklyCollectionReportDTO site) {
		siteCollections.add(site);
	}

	/**
	 * Returns the backing list itself, so any change made through it changes this object.
	 */
	public ArrayList<WeeklyCollectionReportDTO> getList() {
		return siteCollections;
	}

	/**
	 * The site with this id, or null when there is none.
	 */
	public WeeklyCollectionReportDTO getSiteInfo(int siteId) {
		for (WeeklyCollectionReportDTO site : siteCollections) {
			// When site ids repeat, the first matching site wins.
			if (site.getSiteId() == siteId)
				return site;
		}
		return null;
	}

	/**
	 * Every figure summed over the sites.
	 */
	public WeeklyCollectionReportDTO getTotalCollection() {
		// The total has site id -1 and no POS machines. With two sites that collected 1000.25 and
		// 1720.50 today, its today figure is 2720.75.
		WeeklyCollectionReportDTO total = new WeeklyCollectionReportDTO(-1, "All Sites");
		for (WeeklyCollectionReportDTO site : siteCollections) {
			total.addCollection(site);
		}
		return total;
	}

	public String getDataFetchedDate() {
		return dataFetchedDate;
	}
}
