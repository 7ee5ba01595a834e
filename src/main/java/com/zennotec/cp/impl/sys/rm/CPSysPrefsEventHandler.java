package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.sys.config.CPConfigManager;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CPSysPrefsEventHandler implements EventHandler {

	private RemoteAccess remoteAccess = null;
	
	public CPSysPrefsEventHandler(RemoteAccess remoteAccess) {
		this.remoteAccess = remoteAccess;
	}
	
	public void handleEvent(Event event) {
		if(Logger.isDebugOn()) {
			StringBuffer sb = new StringBuffer();
			sb.append("[CPSysPrefsEventHandler] Received event:").append("\r\n");
			String[] names = event.getPropertyNames();
			for(int i=0; i<names.length; i++) {
				sb.append(" ").append(names[i]).append("=").append(event.getProperty(names[i])).append("\r\n");
			}
			Logger.debug(sb.toString());
		}
		String topic = event.getTopic();
		// On this topic only an event with id UPDATE_FINISHED counts as a configuration change, and
		// the id property must be an Integer. Every other topic always triggers configurationChanged.
		if(topic.equals("com/zennotec/update")) {
			int id = ((Integer)event.getProperty("id")).intValue();
			if(id==CPConfigManager.UPDATE_FINISHED) {
				remoteAccess.configurationChanged();
			}
		} else {
			remoteAccess.configurationChanged();
		}
	}

}
