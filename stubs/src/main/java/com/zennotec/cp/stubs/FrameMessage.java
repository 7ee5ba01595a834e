/*
 * Stand-in for a ProSyst message: a request's payload to read, or a payload to write that goes
 * out with an answer or, on send(), at once.
 */
package com.zennotec.cp.stubs;

import com.prosyst.mprm.net.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FrameMessage implements Message {

	private ServerConnection      connection = null;
	private String                type       = null;
	private DataInputStream       input      = null;
	private ByteArrayOutputStream bytes      = new ByteArrayOutputStream();
	private DataOutputStream      output     = new DataOutputStream(bytes);
	private boolean               cancelled  = false;

	FrameMessage(ServerConnection connection, String type, byte[] payload) {
		this.connection = connection;
		this.type       = type;
		if (payload != null) {
			input = new DataInputStream(new ByteArrayInputStream(payload));
		}
	}

	public String getType() {
		return type;
	}

	public DataInputStream getInput() {
		return input;
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public void send() throws IOException {
		connection.writeFrame(type, getBytes());
	}

	public void cancel() {
		cancelled = true;
	}

	boolean isCancelled() {
		return cancelled;
	}

	byte[] getBytes() {
		return bytes.toByteArray();
	}
}
