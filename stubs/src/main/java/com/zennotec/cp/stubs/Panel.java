/*
 * Stand-in for the panel: its application manager and its shell in one object. Holds the
 * applications by type and id, in the order of creation, and the current screen; each shell
 * call prints one line on the host's console.
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Vector;

public class Panel implements ApplicationManager, KShell {

	private Vector  applications  = new Vector();
	private AppInfo currentScreen = null;

	public synchronized CPConfigurable getApplication(String appType, int appId) {
		for (int i = 0; i < applications.size(); i++) {
			Application application = (Application) applications.elementAt(i);
			if (application.getType().equals(appType) && application.getApplicationId() == appId) {
				return application;
			}
		}
		return null;
	}

	public synchronized AppInfo[] getAllApplications() {
		return (AppInfo[]) applications.toArray(new AppInfo[applications.size()]);
	}

	public synchronized void createApplication(String appType, int appId) {
		if (getApplication(appType, appId) != null) {
			throw new IllegalStateException("Application (" + appType + ", " + appId + ") exists already!");
		}
		applications.addElement(new Application(appType, appId, new ConfigNode(appType)));
	}

	public synchronized void deleteApplication(String appType, int appId) {
		if (!applications.removeElement(getApplication(appType, appId))) {
			throw new IllegalStateException("Application (" + appType + ", " + appId + ") does not exist!");
		}
	}

	public void showComfortPanelGUI() {
		print("showComfortPanelGUI()");
	}

	public synchronized void showWelcomeScreen() {
		currentScreen = null;
		print("showWelcomeScreen()");
	}

	public synchronized void showScreen(String appType, int appId) {
		currentScreen = new AppInfo(appType, appId);
		print("showScreen(" + appType + ", " + appId + ")");
	}

	public synchronized AppInfo getCurrentScreen() {
		return currentScreen;
	}

	public void mousePress(int x, int y) {
		print("mousePress(" + x + ", " + y + ")");
	}

	public void mouseRelease(int x, int y) {
		print("mouseRelease(" + x + ", " + y + ")");
	}

	public void mouseTouch(int x, int y, int pressTime) {
		print("mouseTouch(" + x + ", " + y + ", " + pressTime + ")");
	}

	public void mouseMove(int x1, int y1, int x2, int y2, int speed) {
		print("mouseMove(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + speed + ")");
	}

	public void identifyPanel() {
		print("identifyPanel()");
	}

	public void identifyPanel(int duration) {
		print("identifyPanel(" + duration + ")");
	}

	private void print(String call) {
		System.out.println("[Panel] " + call);
	}
}
