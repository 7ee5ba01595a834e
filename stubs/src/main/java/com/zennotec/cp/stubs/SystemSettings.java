/*
 * Stand-in for the panel's system settings (type CP-SYS-PREFS): root node sysprefs with user and
 * password from the framework properties cp.sysprefs.user and cp.sysprefs.password (default
 * admin and admin). Each change posts the event com/zennotec/sysprefs.
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class SystemSettings extends Application {

	public static final String TYPE = "CP-SYS-PREFS";

	private BundleContext bc = null;

	public SystemSettings(BundleContext bc) {
		super(TYPE, -1, new ConfigNode("sysprefs"));
		this.bc = bc;
		getConfig().setProperty("user", property(bc, "cp.sysprefs.user", "admin"));
		getConfig().setProperty("password", property(bc, "cp.sysprefs.password", "admin"));
	}

	protected void changed() {
		postEvent(bc, "com/zennotec/sysprefs", new Hashtable());
	}

	static String property(BundleContext bc, String key, String defaultValue) {
		String value = bc.getProperty(key);
		return (value == null) ? defaultValue : value;
	}

	static void postEvent(BundleContext bc, String topic, Hashtable properties) {
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		EventAdmin eventAdmin = (ref == null) ? null : (EventAdmin) bc.getService(ref);
		if (eventAdmin != null) {
			eventAdmin.postEvent(new Event(topic, properties));
			bc.ungetService(ref);
		}
	}
}
