/*
 * Converts the recorder's storage size to and from the low byte of an int, where code 0x01 means
 * 32 MB and 0x02 means 64 MB.
 */
package com.valvaro.vstp;

/**
 * The recorder's storage size, one byte of the command payload.
 */
public enum VstpStorageCapacity
{
	_32MB(0x01, 32),
	_64MB(0x02, 64);

	private final static int BITMASK = 0xFF;

	private int value;
	private int code;

	private VstpStorageCapacity(int code, int value)
	{
		this.code = code;
		this.value = value;
	}

	public String toString()
	{
		return value + "MB";
	}

	public static int encode(int storage, VstpStorageCapacity storageCapacity)
	{
		// The whole low byte is replaced and higher bits kept, so 0x300 with _64MB gives 0x302;
		// null leaves that byte 0.
		storage = storage & ~BITMASK;
		if (storageCapacity != null)
			storage = storage | storageCapacity.code;

		return storage;
	}

	public static VstpStorageCapacity decode(int storage) throws InvalidVstpPacketException
	{
		// Higher bits are ignored, so 0x302 decodes as _64MB; 0x03 or 0 throws.
		int code = storage & BITMASK;
		for (VstpStorageCapacity storageCapacity : values())
			if (storageCapacity.code == code)
				return storageCapacity;

		throw new InvalidVstpPacketException(String.format("Invalid storage capacity: %x",
				code));
	}
}
