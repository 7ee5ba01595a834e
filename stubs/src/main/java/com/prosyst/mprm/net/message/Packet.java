/*
 * Stand-in for the ProSyst message layer API: the answer to one request; every message begun on
 * it and not cancelled goes back to the client, in order.
 */
package com.prosyst.mprm.net.message;

public interface Packet {

	public Message beginMessage(String type);
}
