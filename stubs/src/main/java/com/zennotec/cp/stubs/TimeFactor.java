/*
 * Stand-in for the panel's periodical timer and for its sequence manipulator: keeps the time
 * factor it is given and prints it.
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.SequenceManipulator;

public class TimeFactor implements PeriodicalTimer, SequenceManipulator, ConfigManipulator {

	private String name       = null;
	private int    timeFactor = 1;

	public TimeFactor(String name) {
		this.name = name;
	}

	public void setTimeFactor(int timeFactor) {
		this.timeFactor = timeFactor;
		System.out.println("[" + name + "] time factor " + timeFactor);
	}
}
