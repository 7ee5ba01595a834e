/*
 * Stand-in for the panel platform's application info: an application's type and instance id.
 */
package com.zennotec.cp.app.appmodel;

public class AppInfo {

	private String applicationType = null;
	private int    applicationId   = 0;

	public AppInfo(String applicationType, int applicationId) {
		this.applicationType = applicationType;
		this.applicationId   = applicationId;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public int getApplicationId() {
		return applicationId;
	}
}
