/*
 * Maps the five-bit sampling-rate codes in the low bits of an ASR value to rates in hertz; encode
 * writes a rate into an ASR word and decode reads it back.
 */
package com.valvaro.vstp;

public enum VstpSamplingRate
{
	_1200Hz(0x1F, 1200),
	_1000Hz(0x1E, 1000),
	_600Hz(0x1D, 600),
	_500Hz(0x1C, 500),
	_300Hz(0x1B, 300),
	_250Hz(0x1A, 250),
	_120Hz(0x19, 120),
	_100Hz(0x18, 100);

	// The sampling rate code occupies the low five bits of the ASR value
	private final static int BITMASK = 0x1F;
	
	private int value;
	private int code;

	private VstpSamplingRate(int code, int value)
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
		return value + "Hz";
	}

	public static int encode(int asr, VstpSamplingRate samplingRate)
	{
		// Clearing the low five bits first leaves them zero for a null rate while higher bits pass
		// through, e.g. 0x40 with _500Hz gives 0x5C.
		asr = asr & ~BITMASK;
		if (samplingRate != null)
			asr = asr | samplingRate.code;

		return asr;
	}

	public static VstpSamplingRate decode(int asr) throws InvalidVstpPacketException
	{
		// Codes 0x00 to 0x17 match no constant and throw.
		int code = asr & BITMASK;
		for (VstpSamplingRate samplingRate : values())
			if (samplingRate.code == code)
				return samplingRate;

		throw new InvalidVstpPacketException(String.format("Invalid sampling rate: %x",
				code));
	}
}
