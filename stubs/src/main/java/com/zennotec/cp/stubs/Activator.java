/*
 * Activator of the stand-ins' bundle: registers the stand-ins of the panel's services and starts
 * the message server on 127.0.0.1 at the framework property rm.port (default 7070).
 */
package com.zennotec.cp.stubs;

import com.prosyst.util.pcommands.PluggableCommands;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator {

	private MessageServer server = null;

	public void start(BundleContext bc) throws Exception {
		String storagePath = bc.getProperty("cp.storage");
		File storage = (storagePath == null) ? Files.createTempDirectory("cp-storage").toFile() : new File(storagePath);
		storage.mkdirs();
		Panel panel = new Panel();
		bc.registerService(new String[] {ApplicationManager.class.getName(), KShell.class.getName()}, panel, null);
		Hashtable props = new Hashtable();
		props.put("appType", SystemSettings.TYPE);
		bc.registerService(CPConfigurable.class.getName(), new SystemSettings(bc), props);
		bc.registerService(CPConfigManager.class.getName(), new ConfigManager(bc, panel, storage), null);
		bc.registerService(FirmwareHandler.class.getName(), new Firmware(storage), null);
		bc.registerService(PeriodicalTimer.class.getName(), new TimeFactor("PeriodicalTimer"), null);
		bc.registerService(SequenceManipulator.class.getName(), new TimeFactor("SequenceManipulator"), null);
		props = new Hashtable();
		props.put("group", "mgui");
		bc.registerService(PluggableCommands.class.getName(), new MemoryCommands(), props);
		props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, KnxBus.FRAME_TOPIC);
		bc.registerService(EventHandler.class.getName(), new KnxBus(bc), props);
		server = new MessageServer(bc, Integer.parseInt(SystemSettings.property(bc, "rm.port", "7070")));
	}

	public void stop(BundleContext bc) throws Exception {
		server.close();
		server = null;
	}
}
