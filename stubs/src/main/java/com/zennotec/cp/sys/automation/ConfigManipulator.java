/*
 * Stand-in for the panel platform's automation: a component whose time runs by a factor.
 */
package com.zennotec.cp.sys.automation;

public interface ConfigManipulator {

	public void setTimeFactor(int factor);
}
