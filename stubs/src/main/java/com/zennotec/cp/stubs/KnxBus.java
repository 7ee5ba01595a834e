/*
 * Stand-in for the panel's KNX bus: takes each frame handed to it on
 * com/prosyst/mbs/services/knx/layerData/FrameEvent and, while the system property
 * com.zennotec.knxsent is true, reports it as sent on com/zennotec/knxsent with its group
 * address ("main/middle/sub") and value.
 */
package com.zennotec.cp.stubs;

import com.prosyst.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KnxBus implements EventHandler {

	public static final String FRAME_TOPIC = "com/prosyst/mbs/services/knx/layerData/FrameEvent";

	private BundleContext bc = null;

	public KnxBus(BundleContext bc) {
		this.bc = bc;
	}

	public void handleEvent(Event event) {
		L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
		if (frame == null || !Boolean.getBoolean("com.zennotec.knxsent")) {
			return;
		}
		int address = frame.getDestination();
		Hashtable properties = new Hashtable();
		properties.put("groupAddress", (address >> 11 & 0x1f) + "/" + (address >> 8 & 0x07) + "/" + (address & 0xff));
		properties.put("value", frame.getData());
		SystemSettings.postEvent(bc, "com/zennotec/knxsent", properties);
	}
}
