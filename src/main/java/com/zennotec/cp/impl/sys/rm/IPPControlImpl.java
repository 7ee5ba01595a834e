/*
 * Broadcasts one-way IPPCTRL messages to every connection that RemoteAccess reports as active,
 * without waiting for replies. Each payload starts with an action byte: 1 asks to show the
 * navigation editor, and 2 asks to show the screen editor, followed by the screen ID. Each
 * connection is tried in turn, and a failure is logged without stopping delivery to the rest.
 */
package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.sys.rm.IPPControl;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Sends IPPControl messages to all active connections
 */
public class IPPControlImpl implements IPPControl {

	public static final String MESSAGE_TOPIC = "IPPCTRL";
	
    private RemoteAccess remoteAccess = null;
    
    public IPPControlImpl(RemoteAccess remoteAccess) {
    	this.remoteAccess = remoteAccess;
    }
    
	/**
	 * @see IPPControl#showNavigationEditor()
	 */
	public void showNavigationEditor() {
		// A null vector means nothing is sent; null entries inside it are skipped.
		Vector activeConnections = remoteAccess.getActiveConnections();
		if(activeConnections!=null) {
			Connection connection = null;
			Message message = null;
			DataOutputStream out = null;
			for(int i=0; i<activeConnections.size(); i++) {
				connection = (Connection)activeConnections.elementAt(i);
				if(connection!=null) {
					try {
						// Create message and add arguments
						message = connection.createMessage(MESSAGE_TOPIC,false);
						out     = message.getOutput();
						// Action 1 carries no arguments, so the payload is this single byte.
						byte action = 1;
						out.writeByte(action);
						if(Logger.isDebugOn()) {
							Logger.debug("[IPPControlImpl] Send message ["+message.getType()+"] to connection "+connection.getURL());
						}
						// Send message(note no response is waiting)
						message.send();
					} catch(Exception e) {
						// Only this connection is skipped; the loop goes on with the next one.
						Logger.error("[IPPControlImpl] Fail to send message  to connection "+connection.getURL(),e);
					}
				}
			}
		}
	}

	/**
	 * @see IPPControl#showScreenEditor(String)
	 */
	public void showScreenEditor(String screenID) {
		Vector activeConnections = remoteAccess.getActiveConnections();
		if(activeConnections!=null) {
			Connection connection = null;
			Message message = null;
			DataOutputStream out = null;
			for(int i=0; i<activeConnections.size(); i++) {
				connection = (Connection)activeConnections.elementAt(i);
				if(connection!=null) {
					try {
						// Create message and add arguments
						message = connection.createMessage(MESSAGE_TOPIC,false);
						out     = message.getOutput();
						// The screen ID follows as a two-byte length plus modified UTF-8, so
						// "main" gives the payload 02 00 04 followed by four bytes. A null
						// screenID makes writeUTF throw, which the catch logs for each connection,
						// and nothing is sent.
						byte action = 2;
						out.writeByte(action);
						out.writeUTF(screenID);
						if(Logger.isDebugOn()) {
							Logger.debug("[IPPControlImpl] Send message ["+message.getType()+"] to connection "+connection.getURL());
						}
						// Send message(note no response is waiting)
						message.send();
					} catch(Exception e) {
						Logger.error("[IPPControlImpl] Fail to send message to connection "+connection.getURL(),e);
					}
				}
			}
		}
	}

}
