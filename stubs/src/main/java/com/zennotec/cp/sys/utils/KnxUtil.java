/*
 * Stand-in for the panel platform's KNX utilities.
 */
package com.zennotec.cp.sys.utils;

import java.util.StringTokenizer;

public class KnxUtil {

	/**
	 * @param groupAddress a group address "main/middle/sub" (main 0-31, middle 0-7, sub 0-255)
	 * @return main<<11 | middle<<8 | sub
	 * @throws IllegalArgumentException if the text is no such address
	 */
	public static int toAddress(String groupAddress) {
		StringTokenizer st = new StringTokenizer(groupAddress, "/", true);
		if (st.countTokens() != 5) {
			throw new IllegalArgumentException("Bad group address " + groupAddress);
		}
		int main = part(st.nextToken(), 31, groupAddress);
		st.nextToken();
		int middle = part(st.nextToken(), 7, groupAddress);
		st.nextToken();
		return main << 11 | middle << 8 | part(st.nextToken(), 255, groupAddress);
	}

	private static int part(String text, int max, String groupAddress) {
		int value = Integer.parseInt(text);
		if (value < 0 || value > max) {
			throw new IllegalArgumentException("Bad group address " + groupAddress);
		}
		return value;
	}
}
