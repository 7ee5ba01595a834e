/*
 * Stand-in for the ProSyst message layer API: a message of a type with its payload.
 */
package com.prosyst.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {

	public String getType();

	/**
	 * The payload of a received message.
	 */
	public DataInputStream getInput();

	/**
	 * The payload of a message to send.
	 */
	public DataOutputStream getOutput();

	public void send() throws IOException;

	public void cancel();
}
