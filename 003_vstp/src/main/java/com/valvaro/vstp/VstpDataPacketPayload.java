package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shared header decoding for data packets. Subclasses decode and encode the type-specific body.
 */
public abstract class VstpDataPacketPayload implements VstpPacketPayload {
	private static final int DATA_MASK_HEART_RATE = 0x8000;
	private static final int DATA_MASK_PATIENT_POSE = 0x4000;
	private static final int DATA_MASK_RESPIRATION_RATE = 0x2000;
	private static final int DATA_MASK_SPO2 = 0x1000;
	private static final int DATA_MASK_BLOOD_PRESSURE = 0x0800;
	private static final int DATA_MASK_TEMPERATURE = 0x0400;
	// if this bit is set in the data mask, continuous data follows
	private static final int DATA_MASK_CONTINUOUS = 0x0001;

	protected VstpPacket packet;
	protected Integer heartRate = null;
	protected Integer respirationRate = null;
	/**
	 * Starts at 0xFE rather than null, unlike the other readings.
	 */
	protected Integer patientPose = 0xFE;
	protected Integer spO2 = null;
	protected Integer systolicPressure = null;
	protected Integer diastolicPressure = null;

	protected VstpTemperature temperature;
	public VstpDataPacketPayload()
	{
		temperature = new VstpTemperature();
	}

	public VstpPacket getPacket()
	{
		return packet;
	}

	public void setPacket(VstpPacket pkt)
	{
		packet = pkt;
	}

	public Integer getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(Integer heartRate) {
		this.heartRate = heartRate;
	}

	public Integer getRespirationRate() {
		return respirationRate;
	}

	public void setRespirationRate(Integer respirationRate) {
		this.respirationRate = respirationRate;
	}

	public Integer getPatientPose() {
		return patientPose;
	}

	public void setPatientPose(Integer patientPose) {
		this.patientPose = patientPose;
	}

	public Integer getSpO2() {
		return spO2;
	}

	public void setSpO2(Integer spO2) {
		this.spO2 = spO2;
	}

	public Integer getSystolicPressure() {
		return systolicPressure;
	}

	public void setSystolicPressure(Integer systolicPressure) {
		this.systolicPressure = systolicPressure;
	}

	public Integer getDiastolicPressure() {
		return diastolicPressure;
	}

	public void setDiastolicPressure(Integer diastolicPressure) {
		this.diastolicPressure = diastolicPressure;
	}

	public VstpTemperature getTemperature() {
		return temperature;
	}

	public void setTemperature(VstpTemperature temperature) {
		this.temperature = temperature;
	}

	//
	// Factory method, returns the derived class for the packet's data type
	//
	static public VstpDataPacketPayload create(VstpPacket packet)
	{
		VstpDataPacketPayload payload = null;
		switch (packet.getDataType())
		{
			case ECG_8CH:
			case ECG_3CH:
			case ECG_1CH:
				payload = new VstpEcgDataPacketPayload();
				payload.setPacket(packet);
				System.out.println("Data pkt type:ECG_8CH");
				break;

			default:
			break;
		}
		return payload;
	}

	@Override
	public abstract void decodePayload(ByteBuffer frame) throws InvalidVstpPacketException, IOException;

	@Override
	public abstract void encodePayload(ByteBuffer frame);

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("heartRate:" + heartRate + "\n");
		return sb.toString();
	}

	// In the 2-byte pair, the first byte is the ten position (the high byte), the second byte is the one position (the high 4 bits) and the decimal position (the low 4 bits).
	private static float decodeTemperature(ByteBuffer frame) {
		int temperatureHigh = VstpPacket.readUnsignedByte(frame);
		int temperatureTen = temperatureHigh & 0x0F;
		int temperatureLow = VstpPacket.readUnsignedByte(frame);
		int temperatureOne = (temperatureLow & 0xF0) >>> 4;
		int temperatureDecimal = temperatureLow & 0x0F;
		float temperature = temperatureTen * 10 + temperatureOne + temperatureDecimal * 0.1f;
		return temperature;
	}

	// In the 2-byte pair, the first byte is the ten position (the high byte), the second byte is the one position (the high 4 bits) and the decimal position (the low 4 bits).
	protected static void encodeTemperature(float temperature, ByteBuffer frame) {
		// Rounds to the nearest tenth: 36.54 becomes 365, which is written as 3 followed by the
		// encoding of 65.
		int temperatureRounded = (int) (temperature * 10.0f + 0.5f);
		int temperatureTen = temperatureRounded / 100;
		frame.put((byte) (temperatureTen & 0x0F));
		int temperatureOneAndDecimal = temperatureRounded % 100;
		frame.put((byte) VstpPacket.encodeDoubleDigitNumber(temperatureOneAndDecimal));
	}

	/*
	 * Reads the values selected by the data mask; returns whether
	 * continuous data follows.
	 */
	protected boolean decodeFixedLengthData(ByteBuffer frame) {
		// Values appear in the frame in the order of their mask bits, from high to low, and only
		// when their bit is set. Fields whose bit is clear keep their previous values. For
		// example, mask 0x8401 reads heart rate (1 byte), then temperature (2 bytes), then the
		// skipped byte, and returns true.
		int dataMaskBits = VstpPacket.readUnsignedShort(frame);
		if ((dataMaskBits & DATA_MASK_HEART_RATE) != 0) {
			this.heartRate = VstpPacket.readUnsignedByte(frame);
		}

		if ((dataMaskBits & DATA_MASK_PATIENT_POSE) != 0) {
			this.patientPose = VstpPacket.readUnsignedByte(frame);
		}

		if ((dataMaskBits & DATA_MASK_RESPIRATION_RATE) != 0) {
			this.respirationRate = VstpPacket.readUnsignedByte(frame);
		}

		if ((dataMaskBits & DATA_MASK_SPO2) != 0) {
			this.spO2 = VstpPacket.readUnsignedByte(frame);
		}

		if ((dataMaskBits & DATA_MASK_BLOOD_PRESSURE) != 0) {
			// Systolic pressure takes two bytes and diastolic one, in that order.
			this.systolicPressure = VstpPacket.readUnsignedShort(frame);
			this.diastolicPressure = VstpPacket.readUnsignedByte(frame);
		}

		if ((dataMaskBits & DATA_MASK_TEMPERATURE) != 0) {
			this.temperature.setValue(decodeTemperature(frame));
		}

		// skip one byte
		frame.get();
		if ((dataMaskBits & DATA_MASK_CONTINUOUS) != 0) {
			return true;
		}
		return false;
	}
}
