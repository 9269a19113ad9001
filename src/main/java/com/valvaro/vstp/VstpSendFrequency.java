package com.valvaro.vstp;

/**
 * The send frequency section, the high four bits of the device type byte; the data type has the
 * low four.
 */
public enum VstpSendFrequency {
	;

	private int code;
	private static final int BITMASK = 0xF0;

	VstpSendFrequency(int code) {
		this.code = code;
	}

	public static int encode(int deviceType, VstpSendFrequency sendFrequency) {
		deviceType &= (~BITMASK); // clear previous send frequency
		if (sendFrequency != null) {
			deviceType |= sendFrequency.code;
		}
		return deviceType;
	}
}
