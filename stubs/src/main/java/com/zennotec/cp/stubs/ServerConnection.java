/*
 * Stand-in for a ProSyst message layer connection: reads one request frame at a time and writes
 * its answer, every message begun and not cancelled, then an empty frame. A frame is
 * writeUTF(type), writeInt(length) and the payload.
 */
package com.zennotec.cp.stubs;

import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class ServerConnection implements Connection, Runnable {

	private MessageServer    server  = null;
	private Socket           socket  = null;
	private DataOutputStream out     = null;
	private String           url     = null;
	private Object           context = null;

	ServerConnection(MessageServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		url = "tcp://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				String type = in.readUTF();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				Vector answer = server.dispatch(this, type, payload);
				synchronized (this) {
					for (int i = 0; i < answer.size(); i++) {
						FrameMessage message = (FrameMessage) answer.elementAt(i);
						if (!message.isCancelled()) {
							writeFrame(message.getType(), message.getBytes());
						}
					}
					writeFrame("", new byte[0]);
				}
			}
		} catch (Exception e) {
			// the client closed the connection, or sent no frame
		} finally {
			close();
			server.closed(this);
		}
	}

	public String getURL() {
		return url;
	}

	public Message createMessage(String type, boolean waitResponse) {
		return new FrameMessage(this, type, null);
	}

	public void setConnectionContext(Object context) {
		this.context = context;
	}

	synchronized void writeFrame(String type, byte[] data) throws IOException {
		out.writeUTF(type);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
