/*
 * Stand-in for the ProSyst message server: TCP on 127.0.0.1, one thread per client connection.
 * A request of type T goes to the MessageHandler service registered with message.type = T;
 * with no such service the answer is empty. When a client's socket closes every CloseListener
 * service is told.
 */
package com.zennotec.cp.stubs;

import com.prosyst.mprm.net.message.CloseListener;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.MessageHandler;
import com.prosyst.mprm.net.message.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class MessageServer implements Runnable {

	private BundleContext bc           = null;
	private ServerSocket  serverSocket = null;
	private Vector        connections  = new Vector();

	public MessageServer(BundleContext bc, int port) throws IOException {
		this.bc      = bc;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "RM message server on port " + port).start();
	}

	public void run() {
		try {
			while (true) {
				ServerConnection connection = new ServerConnection(this, serverSocket.accept());
				connections.addElement(connection);
				new Thread(connection, "RM connection " + connection.getURL()).start();
			}
		} catch (IOException e) {
			// the server socket is closed
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		while (!connections.isEmpty()) {
			((ServerConnection) connections.remove(0)).close();
		}
	}

	/**
	 * Hands a request to its handler.
	 *
	 * @return the messages that the handler began on the answer
	 */
	Vector dispatch(final ServerConnection connection, String type, byte[] payload) {
		final Vector answer = new Vector();
		ServiceReference[] refs = null;
		try {
			String escaped = type.replaceAll("([\\\\*()])", "\\\\$1");
			refs = bc.getServiceReferences(MessageHandler.class.getName(), "(message.type=" + escaped + ")");
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		MessageHandler handler = (refs == null) ? null : (MessageHandler) bc.getService(refs[0]);
		if (handler == null) {
			return answer;
		}
		try {
			handler.processMessage(connection, new FrameMessage(connection, type, payload), new Packet() {
				public Message beginMessage(String type) {
					Message message = new FrameMessage(connection, type, null);
					answer.addElement(message);
					return message;
				}
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			bc.ungetService(refs[0]);
		}
		return answer;
	}

	void closed(ServerConnection connection) {
		connections.removeElement(connection);
		ServiceReference[] refs = null;
		try {
			refs = bc.getServiceReferences(CloseListener.class.getName(), null);
		} catch (Exception e) {
			return; // the framework is stopping
		}
		for (int i = 0; refs != null && i < refs.length; i++) {
			CloseListener listener = (CloseListener) bc.getService(refs[i]);
			if (listener != null) {
				listener.connectionClosed(connection, 0);
				bc.ungetService(refs[i]);
			}
		}
	}
}
