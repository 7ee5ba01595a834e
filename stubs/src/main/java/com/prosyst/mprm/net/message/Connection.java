/*
 * Stand-in for the ProSyst message layer API: one client connection of the message server.
 */
package com.prosyst.mprm.net.message;

public interface Connection {

	public String getURL();

	/**
	 * Creates a message that goes out to the client at once on send(), outside of any answer.
	 */
	public Message createMessage(String type, boolean waitResponse);

	public void setConnectionContext(Object context);
}
