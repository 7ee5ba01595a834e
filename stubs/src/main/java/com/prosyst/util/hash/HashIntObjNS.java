/*
 * Stand-in for the ProSyst hash table of int keys and object values (not synchronized), with the
 * members that the remote access bundle's Logger calls.
 */
package com.prosyst.util.hash;

import java.util.HashMap;

public class HashIntObjNS {

	private HashMap table = null;

	public HashIntObjNS(int capacity) {
		table = new HashMap(capacity);
	}

	public void put(int key, Object value) {
		table.put(new Integer(key), value);
	}

	public Object get(int key) {
		return table.get(new Integer(key));
	}
}
