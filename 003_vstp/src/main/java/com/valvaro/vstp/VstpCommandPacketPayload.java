/*
 * Holds the status and settings fields of a command packet and converts them to and from the
 * binary payload in a ByteBuffer. decodePayload reads the fields in a fixed order and
 * encodePayload writes them back in the same order, so any layout change must be made in both. The
 * owning VstpPacket is shared state: decoding may set its device id from the trailing extra-info
 * block, and encoding reads its command type and device id to decide whether to append that block.
 * The constructor sets defaults for every field, so a payload can be encoded without decoding one
 * first.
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
	 * Smallest payload decodePayload accepts; the extra-info bytes after the fixed fields may be
	 * empty, since encodePayload writes none for non-REGISTER commands.
	 */
	public static final int COMMAND_PAYLOAD_MIN_LENGTH = 35;
	/**
	 * Codes for the 16-bit extra-info type word that follows the reserved fields; only the
	 * device-id code leads to data being kept.
	 */
	private static final int EXTRA_INFO_NONE = 0;
	private static final int EXTRA_INFO_DEVICE_ID = 1;
	private static final int EXTRA_INFO_DEVICE_OPERATION_LOG = 2;
	private static final int EXTRA_INFO_DEVICE_ERROR_LOG = 3;

	private final VstpPacket packet;
	/**
	 * Stored in the units the caller uses, while the wire carries tenths of those units, e.g. 1.5
	 * travels as 15.
	 */
	private double sendInterval;
	private VstpPercentageField batteryRemaining;
	private VstpStorageCapacity storageCapacity;
	private VstpPercentageField storageRemaining;
	private InetSocketAddress serverAddress;
	private VstpWirelessConnection wirelessConnection;
	private VstpAmplifier amplifier;
	/**
	 * Copied as a raw bit field; encodePayload writes only its low 8 bits.
	 */
	private int channelOverbiasBits;
	private VstpDevicePosition devicePosition;

	public VstpCommandPacketPayload(VstpPacket packet) {
		this.packet = packet;
		this.sendInterval = 0;
		this.batteryRemaining = new VstpPercentageField();
		this.storageCapacity = VstpStorageCapacity._32MB;
		this.storageRemaining = new VstpPercentageField();
		try {
			// Defaults to the local host with port 0; if that lookup fails, a message is printed
			// and the field stays null, which encodePayload and toString both handle.
			this.serverAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		} catch (Exception ex) {
			System.out.println("unknown server address" );
		}
		this.wirelessConnection = new VstpWirelessConnection();
		this.amplifier = new VstpAmplifier();
		this.channelOverbiasBits = 0;
		this.devicePosition = VstpDevicePosition.CHEST;
	}

	public VstpPacket getPacket() {
		return this.packet;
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

	@Override
	public void decodePayload(ByteBuffer frame) throws InvalidVstpPacketException {
		int payloadLength = frame.remaining();
		// Rejects short frames before any field is read, so an undersized frame leaves every field
		// unchanged.
		if (payloadLength < COMMAND_PAYLOAD_MIN_LENGTH) {
			throw new InvalidVstpPacketException(String.format("Incomplete command packet: payload length=%d", payloadLength));
		}

		// The wire value is in tenths, so a raw 25 becomes 2.5.
		this.sendInterval = VstpPacket.readUnsignedShort(frame) * 0.1;
		this.batteryRemaining.setValue(VstpPacket.readUnsignedByte(frame));
		this.storageCapacity = VstpStorageCapacity.decode(VstpPacket.readUnsignedByte(frame));
		this.storageRemaining.setValue(VstpPacket.readUnsignedByte(frame));

		// get server IP and port
		byte[] serverIpBuffer = new byte[4];
		// Reads four raw bytes in wire order, which InetAddress.getByAddress turns into an IPv4
		// address.
		frame.get(serverIpBuffer);
		int serverPort = VstpPacket.readUnsignedShort(frame);
		try {
			serverAddress = new InetSocketAddress(InetAddress.getByAddress(serverIpBuffer), serverPort);
		} catch (UnknownHostException ex) {
			throw new InvalidVstpPacketException(String.format("Invalid server IP address: %d.%d.%d.%d", serverIpBuffer[0], serverIpBuffer[1], serverIpBuffer[2], serverIpBuffer[3]));
		}

		// Fills the connection's existing MAC array in place, so that array's length decides how
		// many bytes are consumed here.
		frame.get(this.wirelessConnection.getApMacAddress());
		this.wirelessConnection.getSignalStrength().setValue(VstpPacket.readUnsignedByte(frame));

		int amp_asr = VstpPacket.readUnsignedByte(frame);
		this.amplifier.setAmplification(VstpAmplification.decode(amp_asr));
		// Values above 32767 are stored as negative shorts, but encodePayload writes the same 16
		// bits back unchanged.
		this.amplifier.setSamplingRate((short) VstpPacket.readUnsignedShort(frame));
		this.channelOverbiasBits = VstpPacket.readUnsignedByte(frame);
		this.amplifier.setElectrodeImpedanceBits(VstpPacket.readUnsignedShort(frame));
		this.devicePosition = VstpDevicePosition.decode(VstpPacket.readUnsignedByte(frame));

		// skip four unused 16-bit fields
		VstpPacket.readUnsignedShort(frame);
		VstpPacket.readUnsignedShort(frame);
		VstpPacket.readUnsignedShort(frame);
		VstpPacket.readUnsignedShort(frame);

		int extraInfoType = VstpPacket.readUnsignedShort(frame);
		// Everything left after the type word is taken as extra info, whatever its length.
		byte[] extraInfo = new byte[frame.remaining()];
		frame.get(extraInfo);

		switch (extraInfoType) {
		case EXTRA_INFO_NONE:
			// do nothing
			break;
		case EXTRA_INFO_DEVICE_ID:
			// The bytes are decoded as US-ASCII and stored on the owning packet, not on this
			// payload.
			this.packet.setDeviceId(new String(extraInfo, Charset.forName("US-ASCII")));
			break;
		case EXTRA_INFO_DEVICE_OPERATION_LOG:
			// ignored
			break;
		case EXTRA_INFO_DEVICE_ERROR_LOG:
			// ignored
			break;
		default:
			// Any unrecognised type code fails the whole decode, even though the earlier fields
			// have already been overwritten.
			throw new InvalidVstpPacketException(String.format("Invalid extra info type: %x", extraInfoType));
		}
	}



	@Override
	public void encodePayload(ByteBuffer frame) {
		// Scales to tenths and truncates toward zero, e.g. 2.57 becomes 25.7 and is written as 25.
		frame.putShort((short) (this.sendInterval * 10.0));
		frame.put((byte) this.batteryRemaining.getValue());
		frame.put((byte) VstpStorageCapacity.encode(0, this.storageCapacity));
		frame.put((byte) this.storageRemaining.getValue());

		if (this.serverAddress != null) {
			frame.put(this.serverAddress.getAddress().getAddress());
			frame.putShort((short) this.serverAddress.getPort());
		} else {
			// With no server address, a zero IP and port are written so the later fields keep
			// their offsets.
			frame.put(new byte[4]);
			frame.putShort((short) 0);
		}
		frame.put(this.wirelessConnection.getApMacAddress());
		frame.put((byte) this.wirelessConnection.getSignalStrength().getValue());

		frame.put((byte) VstpAmplification.encode(0, this.amplifier.getAmplification()));
		frame.putShort(this.amplifier.getSamplingRate());
		frame.put((byte) this.channelOverbiasBits);
		frame.putShort((short) this.amplifier.getElectrodeImpedanceBits());
		frame.put((byte) VstpDevicePosition.encode(0, this.devicePosition));

		// four 16-bit fields, all zero
		frame.putLong(0);

		// Only REGISTER commands append the device id; every other command writes the NONE type
		// with no bytes after it.
		if (packet.getCommandType().equals(VstpCommandType.REGISTER))
		{
			frame.putShort((short)EXTRA_INFO_DEVICE_ID);
			try
			{
				frame.put(this.packet.getDeviceId().getBytes("US-ASCII"));
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
			}
		}
		else
			frame.putShort((short)EXTRA_INFO_NONE);
	}

	@Override
	public String toString() {
		// Emits one name=value line per field, leaving out the server address, amplification and
		// device id when they are null.
		StringBuilder sb = new StringBuilder();

		sb.append("SendInterval=" + this.sendInterval + "\n");
		sb.append("BatteryRemaining=" + this.batteryRemaining.toString() + "\n");
		sb.append("StorageCapacity=" + this.storageCapacity.toString() + "\n");
		sb.append("StorageRemaining=" + this.storageRemaining.toString() + "\n");
		if (this.serverAddress != null)
			sb.append("ServerAddress=" + this.serverAddress.toString() + "\n");
		sb.append("WirelessConnection.ApMacAddress=" + this.wirelessConnection.getApMacAddressAsString() + "\n");
		sb.append("WirelessConnection.SignalStrength=" + this.wirelessConnection.getSignalStrength().toString() + "\n");
		if (this.amplifier != null)
		{
			if (this.amplifier.getAmplification() != null)
				sb.append("Amplifier.Amplification=" + this.amplifier.getAmplification().toString() + "\n");
			sb.append("Amplifier.SamplingRate=" + this.amplifier.getSamplingRate() + "\n");
		}
		// The overbias bits are printed in hexadecimal.
		sb.append(String.format("ChannelOverbiasBits=%X\n", this.channelOverbiasBits));
		sb.append("Amplifier.ElectrodeImpedanceBits=" + this.amplifier.getElectrodeImpedanceBitsAsString() + "\n");
		sb.append("DevicePosition=" + this.devicePosition.toString() + "\n");
		if (this.packet.getDeviceId() != null)
			sb.append(String.format("DeviceId=%s\n", this.packet.getDeviceId()));


		return sb.toString();
	}

	// In the 2-byte pair, the first byte is the ten position (the high byte), the second byte is the one position (the high 4 bits) and the decimal position (the low 4 bits).
	private static float decodeTemperature(ByteBuffer frame) {
		int temperatureHigh = VstpPacket.readUnsignedByte(frame);
		// Only the low nibble of the first byte is used as the tens digit.
		int temperatureTen = temperatureHigh & 0x0F;
		int temperatureLow = VstpPacket.readUnsignedByte(frame);
		int temperatureOne = (temperatureLow & 0xF0) >>> 4;
		int temperatureDecimal = temperatureLow & 0x0F;
		// Example: bytes 0x03 and 0x65 give tens 3, ones 6 and tenths 5, so 36.5.
		float temperature = temperatureTen * 10 + temperatureOne + temperatureDecimal * 0.1f;
		return temperature;
	}

	// In the 2-byte pair, the first byte is the ten position (the high byte), the second byte is the one position (the high 4 bits) and the decimal position (the low 4 bits).
	private static void encodeTemperature(float temperature, ByteBuffer frame) {
		// Rounds to whole tenths, e.g. 36.46 becomes 365 and 36.5 also becomes 365, yielding a
		// tens digit of 3.
		int temperatureRounded = (int) (temperature * 10.0f + 0.5f);
		int temperatureTen = temperatureRounded / 100;
		frame.put((byte) (temperatureTen & 0x0F));
		// The remainder, e.g. 65, holds the ones and tenths digits and is passed to
		// encodeDoubleDigitNumber to build the second byte.
		int temperatureOneAndDecimal = temperatureRounded % 100;
		frame.put((byte) VstpPacket.encodeDoubleDigitNumber(temperatureOneAndDecimal));
	}
}
