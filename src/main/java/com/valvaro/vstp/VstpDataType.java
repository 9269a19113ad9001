/*
 * Packs and unpacks a data-type code in the low four bits of a device-type integer, leaving the
 * other bits as they are; each constant also carries a display label and a channel count, with -1
 * marking types that have no fixed count.
 */
package com.valvaro.vstp;

public enum VstpDataType {
	RESERVED(0, "reserved", -1),
	SMART_IV(1, "Smart IV", -1),
	ECG_8CH(2, "8-Channel ECG", 8),
	ECG_3CH(3, "3-Channel ECG", 3),
	ECG_1CH(4, "1-Channel ECG", 1),
	EEG(5, "EEG", -1),
	SPO2(6, "SPO2", -1),
	NIBP(7, "NIBP", -1);
	
	private int code;
	private String description;
	private int numChannels;
	
	private static final int BITMASK = 0x0F;
	
	VstpDataType(int code, String description, int numChannels) {
		this.code = code;
		this.description = description;
		this.numChannels = numChannels;
	}
	
	/**
	 * @return the number of channels in this data type
	 */
	public int getNumberOfChannels() {
		return numChannels;
	}
	
	/**
	 * Convert the data type to a friendly, human-readable string
	 */
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Clears the low nibble and ORs in the code, e.g. 0x0403 with ECG_1CH gives 0x0404; a null
	 * type leaves the nibble at 0, which decodes as RESERVED.
	 */
	public static int encode(int deviceType, VstpDataType dataType) {
		deviceType &= (~BITMASK); // clear previous data type
		if (dataType != null) {
			deviceType |= dataType.code;
		}
		return deviceType;
	}
	
	public static VstpDataType decode(int deviceType) {
		int code = deviceType & BITMASK;
		for (VstpDataType dataType : VstpDataType.values()) {
			if (dataType.code == code) {
				return dataType;
			}
		}
		throw new InvalidVstpPacketException(String.format("Invalid data type: %x", code));
	}
}
