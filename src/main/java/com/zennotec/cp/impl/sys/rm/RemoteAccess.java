/*
 * Runs the remote access side of the message server. The constructor creates six message handlers
 * and a KNX sender, and publishes an IPPControl service, the login handler as CloseListener and an
 * EventHandler for the update and settings topics. It then calls configurationChanged, which reads
 * user and password from the CP-SYS-PREFS settings and registers the six handlers as
 * MessageHandler services keyed by message.type, but only while no registrations are held.
 * Connections that pass login are kept in activeConnections, which checkConnection consults.
 * deactivate unregisters the handlers and drops every connection, a later configurationChanged
 * registers them again, and close unregisters everything and clears the handlers.
 */
package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.rm.IPPControl;
import com.prosyst.mprm.net.message.CloseListener;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.MessageHandler;
import com.prosyst.mprm.net.message.Packet;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Joins the handlers of the remote messages: registers them while the system settings are read,
 * logs connections in with the user and password of the system settings, and keeps the logged-in
 * connections.
 */
public class RemoteAccess {

	/**
	 * Message type of every error answer; its payload is the int error code followed by the UTF
	 * message, as sendErrorResponse writes it.
	 */
	public static final String ERROR_TOPIC = "ERROR";
	/**
	 * Service property the message layer matches against a request's type to pick the handler
	 * registered in registerHandler.
	 */
	public static final String MESSAGE_TYPE_KEY = "message.type";

	/**
	 * Settings type read in configurationChanged with id -1; the tree below holds its user and
	 * password properties.
	 */
	private static final String   SYS_PREFS_TYPE = "CP-SYS-PREFS";
	private static final String[] SYS_PREFS_TREE = new String[]{"sysprefs"};
	/**
	 * Both topics go in one event.topics array, so the single CPSysPrefsEventHandler gets update
	 * and settings events.
	 */
	private static final String[] EVENT_HANDLER_TOPICS = new String[]{"com/zennotec/update", "com/zennotec/sysprefs"};

	private BundleContext        bc                   = null;
	private KNXMessageSender     knxMessageSender     = null;
	private LoginHandler         loginHandler         = null;
	private ConfigurationHandler configurationHandler = null;
	private ShellHandler         shellHandler         = null;
	private KNXHandler           knxHandler           = null;
	private LogHandler           logHandler           = null;
	private NSCHandler           nscHandler           = null;

	/**
	 * Kept so close can unregister the three services the constructor publishes.
	 */
	private ServiceRegistration ippControlReg    = null;
	private ServiceRegistration closeListenerReg = null;
	private ServiceRegistration eventHandlerReg  = null;
	/* The MessageHandler registrations; null while deactivated */
	private Vector handlerRegs = null;

	/**
	 * Logged-in connections, each held once; checkConnection refuses any connection not in here.
	 */
	private Vector activeConnections = new Vector();
	/**
	 * Null until the settings are read; while user or password is null, login refuses everyone.
	 */
	private String user              = null;
	private String password          = null;

