/*
 * Packs and unpacks a device-mode code in bits 8 to 15 of the same device-type integer, so it can
 * be combined with the data-type nibble without disturbing it.
 */
package com.valvaro.vstp;

public enum VstpDeviceMode {
	UNKNOWN(0x0000),
	ECG_ELECTROCARDIOGRAPH(0x0100),
	ECG_ADVANCED(0x0200),
	ECG_ADVANCED_WITH_SPIKE_DETECT(0x0300),
	ECG_NORMAL(0x0400),
	ECG_OPERATING_ROOM(0x0500),
	ECG_VITAL_SIGNS_ONLY(0x0600);
	
	private int code;
	private static final int BITMASK = 0xFF00;
	
	VstpDeviceMode(int code) {
		this.code = code;
	}
	
	public static int encode(int deviceType, VstpDeviceMode deviceMode) {
		deviceType &= (~BITMASK); // clear previous device mode
		if (deviceMode != null) {
			deviceType |= deviceMode.code;
		}
		return deviceType;
	}
	
	/**
	 * Example: 0x0402 masks to 0x0400, which is ECG_NORMAL; a high byte of 0x07 or above matches
	 * no constant and throws.
	 */
	public static VstpDeviceMode decode(int deviceType) throws InvalidVstpPacketException {
		int code = deviceType & BITMASK;
		for (VstpDeviceMode deviceMode : VstpDeviceMode.values()) {
			if (deviceMode.code == code) {
				return deviceMode;
			}
		}
		throw new InvalidVstpPacketException(String.format("Invalid device mode: %x", code));
	}
}
