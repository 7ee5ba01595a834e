/*
 * Stand-in for the panel platform's clock: the time lapse mode is on when the system property
 * cp.timelapse is true; the factor is kept and printed.
 */
package com.zennotec.cp.sys.utils;

public class CurrentTime {

	private static CurrentTime instance = new CurrentTime();

	private int timeFactor = 1;

	public static CurrentTime getInstance() {
		return instance;
	}

	public boolean isEnabledTimeLapseMode() {
		return Boolean.getBoolean("cp.timelapse");
	}

	public void setTimeFactor(int timeFactor) {
		this.timeFactor = timeFactor;
		System.out.println("[CurrentTime] time factor " + timeFactor);
	}
}
