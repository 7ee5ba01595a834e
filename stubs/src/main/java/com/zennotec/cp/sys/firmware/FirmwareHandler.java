/*
 * Stand-in for the panel platform's firmware handler service.
 */
package com.zennotec.cp.sys.firmware;

public interface FirmwareHandler {

	/**
	 * @return the space free for the panel's data, in KB
	 */
	public long getDynamicFreeSpace();
}
