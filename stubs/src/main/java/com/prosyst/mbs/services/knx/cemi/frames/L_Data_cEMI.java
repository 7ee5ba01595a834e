/*
 * Stand-in for the ProSyst KNX cEMI data frame: holds the group address a telegram goes to and
 * its data.
 */
package com.prosyst.mbs.services.knx.cemi.frames;

public class L_Data_cEMI {

	private int    destination = 0;
	private byte[] data        = null;

	public L_Data_cEMI(int destination, byte[] data) {
		this.destination = destination;
		this.data        = data;
	}

	public int getDestination() {
		return destination;
	}

	public byte[] getData() {
		return data;
	}
}
