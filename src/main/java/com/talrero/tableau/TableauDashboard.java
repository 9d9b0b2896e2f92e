package com.talrero.tableau;

import java.io.Serializable;

/**
 * One Tableau dashboard: its name and its link, which may hold the placeholders #TOKEN#, #DATE#,
 * #TIME# and #USER#.
 */
public class TableauDashboard implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dashboardName;
	private String dashboardURL;

	public TableauDashboard(String dashboardName, String dashboardURL) {
		this.dashboardName = dashboardName;
		this.dashboardURL = dashboardURL;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public String getDashboardURL() {
		return dashboardURL;
	}
}
