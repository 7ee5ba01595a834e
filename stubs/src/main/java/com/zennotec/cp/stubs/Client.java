/*
 * The control app's stand-in: connects to the message server (host port as arguments), reads one
 * request a line from standard input, TYPE token..., with the tokens b:byte z:boolean i:int
 * l:long s:utf f:path (the file's bytes), sends it and prints every frame it receives: its type,
 * its length and its payload in hex with the printable characters beside.
 */
package com.zennotec.cp.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

public class Client {

	private Socket           socket = null;
	private DataInputStream  in     = null;
	private DataOutputStream out    = null;

	public Client(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in     = new DataInputStream(socket.getInputStream());
		out    = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Sends one request: its type, then its tokens.
	 */
	public void send(String request) throws IOException {
		StringTokenizer st = new StringTokenizer(request);
		String type = st.nextToken();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.length() < 2 || token.charAt(1) != ':') {
				throw new IllegalArgumentException("Bad token " + token);
			}
			String value = token.substring(2);
			switch (token.charAt(0)) {
				case 'b': data.writeByte(Byte.parseByte(value)); break;
				case 'z': data.writeBoolean(Boolean.parseBoolean(value)); break;
				case 'i': data.writeInt(Integer.parseInt(value)); break;
				case 'l': data.writeLong(Long.parseLong(value)); break;
				case 's': data.writeUTF(value); break;
				case 'f': data.write(Files.readAllBytes(Paths.get(value))); break;
				default: throw new IllegalArgumentException("Bad token " + token);
			}
		}
		synchronized (out) {
			out.writeUTF(type);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
	}

	/**
	 * Waits for the next frame; an answer ends with a frame of empty type.
	 */
	public Frame read() throws IOException {
		String type = in.readUTF();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new Frame(type, data);
	}

	public void setTimeout(int millis) throws IOException {
		socket.setSoTimeout(millis);
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		final Client client = new Client(args[0], Integer.parseInt(args[1]));
		final Semaphore answered = new Semaphore(0);
		Thread reader = new Thread("Client reader") {
			public void run() {
				try {
					while (true) {
						Frame frame = client.read();
						System.out.println(frame);
						if (frame.type.length() == 0) {
							answered.release();
						}
					}
				} catch (IOException e) {
					System.out.println("(connection closed)");
					System.exit(0);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while ((line = stdin.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			try {
				client.send(line);
			} catch (IllegalArgumentException | NoSuchFileException e) {
				System.out.println("(bad request: " + e.getMessage() + ")");
				continue;
			}
			answered.acquire();
		}
		client.close();
	}

	/**
	 * One frame received: its type and its payload.
	 */
	public static class Frame {

		public final String type;
		public final byte[] data;

		Frame(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}

		public DataInputStream getInput() {
			return new DataInputStream(new ByteArrayInputStream(data));
		}

		public String toString() {
			if (type.length() == 0) {
				return "(end of answer)";
			}
			StringBuffer hex = new StringBuffer();
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				hex.append(String.format("%02x ", new Integer(data[i] & 0xff)));
				text.append(data[i] >= 32 && data[i] < 127 ? (char) data[i] : '.');
			}
			return type + " " + data.length + " " + hex + "|" + text + "|";
		}
	}
}
