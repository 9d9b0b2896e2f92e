/*
 * Reads one POS machine's name and four collection amounts from a SOAP element into fields that
 * only have getters.
 */
package com.talrero.parafaithhlibrary.weeklycollection;

import org.ksoap2.serialization.SoapObject;

/**
 * One POS machine's collection today, the previous day, this week and the previous week.
 */
public class WeeklyCollectionPOSReportDTO {
	/**
	 * Kept as the text the element gives, with no parsing.
	 */
	private String posMachine;
	private double collectionToday;
	private double collectionPreviousDay;
	private double collectionWeek;
	private double collectionPreviousWeek;

	public WeeklyCollectionPOSReportDTO(SoapObject posElement) {
		posMachine = posElement.getPropertyAsString("POSMachine");
		// Each amount arrives as text and is parsed with Double.parseDouble, so a non-numeric
		// value throws NumberFormatException and no object is built.
		collectionToday = Double.parseDouble(posElement.getPropertyAsString("CollectionToday"));
		collectionPreviousDay = Double.parseDouble(posElement.getPropertyAsString("CollectionPreviousDay"));
		collectionWeek = Double.parseDouble(posElement.getPropertyAsString("CollectionWeek"));
		collectionPreviousWeek = Double.parseDouble(posElement.getPropertyAsString("CollectionPreviousWeek"));
	}

	public String getPosMachine() {
		return posMachine;
	}

	public double getCollectionToday() {
		return collectionToday;
	}

	public double getCollectionPreviousDay() {
		return collectionPreviousDay;
	}

	public double getCollectionWeek() {
		return collectionWeek;
	}

	public double getCollectionPreviousWeek() {
		return collectionPreviousWeek;
	}
}
