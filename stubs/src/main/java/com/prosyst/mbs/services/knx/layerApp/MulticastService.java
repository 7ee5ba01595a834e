/*
 * Stand-in for the ProSyst KNX application layer: builds the frame of a group value write.
 */
package com.prosyst.mbs.services.knx.layerApp;

import com.prosyst.mbs.services.knx.cemi.frames.L_Data_cEMI;

public class MulticastService {

	/**
	 * @param priority not used by this stand-in
	 * @param confirm not used by this stand-in
	 */
	public static L_Data_cEMI A_GroupValue_Write(int groupAddress, int priority, byte[] data, boolean confirm) {
		return new L_Data_cEMI(groupAddress, data);
	}
}
