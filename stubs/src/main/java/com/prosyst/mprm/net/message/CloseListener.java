/*
 * Stand-in for the ProSyst message layer API: told by the message server when a client's
 * connection closes. Registered as a service.
 */
package com.prosyst.mprm.net.message;

public interface CloseListener {

	public void connectionClosed(Connection connection, int reason);
}
