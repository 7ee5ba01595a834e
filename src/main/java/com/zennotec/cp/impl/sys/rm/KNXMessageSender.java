/*
 * Forwards events on the knxsent topic to remote connections whose OSGi filter matches the event's
 * group address. addReciever stores a connection with its filter, and the first one registers this
 * object as an EventHandler. removeReciever unregisters it when the last connection leaves, and
 * close unregisters it and drops the table. handleEvent pulls the group address and value from the
 * event, and sendKNXMessage walks the table under the instance lock, writing a KNX_MSG message to
 * each connection whose filter matches. A system property mirrors whether the handler is currently
 * registered.
 */
package com.zennotec.cp.impl.sys.rm;

import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class sends KNX messages to registered connections.
 * It is also {@link EventHandler}. It registers it self as {@link EventHandler} only when  
 * it has at least one registered connection. When the last connection closes it will be unregistered 
 * as {@link EventHandler} service.
 * 
 *
 */
public class KNXMessageSender implements EventHandler {

	/**
	 * Message type given to every notification pushed to a connection; a client must recognise
	 * this type to decode the payload.
	 */
	public static final String MESSAGE_TOPIC = "KNX_MSG";
	
	private BundleContext bc = null;
	private ServiceRegistration eventHandlerReg = null;
	/**
	 * Maps each Connection to the Filter it registered with. It is null before the first
	 * addReciever and after close, and is recreated when it is found empty.
	 */
	private Hashtable recievers = null;
	
	private static final String GROUP_ADDRESS_KEY = "groupAddress";
	private static final String GROUP_ADDRESS_EVENT_KEY = "groupAddress";
	private static final String VALUE_EVENT_KEY = "value";
	/**
	 * The handler is registered for this topic alone, so only events posted on it reach
	 * handleEvent.
	 */
	private static final String[] EVENT_HANDLER_TOPIC = new String[]{"com/zennotec/knxsent"};
	
	public KNXMessageSender(BundleContext bc) {
		this.bc = bc;		
	}

	/**
	 * Sends the message to the reciever 
	 */
	public void handleEvent(Event event) {
		// Any failure, such as a missing property, a wrong type or a filter error, is logged here
		// rather than thrown back to the event dispatcher.
		try {			
			String groupAddress = (String) event.getProperty(GROUP_ADDRESS_EVENT_KEY);
			// The value property must be a byte array; any other type fails this cast and ends in
			// the catch below.
			byte[] value = (byte[]) event.getProperty(VALUE_EVENT_KEY);
			sendKNXMessage(groupAddress, value);			
		} catch (Exception e) {
			Logger.error("Failed to handle KNX message", e);
		}
		
	}

	/**
	 * After close, a later addReciever starts over with a new table and a new service
	 * registration.
	 */
	public synchronized void close() {
		stopSending();
		recievers = null;		
	}

	synchronized void addReciever(Connection connection, Filter filter) {
		
		if (Logger.isDebugOn()) {
			Logger.debug("Add KNXMessage reciever " + connection.getURL() + 
					". Filter: " + filter);
		}
		
		// Only the step from zero receivers to one registers the handler, so further adds never
		// register twice; adding a known connection just replaces its filter.
		if ((recievers == null) || (recievers.size() == 0)) {
			
			//create hashtable
			recievers = new Hashtable(2);
			recievers.put(connection, filter);
			
			//register it only when the first client connects
			startSending();
			
		} else {
			
			recievers.put(connection, filter);
			
		}
				
	}

	synchronized void removeReciever(Connection connection) {
		
		// Unknown connections are ignored, so stopSending runs only when a real removal empties
		// the table.
		if ((recievers != null) && recievers.containsKey(connection)) {
			
			if (Logger.isDebugOn()) {
				Logger.debug("Remove KNXMessage reciever " + connection.getURL());
			}
			
			//remove it
			recievers.remove(connection);
			
			//if there are no more clients
			if (recievers.size() == 0) {
				stopSending();
			}
		}
	}

	/**
	 * When nothing is registered this only resets the system property, because the registration
	 * field is cleared after each unregister.
	 */
	private void stopSending() {
		
		//unregister service
		if (eventHandlerReg != null) {			
			if (Logger.isDebugOn()) {
				Logger.debug("Stop KNXMessageSender. Unregister EventHandler");
			}
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}
		
		System.setProperty("com.zennotec.knxsent", "false");
	}
	
	private void startSending() {
		
		//register class
		if (Logger.isDebugOn()) {
			Logger.debug("Start KNXMessageSender. Register EventHandler");
		}
		
		Hashtable props = new Hashtable(2);		
		props.put(EventConstants.EVENT_TOPIC, EVENT_HANDLER_TOPIC);		
		eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
				
		System.setProperty("com.zennotec.knxsent", "true");		
	}

	/**
	 * Uses the same lock as add and remove, so the table cannot change during the enumeration;
	 * matching connections are sent to one after another.
	 */
	private synchronized void sendKNXMessage(String groupAddress, byte[] value) {
		if (Logger.isDebugOn()) {
			Logger.debug("New KNXMessage(groupAddress=" + groupAddress + "). Match recievers...");
		}
		
		if (recievers != null) {
			Connection connection = null;		
			Enumeration e = recievers.keys();
			while(e.hasMoreElements()) {
				connection = (Connection) e.nextElement();
				Filter filter = (Filter) recievers.get(connection);
				if (matchKNXMessageFilter(filter, groupAddress, value)) {
					notifyConnection(connection, groupAddress, value);
				}				
			}
		}
	}

	private boolean matchKNXMessageFilter(Filter filter, String groupAddress, byte[] value) {
		// Only the group address goes into the match table, so a filter such as
		// (groupAddress=1/2/3) selects on address alone and the value takes no part.
		Hashtable props = new Hashtable(1);
		props.put(GROUP_ADDRESS_KEY, groupAddress);
		return filter.match(props);
	}

	private void notifyConnection(Connection connection, String groupAddress, byte[] value) {
		Message message = null;
		
		// Building and sending sit in separate try blocks: a build failure skips the send, and a
		// send failure is only logged, so the loop in sendKNXMessage goes on to the next
		// connection.
		try {			
						
			//create message 
			message = connection.createMessage(MESSAGE_TOPIC, false);
			
			//initialize stream
			DataOutputStream out = message.getOutput();
			// The payload is the group address in modified UTF-8, one length byte, then the raw
			// bytes; a 2-byte value writes 2 and then those two bytes.
			out.writeUTF(groupAddress);
			out.writeByte(value.length);
			out.write(value);
					
		} catch (Exception e) {
			Logger.error("Failed to create KNXMEssage!", e);
			return;
		}
		
		try {
			if (Logger.isDebugOn()) {
				Logger.debug("[KNXMessageSender] Send message [" + message.getType() + 
					"] to connection " + connection.getURL());
			}
			message.send();
		} catch (Exception e) {
			Logger.error("[KNXMessageSender] Failed to send message [" + message.getType() + 
					"] to connection " + connection.getURL(), e);
			
		}
	}

}
