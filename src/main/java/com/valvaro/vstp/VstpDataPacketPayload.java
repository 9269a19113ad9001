package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is the abstract base class of the payload of a data packet of
 * any data type.
 * 
 */
public abstract class VstpDataPacketPayload implements VstpPacketPayload {
	private static final String TAG = "VstpDataPacketPayload";
	/**
	 * The parent packet. Must be set by the user.
	 */
	protected VstpPacket packet;
	
	/**
	 * The most recent heart rate (HR) value decoded from the fixed-length
	 * portion of this payload. Defaults to 0xFF.
	 */
	protected Integer heartRate = 255;
	
	/**
	 * The most recent respiration rate (RR) value decoded from the fixed-length
	 * portion of this payload. Will be null if there is no respiration rate
	 * value in the payload.
	 */
	protected Integer respirationRate = null;
	
	/**
	 * The most recent body position value available in the fixed-length
	 * portion of this payload. Defaults to 254.
	 */
	protected Integer patientPose = 254;
	
	/**
	 * The most recent SpO2 value available in the fixed-length portion of this
	 * payload. Will be null if there is no SpO2 value in the payload.
	 */
	protected Integer spO2 = null;
	
	/**
	 * The most recent systolic pressure value available in the fixed-length
	 * portion of this payload. Will be null if there is no systolic pressure
	 * value in the payload.
	 */
	protected Integer systolicPressure = null;
	
	/**
	 * The most recent diastolic pressure value available in the fixed-length
	 * portion of this payload. Will be null if there is no diastolic pressure
	 * value in the payload.
	 */
	protected Integer diastolicPressure = null;

	/**
	 * The most recent temperature available in the fixed-length portion of
	 * this payload, in units of 0.1 degrees.
	 */
	protected VstpTemperature temperature = new VstpTemperature();
	
	public VstpPacket getPacket() {
		return packet;
	}
	
	public void setPacket(VstpPacket packet) {
		this.packet = packet;
	}
	
