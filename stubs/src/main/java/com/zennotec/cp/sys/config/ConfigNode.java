/*
 * Stand-in for the panel platform's configuration node: a name, properties and children in order.
 */
package com.zennotec.cp.sys.config;

import java.util.Hashtable;
import java.util.Vector;

public class ConfigNode {

	private String    name       = null;
	private Hashtable properties = new Hashtable();
	private Vector    children   = new Vector();

	public ConfigNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Hashtable getProperties() {
		return properties;
	}

	public Vector getChildren() {
		return children;
	}

	/**
	 * @return the first child of that name, or null
	 */
	public ConfigNode getChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.elementAt(i);
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}
}
