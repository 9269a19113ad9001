/*
 * Keeps one device's amplifier settings (amplification, sampling rate and a 10-bit electrode
 * impedance mask) and converts them to and from packet form. The setters throw
 * InvalidVstpPacketException on null or out-of-range input, so packet decoders can reject bad data
 * by calling them, and a new instance starts at 6X, 300 Hz and no impedance bits.
 */
package com.valvaro.vstp;

public class VstpAmplifier {
	public static final int NUM_ELECTRODES = 10;
	
	private VstpAmplification amplification;
	private VstpSamplingRate samplingRate;
	private int electrodeImpedanceBits;
	
	public static String [] ELECTRODE_NAMES = 
		{ "V6", "V5", "V4", "V3", "V2", "V1", "RL", "RA", "LL", "LA" };

	public VstpAmplifier()
	{
		amplification = VstpAmplification._6X;
		samplingRate = VstpSamplingRate._300Hz;
		electrodeImpedanceBits = 0;
	}
	
	public VstpAmplification getAmplification() {
		return amplification;
	}
	
	public void setAmplification(VstpAmplification amplification)
		throws InvalidVstpPacketException 
	{
		if (amplification == null) {
			throw new InvalidVstpPacketException("Null amplification");
		}
		
		this.amplification = amplification;
	}
	
	public VstpSamplingRate getSamplingRate() {
		return samplingRate;
	}
	
	public void setSamplingRate(VstpSamplingRate samplingRate)
		throws InvalidVstpPacketException {
		if (samplingRate == null) {
			throw new InvalidVstpPacketException("Null sampling rate");
		}
		
		this.samplingRate = samplingRate;
	}

	/**
	 * Starts from 0 and merges both fields into one value, the same value VstpCommandPacketPayload
	 * writes as a single byte and later splits with the two decode methods.
	 */
	public int encodeAmplificationAndSamplingRate() {
		int asr = 0;
		
		asr = VstpAmplification.encode(asr, amplification);
		asr = VstpSamplingRate.encode(asr, samplingRate);
		
		return asr;
	}
	
	public int getElectrodeImpedanceBits() {
		return electrodeImpedanceBits;
	}
	
	public void setElectrodeImpedanceBits(int electrodeImpedanceBits)
		throws InvalidVstpPacketException {
		// The unsigned shift keeps this check valid for negative input: 0x3FF passes, while 0x400
		// and -1 both leave nonzero bits and are rejected.
		if ((electrodeImpedanceBits >>> NUM_ELECTRODES) != 0) {
			throw new InvalidVstpPacketException(
				String.format("Invalid electrode impedance bits: %x", electrodeImpedanceBits));
		}

		this.electrodeImpedanceBits = electrodeImpedanceBits;
	}
	
	public String getElectrodeImpedanceBitsAsString() {
		StringBuilder sb = new StringBuilder(NUM_ELECTRODES);
		// Walks from bit 9 down to bit 0, one character per electrode, so 0x201 gives
		// "XOOOOOOOOX".
		for (int mask = 0x01 << (NUM_ELECTRODES - 1); mask != 0; mask >>>= 1) {
			int impedanceBit = mask & electrodeImpedanceBits;
			
			sb.append(impedanceBit == 0 ? 'O' : 'X');
		}
		
		return sb.toString();
	}
}
