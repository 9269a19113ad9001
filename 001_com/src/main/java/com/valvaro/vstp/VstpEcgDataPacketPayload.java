package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;

/********************************************************************
 *
 * @brief A Vstp payload containing ECG data
 *
 *******************************************************************/
public class VstpEcgDataPacketPayload extends VstpDataPacketPayload {
    private static final String TAG = "VstpEcgDataPacketPayload";

    private static final int DATA_MASK_HEART_RATE = 0x8000;
    private static final int DATA_MASK_PATIENT_POSE = 0x4000;
    private static final int DATA_MASK_RESPIRATION_RATE = 0x2000;
    private static final int DATA_MASK_SPO2 = 0x1000;
    private static final int DATA_MASK_BLOOD_PRESSURE = 0x0800;
    private static final int DATA_MASK_TEMPERATURE = 0x0400;
    private static final int DATA_MASK_CONTINUOUS = 0x0001;


    private byte[] data;
    private int numChannels;        // number of channels per data point
    private int numDataPoints;      // number of data points in the packet

    private int[][] ecgDataBuffer;
    private static int[] dataPool;
    private static final int DATA_POOL_LEN = 2805;
    private static int readIdx;

    protected VstpEcgDataPacketPayload() {
        // Construct data pool
        if (dataPool == null) {
            dataPool = new int[DATA_POOL_LEN * 8];
        }
    }

    public int[][] getECGDataBuffer() {
        return this.ecgDataBuffer;
    }


    /**
     * @return the total number of data points as a multiple of the
     * number of channels
     */
    public int getTotalNumberOfPoints() {
        numChannels = this.packet.getDataType().getNumberOfChannels();
        return numChannels * this.numDataPoints;
    }

    public void setNumberOfDataPoints(int num) {
        this.numDataPoints = num;
    }

    /**
     * Decodes a temperature from a VSTP payload
     * @param frame
     * @return Temperature in degrees Celsius
     */
    private static float decodeTemperature(ByteBuffer frame) {
        int temperatureHigh = VstpPacket.readUnsignedByte(frame);
        int temperatureTen = temperatureHigh & 0x0F;

        int temperatureLow = VstpPacket.readUnsignedByte(frame);
        int temperatureOne = (temperatureLow & 0xF0) >>> 4;
        int temperatureDecimal = temperatureLow & 0x0F;

        float temperature = temperatureTen * 10 + temperatureOne +  temperatureDecimal * 0.1f;
        return temperature;
    }


    /*************************************************************************
     * Decodes the fixed length data followed by the ECG samples,
     * two bytes per sample and channel.
     *
     * @param frame
     */
    @Override
    public void decodePayload(ByteBuffer frame) throws InvalidVstpPacketException, IOException {

        if (! super.decodeFixedLengthData(frame)) {
            System.out.println("VstpEcgDataPacketPayload: There is no continuous data");
            return;
        }

        int dataLength = frame.remaining();

        numChannels = this.packet.getDataType().getNumberOfChannels();
        if (dataLength % (2 * numChannels) != 0) {
            throw new InvalidVstpPacketException(
                    String.format("Incomplete ECG data packet: " +
                                    "payload length=%d, #channels=%d",
                            dataLength, numChannels));
        }

        numDataPoints = dataLength / 2 / numChannels;
        ecgDataBuffer = new int[numDataPoints][numChannels];
        int idx = 0;
        while (frame.remaining() > 0) {
            for (int i = 0; i < numChannels; i++) {
                ecgDataBuffer[idx][i] = (0xffff & VstpPacket.readUnsignedShort(frame));
            }
            idx++;
        }

    }


    /**
     * Encodes a payload with fixed vital values followed by ECG samples
     * taken from the data pool.
     *
     * @param frame
     */
    @Override
    public void encodePayload(ByteBuffer frame) {

        numChannels = this.packet.getDataType().getNumberOfChannels();
        byte typeHigh = (byte) 0xE4;
        byte typeLow = 0x01;

        // Put data type
        frame.put(typeHigh).put(typeLow);

        // Heart rate (fixed value)
        heartRate = 60;
        frame.put(heartRate.byteValue());

        patientPose = 0x85;
        frame.put(patientPose.byteValue());

        // Respiration Rate
        frame.put((byte) 0x00);

        // Temperature
        encodeTemperature(temperature.getValue(), frame);

        // Continuous data flag
        frame.put((byte) 0x01);

        // Read data from the data pool
        loadDataFromFile();

        // Encode data
        for (int data = 0; data < numDataPoints; data++) {
            for (int channel = 0; channel < numChannels; channel++) {
                byte[] b = getUnsignedBytes(ecgDataBuffer[data][channel]);
                frame.put(b);
            }
        }
    }

    // Returns the lowest byte of data as an unsigned value
    private int getUnsignedByte(int data) {
        byte b = (byte) data;
        return b >= 0 ? b : (256 + b);
    }

    // Splits the lowest 16 bits of data into two bytes, high byte first
    private byte[] getUnsignedBytes(int data) {
        byte[] b = new byte[2];
        b[0] = (byte) (data >> 8);
        b[1] = (byte) (data & 0xFF);
        return b;
    }


    /**
     * Load the ECG data from data pool for continuous dummy ECG generator
     */
    private void loadDataFromFile() {
        // Allocate memory to decoded ECG data buffer
        ecgDataBuffer = new int[numDataPoints][numChannels];

        for (int data = 0; data < numDataPoints; data++) {
            for (int channel = 0; channel < numChannels; channel++) {
                readIdx = readIdx % DATA_POOL_LEN;
                ecgDataBuffer[data][channel] = dataPool[readIdx++];
            }
        }
    }


    @Override
    public String toString() {
        String dataInfo = super.toString();
        return new StringBuilder(
                dataInfo)
                .append(this.numDataPoints)
                .append(" DataPoints * ")
                .append(this.numChannels)
                .append(" Channels")
                .toString();
    }


    /**
     * @return the number of data bytes in the payload
     */
    public int getLength() {
        numChannels = this.packet.getDataType().getNumberOfChannels();
        //8: mask, heart rate, pose, respiration rate, temperature and reserved byte
        //2:#bytes per data point
        return 8 + (this.numDataPoints * this.numChannels * 2);
    }


}
