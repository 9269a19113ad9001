/*
 * Converts the wearing position to and from the low byte of an int; 0x01, for the chest, is the
 * only code it accepts.
 */
package com.valvaro.vstp;

/**
 * Where the recorder is worn, one byte of the command payload.
 */
public enum VstpDevicePosition
{
	CHEST(0x01, "Chest");

	private final static int BITMASK = 0xFF;

	private int code;
	private String description;

	private VstpDevicePosition(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public String toString()
	{
		return description;
	}

	public static int encode(int position, VstpDevicePosition devicePosition)
	{
		// The whole low byte is replaced and higher bits kept, so 0x1FF with CHEST gives 0x101;
		// null leaves that byte 0.
		position = position & ~BITMASK;
		if (devicePosition != null)
			position = position | devicePosition.code;

		return position;
	}

	public static VstpDevicePosition decode(int position) throws InvalidVstpPacketException
	{
		// Higher bits are ignored; any low byte but 0x01, including 0, throws.
		int code = position & BITMASK;
		for (VstpDevicePosition devicePosition : values())
			if (devicePosition.code == code)
				return devicePosition;

		throw new InvalidVstpPacketException(String.format("Invalid device position: %x",
				code));
	}
}
