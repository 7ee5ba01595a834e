/*
 * Handles login and logout messages from remote connections, and as a close listener drops
 * connections that close. processMessage reads an action byte and dispatches on it. login requires
 * the system bundle to be ACTIVE, reads three UTF strings and authenticates through
 * RemoteAccess.login. It then answers with a LOGIN_RESULT message holding one result byte, and on
 * success also marks the connection active and attaches a CPConnectionContext. Logout and
 * connectionClosed both remove the connection from the active set, and failures at any step become
 * an error response through RemoteAccess.
 */
package com.zennotec.cp.impl.sys.rm;

import com.prosyst.mprm.net.message.Channel;
import com.prosyst.mprm.net.message.CloseListener;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.MessageHandler;
import com.prosyst.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * This class is message handler for login messages.
 * 
 *
 */
public class LoginHandler implements MessageHandler, CloseListener {

	/* MESSAGE TYPES */
	public static final String MESSAGE_TOPIC = "LOGINX";
	/**
	 * Reply type used by login only; logout sends no message of its own.
	 */
	public static final String MESSAGE_RESP_TOPIC = "LOGIN_RESULT";
	
	/* RESULTS */
	public static final byte LOGIN_OK = 0;
	/**
	 * Result byte inside the reply. Refusals other than bad credentials arrive as error responses
	 * instead.
	 */
	public static final byte LOGIN_FAILED = -1;  
	
	/* ACTIONS */
	public static final byte LOGIN_ACTION = 1;
	/**
	 * Values of the leading action byte; any other value is answered with the not-supported error
	 * code.
	 */
	public static final byte LOGOUT_ACTION = 2;				
	
	private BundleContext bc = null;
	private RemoteAccess remoteAccess = null;	
	
	public LoginHandler(BundleContext bc, RemoteAccess remoteAccess) {
		this.bc = bc;
		this.remoteAccess = remoteAccess;
	}
	
	/**
	 * This method does nothing. It is needed because the class implements {@link MessageHandler}
	 */
	public void openChannel(Connection connection, Channel channel) {
		// Nothing is done per channel; all work happens in processMessage.
		return;
	}

	public void processMessage(Connection connection, Message message, Packet response) {		
		//prepare data stream
		DataInputStream in = message.getInput();
		// Without an input stream the action cannot be read, so the client gets a generic error
		// response.
		if (in == null) {
			Logger.error("[LoginHandler] Failed to get DataInputStream from message!");
			remoteAccess.sendErrorResponse(response);
			return;
		} 
		
		//get action byte
		byte action = 0;
		try {			
			// The first payload byte selects the action; login reads the rest of the stream after
			// it.
			action = in.readByte();
		} catch (Exception e) {
			Logger.error("[LoginHandler] Failed to read action byte!", e);
			remoteAccess.sendErrorResponse(response);
			return;
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("[LoginHandler] handleMessage(" + action + ")...");
		}
				
		try {
			//do the action
			switch(action) {
			case LoginHandler.LOGIN_ACTION:
				login(connection, in, response);
				break;

			case LoginHandler.LOGOUT_ACTION:
				logout(connection, in);
				break;

			default:
				// Thrown so that the RMException catch below reports this code to the client.
				throw new RMException("[ConfigurationHandler] Not supported action: " + action, 
						RMException.NOT_SUPPORTED_ERROR_CODE);				
			}			
		} catch (RMException rme) {
			
			Logger.error("[LoginHandler] Failed to handle login message! Reason: " +  
					rme.getMessage() + ". Error code " + rme.getErrorCode(), rme);
			// This overload carries the RMException's error code into the response, while other
			// exceptions get the generic error.
			remoteAccess.sendErrorResponse(response, rme);
			
		} catch (Exception e) {			
			Logger.error("[LoginHandler] Failed to handle login message! Reason: " + 
					e.getMessage(), e);
			remoteAccess.sendErrorResponse(response);
		} 
	}

	private void login(Connection connection, DataInputStream in, Packet response) throws RMException {
		//Check whether now framework is started. 
		//External login is not allowed in this case
		if (!isFWStarted()) {
			// Until the system bundle is ACTIVE, every login is refused with the
			// connection-refused code, whatever the credentials.
			throw new RMException("[LoginHandler] Framework is not started yet.", RMException.CONNECTION_REFUSED_ERROR_CODE);
		}
		
		//retrieve user name and pass
		String userName = null;
		String userPass = null;
		String version = null;
		boolean ok = false;
		try {			
			// Read order after the action byte is user name, password, then a version string; a
			// payload that ends early fails here with the bad-arguments code.
			userName = in.readUTF();
			userPass = in.readUTF();
			version = in.readUTF(); 
		} catch (Exception e) {
			throw new RMException("[LoginHandler] Failed to read username and password!", 
					RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		
		//authenticate
		ok = remoteAccess.login(connection, userName, userPass);

		//Send data
		Message responseMessage = null;
		try {
			//create message
			responseMessage = response.beginMessage(LoginHandler.MESSAGE_RESP_TOPIC); 
				
			//prepare data stream
			DataOutputStream out = responseMessage.getOutput();
						
			if (ok) {
				Logger.info("[RemoteAccess] Client connected: " + connection.getURL());
				// Only a successful login marks the connection active and attaches a fresh
				// CPConnectionContext to it.
				remoteAccess.addActiveConnection(connection);
				//set the connection context for future synchronizing access
				connection.setConnectionContext(new CPConnectionContext());
				
				out.writeByte(LoginHandler.LOGIN_OK);
			} 
			else  {
				if (Logger.isDebugOn()) {
					Logger.debug("[LoginHandler] Connection NOT authorized for " + 
							connection.getURL());
				}
				out.writeByte(LoginHandler.LOGIN_FAILED);
			}
			
		} catch (Exception e) {			
			try{
				// responseMessage is still null when beginMessage itself failed; otherwise the
				// partly written reply is cancelled before the error is raised.
				if (responseMessage != null) {
					responseMessage.cancel();
				}
			} catch (Exception exp){
				exp.printStackTrace();
			}

			throw new RMException("Failed to write response!", RMException.GENERAL_ERROR_CODE);
		}
	}
	
	
	/**
	 * Logout from com.zennotec.cp
	 * 
	 * @param connection
	 * @param in
	 * @throws RMException
	 */
	private void logout(Connection connection, DataInputStream in) 
		throws RMException {

		Logger.info("[RemoteAccess] Client disconnected: " + connection.getURL());
		
		// No reply is written for logout; the connection is only dropped from the active set.
		remoteAccess.removeActiveConnection(connection);
		
	}


	/*
	 * (non-Javadoc)
	 * @see com.prosyst.mprm.net.message.CloseListener#connectionClosed(com.prosyst.mprm.net.message.Connection, int)
	 */
	public void connectionClosed(Connection connection, int reason) {
		if (Logger.isDebugOn()) {
			Logger.debug("connectionClosed event for " + connection.getURL());
		} 
		// A connection that closes without logging out is removed the same way as an explicit
		// logout.
		remoteAccess.removeActiveConnection(connection);
	}
	

	private boolean isFWStarted () {
		
		// The system bundle reaches ACTIVE only once the framework has finished starting, which is
		// what this check relies on.
		Bundle systemBundle = bc.getBundle(Constants.SYSTEM_BUNDLE_ID);
				
		return (systemBundle.getState() == Bundle.ACTIVE);
	}
}
