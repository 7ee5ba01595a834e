/*
 * Stand-in for the ProSyst managed log: prints each entry on the host's console with its header
 * and level name, errors with their stack trace. Debug is on while the system property named by
 * the pid is true.
 */
package com.prosyst.util.ref;

import com.prosyst.util.hash.HashIntObjNS;

import org.osgi.framework.BundleContext;

public class ManagedLog {

	private HashIntObjNS mapping = null;
	private String       pid     = null;

	/**
	 * @param owner not used by this stand-in
	 */
	public ManagedLog(BundleContext bc, HashIntObjNS mapping, String pid, Object owner) {
		this.mapping = mapping;
		this.pid     = pid;
	}

	public boolean getLevel(int level) {
		return Boolean.getBoolean(pid);
	}

	public void logDebug(String header, int level, String msg, Throwable t) {
		print("DEBUG", header, level, msg, t);
	}

	public void logInfo(String header, int level, String msg) {
		print("INFO", header, level, msg, null);
	}

	public void logError(String header, int level, String msg, Throwable t) {
		print("ERROR", header, level, msg, t);
	}

	public void close() {
		mapping = null;
	}

	private void print(String kind, String header, int level, String msg, Throwable t) {
		Object levelName = (mapping == null) ? null : mapping.get(level);
		System.out.println("[" + header + "] [" + kind + "] [" + levelName + "] " + msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
