/*
 * Reads and writes the fixed-layout body of a command packet, mapping each wire field onto this
 * object's fields and the helper objects it owns for battery, storage, wireless link and amplifier
 * state. decodePayload and encodePayload walk the same field order, so a change to one must be
 * mirrored in the other. The enclosing VstpPacket is shared: its command type decides whether
 * encoding writes a device id, and decoding an extra-info block of the device-id type stores that
 * id on it. The constructor fills each field with a default before any decode.
 */
package com.valvaro.vstp;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class VstpCommandPacketPayload implements VstpPacketPayload {
	/**
	 * Counts every fixed field from the send interval through the extra-info type, which is 27
	 * bytes plus the AP MAC address buffer; the trailing extra-info string may be empty.
	 */
	public static final int COMMAND_PAYLOAD_MIN_LENGTH = 33;
	
	private final VstpPacket packet;
	private double sendInterval;
	private VstpPercentageField batteryRemaining;
	private VstpStorageCapacity storageCapacity;
	private VstpPercentageField storageRemaining;
	private InetSocketAddress serverAddress;
	private VstpWirelessConnection wirelessConnection;
	private VstpAmplifier amplifier;
	private int channelOverbiasBits;
	private VstpDevicePosition devicePosition;
	
	public VstpCommandPacketPayload(VstpPacket packet) {
		this.packet = packet;
		sendInterval = 0;
		batteryRemaining = new VstpPercentageField();
		storageCapacity = VstpStorageCapacity._32MB;
		storageRemaining = new VstpPercentageField();
		// InetAddress.getLocalHost can fail with UnknownHostException; it is rethrown unchecked,
		// so construction either completes with all defaults or throws.
		try {
			serverAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		}
		catch (UnknownHostException e) {
			throw new RuntimeException("Unexpected error", e);
		}
		wirelessConnection = new VstpWirelessConnection();
		amplifier = new VstpAmplifier();
		channelOverbiasBits = 0;
		devicePosition = VstpDevicePosition.CHEST;
	}
	
	public VstpPacket getPacket() {
		return packet;
	}
	
	public double getSendInterval() {
		return sendInterval;
	}
	
	public void setSendInterval(double sendInterval) {
		this.sendInterval = sendInterval;
	}

	public VstpPercentageField getBatteryRemaining() {
		return batteryRemaining;
	}

	public VstpStorageCapacity getStorageCapacity() {
		return storageCapacity;
	}
	
	public void setStorageCapacity(VstpStorageCapacity storageCapacity) throws InvalidVstpPacketException {
		if (storageCapacity == null) {
			throw new InvalidVstpPacketException("Null storage capacity");
		}
		
		this.storageCapacity = storageCapacity;
	}

	public VstpPercentageField getStorageRemaining() {
		return storageRemaining;
	}

	public InetSocketAddress getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(InetSocketAddress serverAddress) throws InvalidVstpPacketException {
		if (serverAddress == null) {
			throw new InvalidVstpPacketException("Null server address");
		}
		
		this.serverAddress = serverAddress;
	}

	public VstpWirelessConnection getWirelessConnection() {
		return wirelessConnection;
	}
	
	public VstpAmplifier getAmplifier() {
		return amplifier;
	}
	
	public int getChannelOverbiasBits() {
		return channelOverbiasBits;
	}
	
	public void setChannelOverbiasBits(int channelOverbiasBits) {
		this.channelOverbiasBits = channelOverbiasBits;
	}
	
	public VstpDevicePosition getDevicePosition() {
		return devicePosition;
	}
	
	public void setDevicePosition(VstpDevicePosition devicePosition) {
		this.devicePosition = devicePosition;
	}
	
	/**
	 * Fields are assigned in wire order as they are read, so an exception partway through leaves
	 * earlier fields holding the new packet's values and later ones their old values. The send
	 * interval arrives in 100 ms units: a raw 25 becomes 2.5.
	 */
	@Override
	public void decodePayload(ByteBuffer frame) throws InvalidVstpPacketException {
		// Check for incomplete packet
		int payloadLength = frame.remaining();
		// Only the lower bound is checked; every byte past the fixed fields is taken as extra info
		// further down.
		if (payloadLength < COMMAND_PAYLOAD_MIN_LENGTH) {
			throw new InvalidVstpPacketException(
				String.format("Incomplete command packet: payload length=%d", payloadLength));
		}
	
		// Sending interval in units of 100 milliseconds
		sendInterval = VstpPacket.readUnsignedShort(frame) * 0.1;
		
		// Battery percentage
		batteryRemaining.setValue(VstpPacket.readUnsignedByte(frame));
		
		// Storage capacity
		storageCapacity = VstpStorageCapacity.decode(VstpPacket.readUnsignedByte(frame));
		
		// Storage remaining
		storageRemaining.setValue(VstpPacket.readUnsignedByte(frame));
		
		// Server IP address and UDP port 
		byte [] serverIpBuffer = new byte[4];
		// Exactly four bytes are read, so the server address is always decoded as IPv4.
		frame.get(serverIpBuffer);
		int serverPort = VstpPacket.readUnsignedShort(frame);
		try {
			serverAddress = new InetSocketAddress(
				InetAddress.getByAddress(serverIpBuffer), serverPort);
		}
		catch (UnknownHostException e) {
			throw new InvalidVstpPacketException(
				String.format("Invalid server IP address: %d.%d.%d.%d",
					serverIpBuffer[0], serverIpBuffer[1], serverIpBuffer[2], serverIpBuffer[3]));
		}
		
		// Access point MAC address
		frame.get(wirelessConnection.getApMacAddress());
		
		// Wireless signal strength
		wirelessConnection.getSignalStrength().setValue(VstpPacket.readUnsignedByte(frame));
		
		// Amplification and digital sampling rate
		int asr = VstpPacket.readUnsignedByte(frame);
		// One byte holds both: amplification in its top bits, the sampling rate in its low bits.
		amplifier.setAmplification(VstpAmplification.decode(asr));
		// Both setters reject null, so a null from either decode becomes
		// InvalidVstpPacketException; the impedance setter below likewise rejects any value with a
		// bit at position 10 or above, such as 0x0400.
		amplifier.setSamplingRate(VstpSamplingRate.decode(asr));
		
		// Channel overbias bits
		channelOverbiasBits = VstpPacket.readUnsignedByte(frame);

		// Electrode impedance bits
		amplifier.setElectrodeImpedanceBits(VstpPacket.readUnsignedShort(frame));
		
		// Device position
		devicePosition = VstpDevicePosition.decode(VstpPacket.readUnsignedByte(frame));
		
		// Reserved field: temperature.
		VstpPacket.readUnsignedShort(frame);

		// Reserved field: UTC time stamp high.
		VstpPacket.readUnsignedShort(frame);
		
		// Reserved field: UTC time stamp middle.
		VstpPacket.readUnsignedShort(frame);

		// Reserved field: UTC time stamp low.
		VstpPacket.readUnsignedShort(frame);
		
		// Extra info, as an unsigned short
		int extraInfoType = VstpPacket.readUnsignedShort(frame);
		
		// Extra info, as a variable-length string
		byte [] extraInfo = new byte[frame.remaining()];
		// Consumes everything left in the frame, so the extra-info length comes from the frame's
		// limit rather than from a length field.
		frame.get(extraInfo);
		
		switch (extraInfoType) {
		// None, operation-log and error-log types are accepted and their bytes discarded.
		case EXTRA_INFO_NONE:
		case EXTRA_INFO_DEVICE_OPERATION_LOG:
		case EXTRA_INFO_DEVICE_ERROR_LOG:
			// Nothing to do
			break;
		case EXTRA_INFO_DEVICE_ID:
			// The bytes are decoded as US-ASCII and the id is stored on the parent packet, not on
			// this payload.
			packet.setDeviceId(new String(extraInfo, Charset.forName("US-ASCII")));
			break;
		// Any other code fails; a type of 4 gives "Invalid extra info type: 4".
		default:
			throw new InvalidVstpPacketException(
				String.format("Invalid extra info type: %x", extraInfoType));
		}
	}

	/**
	 * Writes at the frame's current position without checking space, so the caller must leave
	 * enough room or ByteBuffer throws BufferOverflowException. The interval is scaled back to 100
	 * ms units and truncated by the cast: 2.5 writes 25, while 0.26 writes 2 and decodes as 0.2.
	 */
	@Override
	public void encodePayload(ByteBuffer frame) {
		// Sending interval in units of 100 milliseconds
		frame.putShort((short) (sendInterval * 10));

		// Battery percentage
		frame.put((byte) batteryRemaining.getValue());

		// Storage capacity + storage remaining
		frame.put((byte) VstpStorageCapacity.encode(0, storageCapacity));
		frame.put((byte) storageRemaining.getValue());
		
		// Server IP address and UDP port
		frame.put(serverAddress.getAddress().getAddress());
		// The address bytes come from getAddress, four for IPv4 and sixteen for IPv6, so only an
		// IPv4 server address fits the four-byte field decodePayload reads. The cast keeps the
		// port's low 16 bits.
		frame.putShort((short) serverAddress.getPort());
		
		// Access point MAC address
		frame.put(wirelessConnection.getApMacAddress());
		
		// Wireless signal strength
		frame.put((byte) wirelessConnection.getSignalStrength().getValue());
		
		// Amplification and digital sampling rate
		frame.put((byte) amplifier.encodeAmplificationAndSamplingRate());

		// Channel overbias bits
		frame.put((byte) channelOverbiasBits);

		// Electrode impedance bits
		frame.putShort((short) amplifier.getElectrodeImpedanceBits());

		// Device position
		frame.put((byte) VstpDevicePosition.encode(0, devicePosition));

		// Reserved fields: temperature and UTC time stamp high, middle and low.
		frame.putLong(0L);

		// Only the register command makes use of extra info
		if (packet.getCommandType().equals(VstpCommandType.REGISTER)) {
			// Extra info type
			frame.putShort((short) EXTRA_INFO_DEVICE_ID);

			// A register command needs a non-null device id on the parent packet; its bytes run to
			// the end of the payload with no length written, matching how decodePayload takes the
			// rest of the frame.
			try {
				frame.put(packet.getDeviceId().getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			// Extra info type
			frame.putShort((short) EXTRA_INFO_NONE);
		}
	}

	/**
	 * One name=value line per field; DeviceId appears only when the parent packet holds one.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SendInterval=" + sendInterval + "\n");
		sb.append("BatteryRemaining=" + batteryRemaining.toString() + "\n");
		sb.append("StorageCapacity=" + storageCapacity.toString() + "\n");
		sb.append("StorageRemaining=" + storageRemaining.toString() + "\n");
		sb.append("ServerAddress=" + serverAddress.toString() + "\n");
		sb.append("WirelessConnection.ApMacAddress=" +
			wirelessConnection.getApMacAddressAsString() + "\n");
		sb.append("WirelessConnection.SignalStrength=" +
			wirelessConnection.getSignalStrength().toString() + "\n");
		sb.append("Amplifier.Amplification=" +
			amplifier.getAmplification().toString() + "\n");
		sb.append("Amplifier.SamplingRate=" +
				amplifier.getSamplingRate().toString() + "\n");
		sb.append(String.format("ChannelOverbiasBits=%X\n", channelOverbiasBits));
		sb.append("Amplifier.ElectrodeImpedanceBits=" +
			amplifier.getElectrodeImpedanceBitsAsString() + "\n");
		sb.append("DevicePosition=" + devicePosition.toString() + "\n");
		
		if (packet.getDeviceId() != null) {
			sb.append(String.format("DeviceId=%s\n", packet.getDeviceId()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Two bytes carry three decimal digits: the first byte's low nibble is tens, the second byte's
	 * high nibble is ones and its low nibble tenths, so 0x03 0x65 gives 3*10 + 6 + 0.5 = 36.5.
	 */
	private static float decodeTemperature(ByteBuffer frame) {
		int temperatureHigh = VstpPacket.readUnsignedByte(frame);
		int temperatureTen = temperatureHigh & 0x0F;
		int temperatureLow = VstpPacket.readUnsignedByte(frame);
		int temperatureOne = (temperatureLow & 0x000000F0) >>> 4;
		int temperatureDecimal = temperatureLow & 0x0000000F;
		float temperature = temperatureTen * 10 + temperatureOne + temperatureDecimal * .1f;

		return temperature;
	}

	/**
	 * Rounds to tenths before splitting: 36.46 becomes 365, the 3 goes into the first byte's low
	 * nibble, and the remaining 65 is passed to VstpPacket.encodeDoubleDigitNumber for the second
	 * byte.
	 */
	private static void encodeTemperature(float temperature, ByteBuffer frame) {
		int temperatureRounded = (int) (temperature * 10 + 0.5f);
		int temperatureTen = temperatureRounded / 100;
		frame.put((byte) (temperatureTen & 0x0F));
	
		int temperatureOneAndDecimal = temperatureRounded % 100;
		frame.put((byte) VstpPacket.encodeDoubleDigitNumber(temperatureOneAndDecimal));
	}

	/**
	 * Extra-info type codes; decodePayload accepts exactly these four, and encodePayload writes
	 * only NONE or DEVICE_ID.
	 */
	private static final int EXTRA_INFO_NONE                    = 0;
	private static final int EXTRA_INFO_DEVICE_ID               = 1;
	private static final int EXTRA_INFO_DEVICE_OPERATION_LOG    = 2;
	private static final int EXTRA_INFO_DEVICE_ERROR_LOG        = 3;
}