	/**
	 * Null is mapped to 255, so this getter never returns null, even after setHeartRate(null).
	 */
	public Integer getHeartRate() {
		if(heartRate != null)
			return heartRate;
		return 255;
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

	/**
	 * Factory method for creating a new data packet payload. The subclass of
	 * VstpDataPacketPayload returned by the factory method will be based on the
	 * data type encoded in the supplied packet.
	 * 
	 * @param packet Vstp packet containing data packet
	 * @return Data payload. Will be null if unsupported data type.
	 */
	public static VstpDataPacketPayload create(VstpPacket packet) {
		// packet and its data type must be non-null, because switching on a null enum throws
		// NullPointerException. Any non-ECG type yields null, which callers must handle.
		VstpDataPacketPayload payload = null;

		switch (packet.getDataType()) {
		case ECG_8CH:
		case ECG_3CH:
		case ECG_1CH:
			payload = new VstpEcgDataPacketPayload();
			payload.setPacket( packet );
			System.out.println("Data pkt type:ECG_8CH");			
			break;

		default:
			break;
		}

		return payload;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvaro.vstp.VstpPacketPayload#decodePayload(java.nio.ByteBuffer)
	 */
	@Override
	public abstract void decodePayload(ByteBuffer bb)
		throws InvalidVstpPacketException, IOException;

	/*
	 * (non-Javadoc)
	 * @see com.valvaro.vstp.VstpPacketPayload#encodePayload(java.nio.ByteBuffer)
	 */
	@Override
	public abstract void encodePayload(ByteBuffer bb);

	/**
	 * Reports heart rate only, printing "null" if it was set to null.
	 */
	@Override
	public String toString() {
			
		StringBuilder sb = new StringBuilder();
		sb.append("heartRate:" + heartRate + "\n");		
		return sb.toString();
	}

	/**
	 * decodeFixedLengthData tests these from high bit to low, and present fields appear in the
	 * frame in that order. Bits not listed here are ignored and consume no bytes.
	 */
	private static final int DATA_MASK_HEART_RATE               = 0x8000;
	private static final int DATA_MASK_PATIENT_POSE             = 0x4000;
	private static final int DATA_MASK_RESPIRATION_RATE         = 0x2000;
	private static final int DATA_MASK_SPO2                     = 0x1000;
	private static final int DATA_MASK_BLOOD_PRESSURE           = 0x0800;
	private static final int DATA_MASK_TEMPERATURE              = 0x0400;

	/**
	 * Bit 0 only marks a continuous packet and carries no data bytes.
	 */
	private static final int DATA_MASK_CONTINUOUS               = 0x0001;

	/**
	 * Same packed-digit layout as in the command payload: 0x03, 0x65 gives 36.5.
	 */
	private static float decodeTemperature(ByteBuffer bb) {
		int temperatureHigh = VstpPacket.readUnsignedByte(bb);
		int temperatureTen = temperatureHigh & 0x0F;
		int temperatureLow = VstpPacket.readUnsignedByte(bb);
		int temperatureOne = (temperatureLow & 0x000000F0) >>> 4;
		int temperatureDecimal = temperatureLow & 0x0000000F;
		float temperature = temperatureTen * 10 + temperatureOne + temperatureDecimal * .1f;

		return temperature;
	}

	/**
	 * Rounds to tenths before splitting: 36.54 becomes 365, giving tens 3 and 65 for the second
	 * byte.
	 */
	protected static void encodeTemperature(float temperature, ByteBuffer bb) {
		int temperatureRounded = (int) (temperature * 10 + 0.5f);
		int temperatureTen = temperatureRounded / 100;
		bb.put((byte) (temperatureTen & 0x0F));
	
		int temperatureOneAndDecimal = temperatureRounded % 100;
		bb.put((byte) VstpPacket.encodeDoubleDigitNumber(temperatureOneAndDecimal));
	}

	/**
	 * Decode the important vital signs contained in the fixed-length portion.
	 * A value is only updated if the bit associated with that value is
	 * asserted.
	 * 
	 * @param bb ByteBuffer set to decode data from the fixed-length portion
	 * @return True if this is a continuous data packet, false if this is a
	 *         single data packet
	 */
	
	protected boolean decodeFixedLengthData(ByteBuffer bb) {
		// Mask 0x8401 reads a heart rate byte, two temperature bytes and the reserved byte, 6
		// bytes with the mask itself, and returns true.
		int dataMaskBits = VstpPacket.readUnsignedShort(bb);
		
		if ((dataMaskBits & DATA_MASK_HEART_RATE) != 0) {
			heartRate = VstpPacket.readUnsignedByte(bb);
		}

		if ((dataMaskBits & DATA_MASK_PATIENT_POSE) != 0) {
			patientPose = VstpPacket.readUnsignedByte(bb);
		}

		if ((dataMaskBits & DATA_MASK_RESPIRATION_RATE) != 0) {
			respirationRate = VstpPacket.readUnsignedByte(bb);
		}

		if ((dataMaskBits & DATA_MASK_SPO2) != 0) {
			spO2 = VstpPacket.readUnsignedByte(bb);
		}

		// One mask bit covers two bytes, systolic first.
		if ((dataMaskBits & DATA_MASK_BLOOD_PRESSURE) != 0) {
			systolicPressure = VstpPacket.readUnsignedByte(bb);
			diastolicPressure = VstpPacket.readUnsignedByte(bb);
		}

		if ((dataMaskBits & DATA_MASK_TEMPERATURE) != 0) {
			temperature.setValue(decodeTemperature(bb));
		}

		// Reserved field
		bb.get();

		// The reserved byte above is read whatever the mask says, so the fixed part is never
		// shorter than three bytes.
		if ((dataMaskBits & DATA_MASK_CONTINUOUS) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
}
