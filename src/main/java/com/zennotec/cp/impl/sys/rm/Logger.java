package com.zennotec.cp.impl.sys.rm;

import com.prosyst.util.hash.HashIntObjNS;
import com.prosyst.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 *  
 * Manage log messages for the RemoteManager bundle. 
 * The class also provides static methods for logging.
 *
 */
public class Logger {

	/*
	 *  Logging messages header. 
	 */
	public static final String HEADER = "CPRemoteAccess";
		
	public static final String LOG_PID = "bje.cp.rm.debug";
	
	/* Default log level */
	public static final int DEFAULT_LEVEL = 2;
		
	/**
	 * Level indices 0..2 map to these names; DEFAULT_LEVEL 2 selects "REMOTE_ACCESS_LEVEL".
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	/**
	 * Static, so every static method uses the log of the last constructed Logger, and close clears
	 * it for all.
	 */
	private static ManagedLog log = null;
	
	public Logger(BundleContext bc){
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "REMOTE_ACCESS_LEVEL");
		
		//initialize the ManagedLog with 
		//given service.pid and mapping
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	/**
	 * Returns false before construction and after close, which is why debug calls are guarded by
	 * it.
	 */
	public static boolean isDebugOn() {
		if (log != null) {
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}
		
	/**
	 * Unlike info, debug and error expect log to be set.
	 */
	public static void debug (String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		
	}
	
	public static void info (String msg) {
		if (log != null) {
			log.logInfo(HEADER, DEFAULT_LEVEL, msg);
		}
	}
	
	public static void error (String msg){
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error (String msg, Throwable t){
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
	
	/**
	 * Closes the ManagedLog.
	 */
	public void close() {
		if (log != null){
			log.close();
		}
		log = null;
		mapping = null;
	}
	
}
