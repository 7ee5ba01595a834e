package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * Bundle activator that creates the RemoteAccess once the framework is fully started, and offers
 * static service lookups to the rest of the package through the stored context.
 */
public class Activator implements BundleActivator, FrameworkListener  {

	/**
	 * Static so the static lookup methods can reach it; they work only after start has run.
	 */
	private static BundleContext     bc            = null;
	private        RemoteAccess      remoteAccess  = null;
	private        Logger            logger        = null;

	public void start(BundleContext bc) throws Exception {
		Activator.bc = bc;
		logger       = new Logger(bc);
		// If the system bundle is already ACTIVE no STARTED event will follow, so RemoteAccess is
		// created at once instead of waiting.
		if(bc.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.ACTIVE) {
			// Fast if framework is already started
			remoteAccess = new RemoteAccess(bc);
		} else {
			// Else wait for framework to be started.
			bc.addFrameworkListener(this);
		}
	}

	public void stop(BundleContext bc) throws Exception {
		if(remoteAccess!=null) {
			remoteAccess.close();
			remoteAccess = null;
		}
		// Removed unconditionally; removing a listener that was never added has no effect in OSGi.
		bc.removeFrameworkListener(this);
		logger.close();
		logger = null;
	}

	public void frameworkEvent(FrameworkEvent event) {
		// All other framework event types are ignored.
		if(event.getType() == FrameworkEvent.STARTED) {
			remoteAccess = new RemoteAccess(bc);
		}
	}

	/**
	 * Tries to find CPConfigurable service with given application type and instance
	 * 
	 * @param appType the application type
	 * @param instanceId the application instance id
	 * @return the CPConfigurable object or null if not found
	 */
	static CPConfigurable getCPConfigurable(String appType, int instanceId) {
		// First try with application manager
		ApplicationManager appManager = getAppManagerService();
		// An application known to the manager takes precedence over a plain registered service of
		// the same type.
		if(appManager != null) {
			CPConfigurable app = appManager.getApplication(appType, instanceId);
			if(app != null) {
				return app;
			}
		}
		// Second try within registered services
		try {
			// Only appType goes into the filter and the first matching reference wins; instanceId
			// plays no part in this fallback. An appType containing filter syntax characters makes
			// the filter invalid, which ends in the catch below.
			String filter = "(&(appType="+appType+"))";
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(),filter);
			if(refs!=null && refs.length>0) {
				return (CPConfigurable)bc.getService(refs[0]);
			}
			return null;
		} catch(Exception e) {
			System.out.println("[ConfigurationHandler] WRONG FILTER");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lists infos matching an LDAP filter, where a null filter matches everything. Applications
	 * come first with their real ids, then every registered CPConfigurable service as an AppInfo
	 * with instance id -1. A malformed filter fails with code 102.
	 */
	static Vector getCPConfigurableInfos(String filter) throws RMException {
		Filter appFilter = null;
		if(filter != null) {
			try {
				appFilter = bc.createFilter(filter);
			} catch (InvalidSyntaxException e) {
				throw new RMException("Wrong ldap filter "+filter+"!",RMException.BAD_ARGUMENTS_ERROR_CODE); 
			}
		}
		Vector cpConfigurables = new Vector();
		// All apps from the application manager
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			AppInfo[] appInfos = appManager.getAllApplications();
			for(int i=0; i<appInfos.length; i++) {
				// The filter sees only appType and appId here, see matchedFilter.
				if(!matchedFilter(appInfos[i], appFilter)) {
					continue;
				}
				cpConfigurables.addElement(appInfos[i]);
			}
		}
		// All other non applications
		ServiceReference[] refs = null;
		try {
			// Unlike getServiceReferences, this returns references whether or not this bundle's
			// view of the interface class matches the registering bundle's.
			refs = bc.getAllServiceReferences(CPConfigurable.class.getName(),filter);
		} catch(InvalidSyntaxException e) {
			throw new RMException("Wrong ldap filter "+filter+"!",RMException.BAD_ARGUMENTS_ERROR_CODE); 
		}
		if(refs!=null && refs.length>0) {
			CPConfigurable service = null;
			for(int i=0; i<refs.length; i++) {
				service = (CPConfigurable)bc.getService(refs[i]);
				// A service unregistered after the references were taken yields null and is
				// skipped.
				if(service != null) {
					cpConfigurables.addElement(new AppInfo(service.getType(),-1));
				}
			}
		}
		return cpConfigurables;
	}

	/**
	 * Tries to find application manager service
	 * 
	 * @return the application manager or null if not found
	 */
	static ApplicationManager getAppManagerService() {
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if(ref!=null) {
			return (ApplicationManager)bc.getService(ref);
		}
		return null;
	}
	
	/**
	 * Tries to find the KShell service
	 * 
	 * @return the KShell service
	 */
	static KShell getKShellService() {
		// Resolves the ApplicationManager registration, not a KShell one; the returned object must
		// also implement KShell or the cast throws.
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if(ref!=null) {
			ApplicationManager appManager = (ApplicationManager)bc.getService(ref);
			return (KShell)appManager;
		}
		return null;
	}

	/**
	 * Tries to find the config manager service
	 * 
	 * @return the config manager or null if not found
	 */
	static CPConfigManager getCPConfigManager() {
		ServiceReference ref = bc.getServiceReference(CPConfigManager.class.getName());
		if(ref!=null) {
			return (CPConfigManager)bc.getService(ref);
		}
		return null;
	}

	/**
	 * Tries to find EventAdmin service
	 * 
	 * @return the EventAdmin service or null if not found
	 */
	static EventAdmin getEventAdmin() {
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if(ref!=null) {
			return (EventAdmin)bc.getService(ref);
		}
		return null;
	}
	
	/**
	 * Tries to find PeriodicalTimer service
	 * 
	 * @return the PeriodicalTimer service
	 */
	static PeriodicalTimer getPeriodicalTimer() {
		ServiceReference ref = bc.getServiceReference(PeriodicalTimer.class.getName());
		if(ref!=null) {
			return (PeriodicalTimer)bc.getService(ref);
		}
		return null;
	}
	
	/**
	 * Tries to find the SequenceManipulator service
	 * 
	 * @return the SequenceManipulator
	 */
	static SequenceManipulator getSequenceManipulator() {
		ServiceReference ref = bc.getServiceReference(SequenceManipulator.class.getName());
		if(ref!=null) {
			return (SequenceManipulator)bc.getService(ref);
		}
		return null;
	}
	
	/**
	 * Tries to find the firmware handler
	 * 
	 * @return the FirmwareHandler
	 */
	static FirmwareHandler getFirmwareHandler() {
		ServiceReference ref = bc.getServiceReference(FirmwareHandler.class.getName());
		if(ref!=null) {
			return (FirmwareHandler)bc.getService(ref);
		}
		return null;
	}
	
	// ----- H E L P E R ------------------------------------------------------
	
	/**
	 * Checks if appInfo matches app filter
	 */
	static boolean matchedFilter(AppInfo appInfo, Filter appFilter) {
		// A null filter accepts every application.
		if(appFilter == null) {
			return true;
		}
		Hashtable props = new Hashtable(2);
		props.put("appType",appInfo.getApplicationType());
		// appId is wrapped as an Integer so filters compare it numerically, e.g. "(appId>=2)"
		// matches an application with id 3.
		props.put("appId", new Integer(appInfo.getApplicationId()));
		return appFilter.match(props);
	}
}
