/*
 * Stand-in for the panel's firmware handler: the free space is the usable space of the storage
 * folder.
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.File;

public class Firmware implements FirmwareHandler {

	private File storage = null;

	public Firmware(File storage) {
		this.storage = storage;
	}

	public long getDynamicFreeSpace() {
		return storage.getUsableSpace() / 1024;
	}
}
