/*
 * Stand-in for the panel platform's configuration utilities: paths and the wire format of nodes.
 * A node is its name, its property count, each key with its value, its child count and each
 * child. A value is one type byte then the value: 1 String, 2 Integer, 3 Long, 4 Boolean.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConfigUtils {

	private static final byte STRING_TYPE  = 1;
	private static final byte INTEGER_TYPE = 2;
	private static final byte LONG_TYPE    = 3;
	private static final byte BOOLEAN_TYPE = 4;

	public static String[] pathToTree(String path, String delimiter) {
		StringTokenizer st = new StringTokenizer(path, delimiter);
		String[] tree = new String[st.countTokens()];
		for (int i = 0; i < tree.length; i++) {
			tree[i] = st.nextToken();
		}
		return tree;
	}

	public static ConfigNode readConfigNode(DataInputStream in) throws IOException {
		ConfigNode node = new ConfigNode(in.readUTF());
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			node.setProperty(key, readPropertyValue(in));
		}
		count = in.readInt();
		for (int i = 0; i < count; i++) {
			node.getChildren().addElement(readConfigNode(in));
		}
		return node;
	}

	public static void writeConfigNode(DataOutputStream out, ConfigNode node) throws IOException {
		out.writeUTF(node.getName());
		Hashtable properties = node.getProperties();
		out.writeInt(properties.size());
		for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			out.writeUTF(key);
			writePropertyValue(out, properties.get(key));
		}
		out.writeInt(node.getChildren().size());
		for (int i = 0; i < node.getChildren().size(); i++) {
			writeConfigNode(out, (ConfigNode) node.getChildren().elementAt(i));
		}
	}

	public static void writeStateNode(DataOutputStream out, StateNode node) throws IOException {
		writeConfigNode(out, node);
	}

	public static Object readPropertyValue(DataInputStream in) throws IOException {
		byte type = in.readByte();
		switch (type) {
			case STRING_TYPE:
				return in.readUTF();
			case INTEGER_TYPE:
				return new Integer(in.readInt());
			case LONG_TYPE:
				return new Long(in.readLong());
			case BOOLEAN_TYPE:
				return Boolean.valueOf(in.readBoolean());
			default:
				throw new IOException("Unknown property type " + type);
		}
	}

	public static void writePropertyValue(DataOutputStream out, Object value) throws IOException {
		if (value instanceof String) {
			out.writeByte(STRING_TYPE);
			out.writeUTF((String) value);
		} else if (value instanceof Integer) {
			out.writeByte(INTEGER_TYPE);
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			out.writeByte(LONG_TYPE);
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN_TYPE);
			out.writeBoolean(((Boolean) value).booleanValue());
		} else {
			throw new IOException("Unknown property type " + value.getClass().getName());
		}
	}
}
