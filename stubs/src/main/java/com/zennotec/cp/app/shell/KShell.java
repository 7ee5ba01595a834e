/*
 * Stand-in for the panel platform's shell: the panel's screen and touch input.
 */
package com.zennotec.cp.app.shell;

import com.zennotec.cp.app.appmodel.AppInfo;

public interface KShell {

	public void showComfortPanelGUI();

	public void showWelcomeScreen();

	public void showScreen(String appType, int appId);

	/**
	 * @return the application shown, or null when none is
	 */
	public AppInfo getCurrentScreen();

	public void mousePress(int x, int y);

	public void mouseRelease(int x, int y);

	public void mouseTouch(int x, int y, int pressTime);

	public void mouseMove(int x1, int y1, int x2, int y2, int speed);

	public void identifyPanel();

	public void identifyPanel(int duration);
}
