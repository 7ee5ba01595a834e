/*
 * Stand-in for the ProSyst message layer API: a service, registered with the service property
 * message.type, that gets every request of that type.
 */
package com.prosyst.mprm.net.message;

public interface MessageHandler {

	public void openChannel(Connection connection, Channel channel);

	public void processMessage(Connection connection, Message message, Packet response);
}
