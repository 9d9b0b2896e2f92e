/*
 * Holds one site's collection and game-play amounts for four periods, read from a SOAP site
 * element together with its nested POS machine elements. The package-private constructor builds an
 * empty entry, which SiteCollectionList uses as a running total by adding each site into it with
 * addCollection.
 */
package com.talrero.parafaithhlibrary.weeklycollection;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * One site's collection and game play today, the previous day, this week and the previous week,
 * with its POS machines' collections.
 */
public class WeeklyCollectionReportDTO {
	private int siteId;
	private String siteName;
	private double collectionToday;
	private double gamePlayToday;
	private double collectionPreviousDay;
	private double gamePlayPreviousDay;
	private double collectionWeek;
	private double gamePlayWeek;
	private double collectionPreviousWeek;
	private double gamePlayPreviousWeek;
	/**
	 * Starts empty, so a total built by the two-argument constructor reports no POS machines.
	 */
	private ArrayList<WeeklyCollectionPOSReportDTO> posCollections = new ArrayList<WeeklyCollectionPOSReportDTO>();

	/**
	 * Leaves every amount at 0.0 and the POS list empty; SiteCollectionList uses this for its
	 * all-sites total.
	 */
	WeeklyCollectionReportDTO(int siteId, String siteName) {
		this.siteId = siteId;
		this.siteName = siteName;
	}

	public WeeklyCollectionReportDTO(SoapObject siteElement) {
		// SiteId must be integer text, or Integer.parseInt throws before any amount is read.
		this(Integer.parseInt(siteElement.getPropertyAsString("SiteId")), siteElement.getPropertyAsString("SiteName"));
		collectionToday = Double.parseDouble(siteElement.getPropertyAsString("CollectionToday"));
		gamePlayToday = Double.parseDouble(siteElement.getPropertyAsString("GamePlayToday"));
		collectionPreviousDay = Double.parseDouble(siteElement.getPropertyAsString("CollectionPreviousDay"));
		gamePlayPreviousDay = Double.parseDouble(siteElement.getPropertyAsString("GamePlayPreviousDay"));
		collectionWeek = Double.parseDouble(siteElement.getPropertyAsString("CollectionWeek"));
		gamePlayWeek = Double.parseDouble(siteElement.getPropertyAsString("GamePlayWeek"));
		collectionPreviousWeek = Double.parseDouble(siteElement.getPropertyAsString("CollectionPreviousWeek"));
		gamePlayPreviousWeek = Double.parseDouble(siteElement.getPropertyAsString("GamePlayPreviousWeek"));
		// The POSCollections property is itself a SOAP object with one child element per machine;
		// zero children leave the list empty.
		SoapObject posElements = (SoapObject) siteElement.getProperty("POSCollections");
		for (int p = 0; p < posElements.getPropertyCount(); p++) {
			posCollections.add(new WeeklyCollectionPOSReportDTO((SoapObject) posElements.getProperty(p)));
		}
	}

	/**
	 * Adds a site's figures to these; the POS machines are not carried over.
	 */
	void addCollection(WeeklyCollectionReportDTO site) {
		// Only the eight amounts are summed; the site id, name and POS list of this object keep
		// their values. Adding a site that collected 500.00 this week to a total holding 9407.25
		// gives 9907.25.
		collectionToday += site.collectionToday;
		gamePlayToday += site.gamePlayToday;
		collectionPreviousDay += site.collectionPreviousDay;
		gamePlayPreviousDay += site.gamePlayPreviousDay;
		collectionWeek += site.collectionWeek;
		gamePlayWeek += site.gamePlayWeek;
		collectionPreviousWeek += site.collectionPreviousWeek;
		gamePlayPreviousWeek += site.gamePlayPreviousWeek;
	}

	public boolean hasPOSCollection() {
		// The null check covers instances that Gson builds without running a constructor, where
		// JSON with no entry for the list leaves the field null.
		return posCollections != null && posCollections.size() > 0;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public ArrayList<WeeklyCollectionPOSReportDTO> getPosCollections() {
		return posCollections;
	}

	public double getCollectionToday() {
		return collectionToday;
	}

	public double getGamePlayToday() {
		return gamePlayToday;
	}

	public double getCollectionPreviousDay() {
		return collectionPreviousDay;
	}

	public double getGamePlayPreviousDay() {
		return gamePlayPreviousDay;
	}

	public double getCollectionWeek() {
		return collectionWeek;
	}

	public double getGamePlayWeek() {
		return gamePlayWeek;
	}

	public double getCollectionPreviousWeek() {
		return collectionPreviousWeek;
	}

	public double getGamePlayPreviousWeek() {
		return gamePlayPreviousWeek;
	}
}
