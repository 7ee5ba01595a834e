/*
 * Stand-in for the panel platform's application manager service: the panel's applications by
 * type and instance id.
 */
package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.CPConfigurable;

public interface ApplicationManager {

	/**
	 * @return the application, or null if there is none with that type and id
	 */
	public CPConfigurable getApplication(String appType, int appId);

	/**
	 * @return every application, in the order of creation
	 */
	public AppInfo[] getAllApplications();

	/**
	 * Creates an application with an empty configuration; fails if it exists.
	 */
	public void createApplication(String appType, int appId);

	/**
	 * Deletes an application; fails if it does not exist.
	 */
	public void deleteApplication(String appType, int appId);
}
