/*
 * Decodes and builds the payload of an ECG data packet: a fixed-length header handled partly by
 * the parent class, then big-endian 16-bit samples interleaved by channel. The channel count is
 * read from the owning packet's data type, so the packet must be attached before decoding,
 * encoding or measuring length. On the encoding side, samples are not taken from the caller but
 * copied from a static pool read from a text file, one integer per line, on the first
 * construction; a static read index walks that pool and is shared by every instance.
 */
package com.valvaro.vstp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VstpEcgDataPacketPayload extends VstpDataPacketPayload {
	private static final String TAG = "VstpEcgDataPacketPayload";
	private int[][] ecgDataBuffer;
	private int numDataPoints, numChannels;
	
	// bit masks for each bit of the flag
	private static final int DATA_MASK_HEART_RATE = 0x8000;
	private static final int DATA_MASK_PATIENT_POSE = 0x4000;
	private static final int DATA_MASK_RESPIRATION_RATE = 0x2000;
	private static final int DATA_MASK_SPO2 = 0x1000;
	private static final int DATA_MASK_BLOOD_PRESSURE = 0x0800;
	private static final int DATA_MASK_TEMPERATURE = 0x0400;
	private static final int DATA_MASK_CONTINUOUS = 0x0001;

	private byte[] data;

	private static int[] dataPool = null;
	private final static int DATA_POOL_LEN = 2805;
	/**
	 * Shared across instances and kept modulo DATA_POOL_LEN, so successive encoded packets
	 * continue through the pool instead of restarting.
	 */
	private static int readIdx = 0;
	private String fileName = "data/dataInput.txt";
	/**
	 * Constructs a new VstpEcgDataPacketPayload. The shared sample data pool
	 * is loaded from the input file on first construction.
	 */
	protected VstpEcgDataPacketPayload() {
		// Only the first construction reads the file; if reading fails the stack trace is printed
		// and unread entries stay zero.
		if (null != dataPool) {
			return;
		}

		dataPool = new int[DATA_POOL_LEN * 8];

		int indexLine = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line = br.readLine();
			while (line != null) {
				dataPool[indexLine] = Integer.parseInt(line);
				++indexLine;
				line = br.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public int[][] getECGDataBuffer() {
		return ecgDataBuffer;
	}
	
	public int getTotalNumberOfPoints() {
		numChannels = packet.getDataType().getNumberOfChannels();
		return numChannels * numDataPoints;
	}
	
	public void setNumberOfDataPoints(int num) {
		numDataPoints = num;
	}
	
	/**
	 * One decimal digit per nibble: tens from the first byte's low nibble, units and tenths from
	 * the second byte; bytes 0x03, 0x65 give 30 + 6 + 0.5 = 36.5.
	 */
	private static float decodeTemperature(ByteBuffer frame) {
		int temperatureHigh = VstpPacket.readUnsignedByte(frame);
		int temperatureTen = temperatureHigh & 0x0F;
		int temperatureLow = VstpPacket.readUnsignedByte(frame);
		int temperatureOne = (temperatureLow & 0xF0) >>> 4;
		int temperatureDecimal = temperatureLow & 0x0F;
		float temperature = (10 * temperatureTen) + temperatureOne + (0.1f * temperatureDecimal);
		return temperature;
	}
	
	@Override
	public void decodePayload(ByteBuffer frame)
			throws InvalidVstpPacketException, IOException {
		Log.d(TAG, "decodePayload");
		int dataLength, idx=0;
		if (!decodeFixedLengthData(frame)) {
			Log.d(TAG, "There is no continuous data");
			return;
		}

		dataLength = frame.remaining();
		numChannels = packet.getDataType().getNumberOfChannels();
		if (numChannels <= 0) {
			throw new InvalidVstpPacketException(
					String.format("Unsupported ECG channel count: #channels=%d", numChannels));
		}
		// Each data point is two bytes per channel, so the remainder must divide evenly; with 3
		// channels, 12 bytes give 2 data points and 13 bytes throw.
		if (dataLength % (2*numChannels) != 0) {
			throw new InvalidVstpPacketException(
					String.format("Incomplete ECG data packet: payload length=%d, #channels=%d",
					dataLength, numChannels));
		}
		
		numDataPoints = dataLength/2/numChannels;
		ecgDataBuffer = new int[numDataPoints][numChannels];

		while (frame.remaining()>0) {
			for (int i=0; i<numChannels; i++) {
				ecgDataBuffer[idx][i] = 0xFFFF & VstpPacket.readUnsignedShort(frame);
			}
			idx++;
		}
	}

	@Override
	public void encodePayload(ByteBuffer frame) {
		numChannels = packet.getDataType().getNumberOfChannels();
		// 0xE401 is the OR of the heart-rate, pose, respiration, temperature and continuous masks,
		// matching the fields written next.
		byte dataTypeHigh = (byte) 0xE4;
		byte dataTypeLow = 0x01;
		frame.put(dataTypeHigh).put(dataTypeLow);
		heartRate = 60;
		frame.put(heartRate.byteValue());
		patientPose = 133;
		frame.put(patientPose.byteValue());
		frame.put((byte) 0);
		encodeTemperature(temperature.getValue(), frame);
		
		frame.put((byte) 1);
		// numDataPoints must have been set through setNumberOfDataPoints beforehand; at zero no
		// samples are written.
		loadDataFromFile();
		
		for (int data = 0; data < numDataPoints; data++) {
			for (int cha = 0; cha < numChannels; cha++) {
				frame.put(getUnsignedBytes(ecgDataBuffer[data][cha]));
			}
		}					
	}

	private int getUnsignedByte (int data){   
        byte b = (byte)data;   
        return b >= 0 ? b : 256 + b;
    }  
	
	/**
	 * Splits the low 16 bits big-endian, e.g. 0x1234 becomes 0x12, 0x34, the order decodePayload
	 * reads back.
	 */
	private byte[] getUnsignedBytes (int data){      
        byte[] b = new byte[2];
        b[0] = (byte) (data >> 8);
        b[1] = (byte) (data & 0xFF);
        return b;
    }
	private void loadDataFromFile() {

		ecgDataBuffer = new int[numDataPoints][numChannels];
		for (int data = 0; data < numDataPoints; data++) {
			for (int cha = 0; cha < numChannels; cha++) {
				// Wraps before each read, so after index 2804 is read the next sample comes from
				// index 0.
				readIdx %= DATA_POOL_LEN;
				ecgDataBuffer[data][cha] = dataPool[readIdx];
				readIdx++;
			}
		}
	}
	
	@Override
	public String toString() {
		String dataInfo = super.toString();
		return dataInfo + numDataPoints + " DataPoints * " + numChannels + " Channels";
	}

	public int getLength() {
		numChannels = packet.getDataType().getNumberOfChannels();
		// The mask, heart rate, pose, respiration rate, temperature and reserved byte take 8 bytes.
		return 8 + numDataPoints * numChannels * 2;
	}
}
