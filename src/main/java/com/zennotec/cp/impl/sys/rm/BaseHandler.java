/*
 * Gives remote-message handlers one shared flow: processMessage first asks RemoteAccess to accept
 * the connection, then hands the message to the subclass's handleMessage, and turns any failure
 * into an error reply written to the response packet. Subclasses only implement handleMessage and
 * may use the shared bc and remoteAccess fields. The finally block logs completion on every path,
 * including the early returns.
 */
package com.zennotec.cp.impl.sys.rm;

import com.prosyst.mprm.net.message.Channel;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.MessageHandler;
import com.prosyst.mprm.net.message.Packet;

import org.osgi.framework.BundleContext;

public abstract class BaseHandler implements MessageHandler { 
    
    protected BundleContext bc           = null;
    protected RemoteAccess  remoteAccess = null;

    public BaseHandler(BundleContext bc, RemoteAccess remoteAccess) {
    	this.bc           = bc;
    	this.remoteAccess = remoteAccess;
	}
    
	public void openChannel(Connection connection, Channel channel) {
	}

	/**
	 * A rejected connection and an RMException from the handler both send an error response built
	 * from that exception, so its error code reaches the peer; any other exception sends a generic
	 * error response with no code.
	 */
	public void processMessage(Connection connection, Message message, Packet response) {
		String messageType = message.getType();
		if(Logger.isDebugOn()) {
			Logger.debug("[BaseHandler] ["+connection.getURL()+"] Proccess NEW message with topic ["+messageType+"]...");
		}			 
		try {
			try {
				remoteAccess.checkConnection(connection);
			} catch(RMException rme) {
				Logger.error("[BaseHandler] ["+connection.getURL()+"] Failed to handle message with topic ["+messageType+"]! Reason: " + rme.getMessage() + ". Error code " + rme.getErrorCode(),rme);
				remoteAccess.sendErrorResponse(response,rme);
				return; 	
			}
			try {
				handleMessage(connection, message, response);
			} catch(RMException rme) {
				Logger.error("[BaseHandler] ["+connection.getURL()+"] Failed to handle message with topic ["+messageType+"]! Reason: " + rme.getMessage() + ". Error code " + rme.getErrorCode(),rme);
				remoteAccess.sendErrorResponse(response,rme);
				return; 	
			} catch(Exception e) {
				Logger.error("[BaseHandler] ["+connection.getURL()+"] Failed to handle message with topic ["+messageType+"]! " + " Reason: " + e.getMessage(),e);
				remoteAccess.sendErrorResponse(response);
				return;
			} 
		} finally {
			if(Logger.isDebugOn()) {
				Logger.debug("[BaseHandler] ["+connection.getURL()+"] FINISHED process message with topic ["+messageType+"]");
			}
		}
	}
    
    /**
     * Clear all used resources.
     */
    public void clear() {
    	// processMessage dereferences remoteAccess, so call this only once no more messages can
    	// arrive for this handler.
    	bc = null;
    	remoteAccess = null;
    }

    abstract public void handleMessage(Connection connection, Message message, Packet response) throws RMException;
    
    /**
     * Cancels message.
     * 
     * @param responseMessage The message to cancel
     * 
     */
    protected void cancelResponseMessage(Message responseMessage) {
        // A null message is ignored, and failures while cancelling are printed and swallowed so
        // cleanup never throws to the caller.
        try {
        	if(responseMessage!=null) {
        		responseMessage.cancel();
        	}
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }
}