	public RemoteAccess(BundleContext bc) {
		this.bc = bc;
		knxMessageSender     = new KNXMessageSender(bc);
		loginHandler         = new LoginHandler(bc, this);
		configurationHandler = new ConfigurationHandler(bc, this);
		shellHandler         = new ShellHandler(bc, this);
		knxHandler           = new KNXHandler(bc, this, knxMessageSender);
		logHandler           = new LogHandler(bc, this);
		nscHandler           = new NSCHandler(bc, this);
		ippControlReg    = bc.registerService(IPPControl.class.getName(), new IPPControlImpl(this), null);
		closeListenerReg = bc.registerService(CloseListener.class.getName(), loginHandler, null);
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, EVENT_HANDLER_TOPICS);
		eventHandlerReg  = bc.registerService(EventHandler.class.getName(), new CPSysPrefsEventHandler(this), props);
		// Must come after every handler field is set, since it registers those objects as
		// services.
		configurationChanged();
	}

	/**
	 * Reads the user and password of the system settings again and registers the handlers.
	 */
	public synchronized void configurationChanged() {
		// Cleared first so that, if the settings are missing or unreadable, login refuses every
		// user rather than accepting the previous credentials.
		user     = null;
		password = null;
		try {
			// A failure here is only logged; the handlers below are still registered, so requests
			// get answers even without credentials.
			CPConfigurable sysPrefs = Activator.getCPConfigurable(SYS_PREFS_TYPE, -1);
			if(sysPrefs != null) {
				user     = (String)sysPrefs.getProperty(SYS_PREFS_TREE, "user");
				password = (String)sysPrefs.getProperty(SYS_PREFS_TREE, "password");
			} else {
				Logger.error("[RemoteAccess] The system settings are not available!");
			}
		} catch(Exception e) {
			Logger.error("[RemoteAccess] Failed to read the system settings!", e);
		}
		// Keeps a settings change from registering a second set of handlers; after deactivate the
		// field is null and the next call registers them again.
		if(handlerRegs == null) {
			handlerRegs = new Vector(6);
			registerHandler(LoginHandler.MESSAGE_TOPIC, loginHandler);
			registerHandler(ConfigurationHandler.MESSAGE_TOPIC, configurationHandler);
			registerHandler(ShellHandler.MESSAGE_TOPIC, shellHandler);
			registerHandler(KNXHandler.MESSAGE_TOPIC, knxHandler);
			registerHandler(LogHandler.MESSAGE_TOPIC, logHandler);
			registerHandler(NSCHandler.MESSAGE_TOPIC, nscHandler);
		}
	}

	/**
	 * Unregisters the handlers and drops every active connection.
	 */
	public synchronized void deactivate() {
		// A second deactivate finds null and skips the unregistering.
		if(handlerRegs != null) {
			for(int i=0; i<handlerRegs.size(); i++) {
				((ServiceRegistration)handlerRegs.elementAt(i)).unregister();
			}
			handlerRegs = null;
		}
		// Each pass removes the last element under the same reentrant lock, so the loop ends once
		// the Vector is empty; going through removeActiveConnection also drops each connection's
		// KNX receiver.
		while(!activeConnections.isEmpty()) {
			removeActiveConnection((Connection)activeConnections.lastElement());
		}
	}

	public synchronized void close() {
		// Deactivated first so no handler takes a request while the services and handler state are
		// torn down.
		deactivate();
		ippControlReg.unregister();
		closeListenerReg.unregister();
		eventHandlerReg.unregister();
		knxMessageSender.close();
		configurationHandler.clear();
		shellHandler.clear();
		knxHandler.clear();
		logHandler.clear();
		nscHandler.clear();
		loginHandler = null;
		configurationHandler = null;
		shellHandler = null;
		knxHandler = null;
		logHandler = null;
		nscHandler = null;
	}

	/**
	 * @return true only when the system settings were read and both user and password are equal
	 */
	public synchronized boolean login(Connection connection, String user, String password) {
		// Compares against the settings read last; the connection argument plays no part. With
		// stored admin/admin, admin/wrong gives false; once the stored password is secret,
		// admin/secret gives true. Recording the connection is left to the caller through
		// addActiveConnection.
		return this.user != null && this.password != null && this.user.equals(user) && this.password.equals(password);
	}

	/**
	 * @throws RMException with code 101 unless the connection is logged in
	 */
	public void checkConnection(Connection connection) throws RMException {
		// Looked up by equals; a connection dropped by deactivate or removeActiveConnection fails
		// here until it logs in again.
		if(!activeConnections.contains(connection)) {
			throw new RMException("Connection " + connection.getURL() + " is not logged in!", RMException.NOT_AUTHORIZED_ERROR_CODE);
		}
	}

	public synchronized void addActiveConnection(Connection connection) {
		if(!activeConnections.contains(connection)) {
			activeConnections.addElement(connection);
		}
	}

	/**
	 * Drops the connection and its KNX receiver.
	 */
	public synchronized void removeActiveConnection(Connection connection) {
		activeConnections.removeElement(connection);
		// Removing its KNX receiver too stops telegrams from reaching a dropped connection.
		knxMessageSender.removeReciever(connection);
	}

	public Vector getActiveConnections() {
		// A copy, so callers can walk it while logins and closes change the original.
		return (Vector)activeConnections.clone();
	}

	/**
	 * Begins an ERROR message holding the error code and the message of the exception.
	 */
	public void sendErrorResponse(Packet response, RMException rme) {
		// Declared outside the try so the catch can cancel a begun but half-written message,
		// keeping it out of the answer.
		Message message = null;
		try {
			message = response.beginMessage(ERROR_TOPIC);
			DataOutputStream out = message.getOutput();
			// Code first, then text: for code 101 the payload starts 00 00 00 65, which the client
			// reads back with readInt.
			out.writeInt(rme.getErrorCode());
			out.writeUTF(rme.getMessage());
		} catch(Exception e) {
			Logger.error("[RemoteAccess] Failed to write the error response!", e);
			if(message != null) {
				message.cancel();
			}
		}
	}

	public void sendErrorResponse(Packet response) {
		sendErrorResponse(response, new RMException("General error!", RMException.GENERAL_ERROR_CODE));
	}

	private void registerHandler(String messageType, MessageHandler handler) {
		Hashtable props = new Hashtable(1);
		props.put(MESSAGE_TYPE_KEY, messageType);
		// Needs handlerRegs to be non-null, which configurationChanged ensures before calling; the
		// registration is kept so deactivate can unregister it.
		handlerRegs.addElement(bc.registerService(MessageHandler.class.getName(), handler, props));
	}
}
