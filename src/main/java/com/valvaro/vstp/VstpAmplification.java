/*
 * Converts an amplifier gain to and from a three-bit code in the top of the ASR value, leaving the
 * value's other bits as they were.
 */
package com.valvaro.vstp;

public enum VstpAmplification
{
	_1X(0x20, 1),
	_6X(0xC0, 6);

	// The amplification code occupies the top three bits of the ASR value
	private final static int BITMASK = 0xE0;

	private int value;
	private int code;

	private VstpAmplification(int code, int value)
	{
		this.code = code;
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public String toString()
	{
		return value + "X";
	}

	public static int encode(int asr, VstpAmplification amplification)
	{
		// The old gain is cleared first, so 0x05 with _6X gives 0xC5; a null gain leaves the top
		// bits zero, which decode rejects.
		asr = asr & ~BITMASK;
		if (amplification != null)
			asr = asr | amplification.code;

		return asr;
	}

	public static VstpAmplification decode(int asr) throws InvalidVstpPacketException
	{
		// Only bits 0xE0 count, so 0xC5 decodes as _6X; any other code, including 0, throws.
		int code = asr & BITMASK;
		for (VstpAmplification amplification : values())
			if (amplification.code == code)
				return amplification;

		throw new InvalidVstpPacketException(String.format("Invalid amplification: %x",
				code));
	}
}
