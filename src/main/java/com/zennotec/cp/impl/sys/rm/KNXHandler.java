/*
 * Handles KNX messages from remote connections, where the first byte picks the action: 0 stops, 1
 * starts and 2 sends. Start reads an LDAP filter and registers the connection with the shared
 * KNXMessageSender under that filter, and stop unregisters it. Send reads a group address and data
 * bytes, builds a group value write frame and posts it through EventAdmin. Every failure leaves as
 * an RMException, which BaseHandler turns into an error response; on success nothing is written to
 * the response here.
 */
package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.prosyst.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.prosyst.mbs.services.knx.layerApp.MulticastService;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The KNXHandler is responsible for handling KNX messages from remote
 * connections.
 */
public class KNXHandler extends BaseHandler {

    public static final String MESSAGE_TOPIC       = "KNX";
    public static final String MESSAGE_RESP_TOPIC  = "KNX_MSG";
    
    public static final int STOP_TRANSMITING_ACTION = 0;
    public static final int START_TRANSMITING_ACTION = 1;
    public static final int SEND_KNX_MESSAGE_ACTION = 2;
    
    private KNXMessageSender knxMessageSender = null;
     
    public KNXHandler(BundleContext bc, RemoteAccess remoteAccess, KNXMessageSender knxMessageSender) {
    	super(bc, remoteAccess);
    	this.knxMessageSender = knxMessageSender;
    }
    
    public void handleMessage(Connection connection, Message message, Packet response) throws RMException {
    	DataInputStream in = message.getInput();
    	if(in == null) {
    		throw new RMException("[KNXHandler] Failed to get DataInputStream from message!",RMException.GENERAL_ERROR_CODE);
    	}
    	// First read the action that should be executed
    	byte action = 0;
    	try {
    		action = in.readByte();
    	} catch(Exception e) {
    		// An empty payload gives BAD_ARGUMENTS, not NOT_SUPPORTED.
    		throw new RMException("[KNXHandler] Failed to read action byte!",RMException.BAD_ARGUMENTS_ERROR_CODE);
    	}
    	if(Logger.isDebugOn()) {
    		Logger.debug("[KNXHandler] handleMessage action("+action+")...");
    	}
    	// Then execute the action
    	try {
	    	// Any value other than 0, 1 or 2 reaches the default case and gets NOT_SUPPORTED.
	    	switch(action) {
	    		case START_TRANSMITING_ACTION:
	    			startTransmiting(connection, in, response);
	    		break;
	    		case STOP_TRANSMITING_ACTION:
	    			stopTransmiting(connection, in);
	    		break;
	    		case SEND_KNX_MESSAGE_ACTION:
	    			sendKNXMessage(in);
	    		break;
    			default:
    				throw new RMException("[KNXHandler] Not supported action: "+action,RMException.NOT_SUPPORTED_ERROR_CODE);
	    	}
    	} catch(RMException rme) {
    		// The default case's exception is also caught here, so its text is prefixed twice
    		// while keeping its code. For example, a missing EventAdmin on action 2 arrives as
    		// "...for action 2. Reason: EventAdmin service is not available" with ACTION_FAILED.
    		throw new RMException("[KNXHandler] Failed to process message for action "+action+". Reason: "+rme.getMessage(),rme.getErrorCode());
    	} catch(Exception e) {
    		// Unexpected runtime exceptions keep only their message and become GENERAL_ERROR.
    		throw new RMException("[KNXHandler] Failed to process message for action "+action+". Reason: "+e.getMessage(),RMException.GENERAL_ERROR_CODE);
    	}
    }
    
    private void startTransmiting(Connection connection,DataInputStream in, Packet response) throws RMException {
    	// First read the arguments
    	String ldapFilter = null;
    	try {
    		ldapFilter = in.readUTF();
    	} catch(Exception e) {
    		throw new RMException("Failed to read arguments",RMException.BAD_ARGUMENTS_ERROR_CODE);
    	}
    	if(Logger.isDebugOn()) {
    		Logger.debug("[KNXHandler] startTransmiting("+ldapFilter+")");
    	}
    	// Then register the connection as receiver for the filter
    	Filter filter = null;
    	try {
    		// readUTF never returns null, so only a syntax error can fail here, giving
    		// BAD_ARGUMENTS. The receiver is registered only after the filter has parsed.
    		filter = super.bc.createFilter(ldapFilter);
    	} catch(InvalidSyntaxException e) {
    		throw new RMException("Invalid LDAPFilter: "+ldapFilter,RMException.BAD_ARGUMENTS_ERROR_CODE);
    	}
    	knxMessageSender.addReciever(connection,filter);
    }
    
    private void stopTransmiting(Connection connection,DataInputStream in) throws RMException {
    	if(Logger.isDebugOn()) {
    		Logger.debug("[KNXHandler] stopTransmiting()");
    	}
    	// Stop reads no arguments from the stream.
    	knxMessageSender.removeReciever(connection);
    }

    private void sendKNXMessage(DataInputStream in) throws RMException {
    	// First read the arguments
    	String groupAddress = null;
    	byte[] data = null;
    	try {
    		groupAddress = in.readUTF();
    		// The length is a signed byte, so at most 127 data bytes fit. A negative length such
    		// as 0x80 makes the array allocation throw, and too few remaining bytes make readFully
    		// throw; both become BAD_ARGUMENTS.
    		byte size = in.readByte();
    		data = new byte[size];
    		in.readFully(data,0,size);
    	} catch(Exception e) {
    		throw new RMException("Failed to read arguments",RMException.BAD_ARGUMENTS_ERROR_CODE);
    	}
    	if(Logger.isDebugOn()) {
    		Logger.debug("[KNXHandler] sendKNXMessage("+groupAddress+","+data+")");
    	}
    	// Then execute the action
    	try {
    		// The lookup runs on every send. The RMException thrown when EventAdmin is missing
    		// passes through the first catch below unchanged.
    		EventAdmin eventAdmin = Activator.getEventAdmin();
    		if(eventAdmin == null) {
    			throw new RMException("EventAdmin service is not available",RMException.ACTION_FAILED_ERROR_CODE);
    		}
    		int intAddress = KnxUtil.toAddress(groupAddress);
    		L_Data_cEMI frame = MulticastService.A_GroupValue_Write(intAddress, 2, data, true);
			Hashtable properties = new Hashtable(5);
			properties.put("frame", frame);
			Event event = new Event("com/prosyst/mbs/services/knx/layerData/FrameEvent", properties);
			// postEvent queues the event for asynchronous delivery, so a normal return means only
			// that the frame was posted, not that it was transmitted.
			eventAdmin.postEvent(event);
    	} catch(RMException rme) {
    		throw rme;
    	} catch(Exception e) {
    		// Other errors, including from the address conversion or frame construction, become
    		// ACTION_FAILED with the original message.
    		throw new RMException(e.getMessage(),RMException.ACTION_FAILED_ERROR_CODE);
    	}
  	}
}
