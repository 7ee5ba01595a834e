/*
 * Stand-in for the panel's configuration manager: resets, exports and imports the panel's
 * applications. The project file lies in the storage folder (framework property cp.storage).
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

public class ConfigManager implements CPConfigManager {

	private BundleContext bc      = null;
	private Panel         panel   = null;
	private File          project = null;

	public ConfigManager(BundleContext bc, Panel panel, File storage) {
		this.bc    = bc;
		this.panel = panel;
		project    = new File(storage, "project.zip");
	}

	public void resetCP(String filter) throws Exception {
		AppInfo[] appInfos = matching(filter);
		for (int i = 0; i < appInfos.length; i++) {
			panel.deleteApplication(appInfos[i].getApplicationType(), appInfos[i].getApplicationId());
		}
	}

	public void resetConfigurations(String filter) throws Exception {
		AppInfo[] appInfos = matching(filter);
		for (int i = 0; i < appInfos.length; i++) {
			String type = appInfos[i].getApplicationType();
			panel.getApplication(type, appInfos[i].getApplicationId()).setConfig(new ConfigNode(type));
		}
	}

	public void exportCPConfig(OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		DataOutputStream data = new DataOutputStream(zip);
		AppInfo[] appInfos = panel.getAllApplications();
		for (int i = 0; i < appInfos.length; i++) {
			String type = appInfos[i].getApplicationType();
			int id = appInfos[i].getApplicationId();
			zip.putNextEntry(new ZipEntry(type + "/" + id));
			ConfigUtils.writeConfigNode(data, panel.getApplication(type, id).getConfig());
			data.flush();
		}
		zip.finish();
	}

	public int uploadProject(InputStream in) throws IOException {
		File upload = new File(project.getPath() + ".part");
		Files.copy(in, upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			new ZipFile(upload).close();
		} catch (ZipException e) {
			upload.delete();
			return -1;
		}
		Files.move(upload.toPath(), project.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return 0;
	}

	public void importProject() throws IOException {
		ZipFile zip = new ZipFile(project);
		try {
			AppInfo[] appInfos = panel.getAllApplications();
			for (int i = 0; i < appInfos.length; i++) {
				panel.deleteApplication(appInfos[i].getApplicationType(), appInfos[i].getApplicationId());
			}
			for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				int slash = entry.getName().lastIndexOf('/');
				String type = entry.getName().substring(0, slash);
				int id = Integer.parseInt(entry.getName().substring(slash + 1));
				panel.createApplication(type, id);
				DataInputStream in = new DataInputStream(zip.getInputStream(entry));
				panel.getApplication(type, id).setConfig(ConfigUtils.readConfigNode(in));
			}
		} finally {
			zip.close();
		}
		Hashtable properties = new Hashtable();
		properties.put("id", new Integer(UPDATE_FINISHED));
		SystemSettings.postEvent(bc, "com/zennotec/update", properties);
	}

	public void localizationUpdated() {
		System.out.println("[ConfigManager] localization updated");
	}

	public void resourcesUpdated() {
		System.out.println("[ConfigManager] resources updated");
	}

	private AppInfo[] matching(String filter) throws Exception {
		Filter appFilter = bc.createFilter(filter);
		AppInfo[] appInfos = panel.getAllApplications();
		Vector matching = new Vector();
		for (int i = 0; i < appInfos.length; i++) {
			Hashtable properties = new Hashtable();
			properties.put("appType", appInfos[i].getApplicationType());
			properties.put("appId", new Integer(appInfos[i].getApplicationId()));
			if (appFilter.match(properties)) {
				matching.addElement(appInfos[i]);
			}
		}
		return (AppInfo[]) matching.toArray(new AppInfo[matching.size()]);
	}
}
