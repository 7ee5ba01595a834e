/*
 * Stand-in for the panel platform's configuration manager service: the panel's project as a
 * whole.
 */
package com.zennotec.cp.sys.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CPConfigManager {

	/**
	 * The id of the com/zennotec/update event when a project update starts and when it ends.
	 */
	public static final int UPDATE_STARTED  = 1;
	public static final int UPDATE_FINISHED = 2;

	/**
	 * Deletes every application that matches the LDAP filter (properties appType and appId).
	 */
	public void resetCP(String filter) throws Exception;

	/**
	 * Gives every application that matches the LDAP filter an empty configuration.
	 */
	public void resetConfigurations(String filter) throws Exception;

	/**
	 * Writes the project: a zip with one entry TYPE/ID per application holding its configuration.
	 */
	public void exportCPConfig(OutputStream out) throws IOException;

	/**
	 * Stores the rest of the stream as the project file.
	 *
	 * @return 0, or -1 when it is not a zip
	 */
	public int uploadProject(InputStream in) throws IOException;

	/**
	 * Replaces the applications with those of the stored project.
	 */
	public void importProject() throws IOException;

	public void localizationUpdated();

	public void resourcesUpdated();
}
