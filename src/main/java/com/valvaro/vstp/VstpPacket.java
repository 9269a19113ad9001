package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * VSTP packet.
 * 
 * This class is not thread-safe.
 */
public class VstpPacket {

	/**
	 * Frame layout on the wire: 4 magic bytes, 2 version bytes, 2 length bytes, a 16-byte header,
	 * the payload, a 3-byte checksum and one trailing byte.
	 */
	public static final int HEADER_LENGTH = 16;
	public static final int CHECKSUM_LENGTH = 4;

	public static final byte[] MAGIC = { (byte) 0x55, (byte) 0xff, (byte) 0x00,
			(byte) 0x55 };
	public static final byte[] MAGIC_START = { (byte) 0x55, (byte) 0xff,
			(byte) 0x00 }; // without
							// version
	public static final byte[] VERSION = { (byte) 0x02, (byte) 0x00 };

	public static final int MAGIC_END = 0x55;
	public static final int MAGIC_PADDING = 0xff;

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final int YEAR_BASE = 2000;
	// Tolerance for server timestamp differences in milliseconds
	private static final long TIMESTAMP_TOLERANCE_MILLIS = 60 * 60 * 1000;
	// Mask for the valid patient ID range
	private static final int PATIENT_ID_MASK = 0xffffff;
	// Mask for the valid device ID range
	private static final int DEVICE_ID_MASK = 0xffff;

	private static final String TAG = "VstpPacket";

	private VstpDeviceMode deviceMode;

	// VSTP Header Field

	/** 1.a Source bit */
	private VstpMasterBit masterBit = null;

	/** 1.b Type bit */
	private VstpCommandBit commandBit = null;

	/** 1 Type section of first byte */
	private VstpCommandType commandType = null;

	/** 1 Frequency section of data type byte */
	private VstpSendFrequency sendFrequency = null;

	/** 2 Data type section of data type byte */
	private VstpDataType dataType = null;

	/** 3 Patient ID */
	private int patientId = -1;

	/** 4 Device ID */
	private String deviceId = "HEK07BWP00010123";

	/**
	 * 6 Time stamp. Valid range is only one hour from the real time the packet is opened.
	 */
	private Date timestamp = null;

	/** 5 Secure random number */
	private int secureRandom = 0;

	private VstpPacketPayload payload = null;

	/**
	 * Defaults to a command packet from the master.
	 */
	public static VstpPacket newCommandPacket() {
		return newCommandPacket(true);
	}

	public static VstpPacket newCommandPacket(boolean masterBit) {
		VstpPacket pkt = new VstpPacket();
		pkt.masterBit = masterBit ? VstpMasterBit.MASTER : VstpMasterBit.SLAVE;
		pkt.commandBit = VstpCommandBit.COMMAND;
		// A new command packet starts with the current time. Its patient ID stays -1 until set.
		pkt.timestamp = new Date();
		pkt.payload = new VstpCommandPacketPayload(pkt);

		return pkt;
	}

	/**
	 * @return the masterBit
	 */
	public VstpMasterBit getMasterBit() {
		return masterBit;
	}

	/**
	 * @param masterBit
	 *            the masterBit to set
	 */
	public void setMasterBit(VstpMasterBit masterBit) {
		this.masterBit = masterBit;
	}

	/**
	 * @return the commandBit
	 */
	public VstpCommandBit getCommandBit() {
		return commandBit;
	}

	/**
	 * @param commandBit
	 *            the commandBit to set
	 */
	public void setCommandBit(VstpCommandBit commandBit) {
		this.commandBit = commandBit;
	}

	/**
	 * @return the commandType
	 */
	public VstpCommandType getCommandType() {
		return commandType;
	}

	/**
	 * @param commandType
	 *            the commandType to set
	 * @throws InvalidVstpPacketException
	 */
	public void setCommandType(VstpCommandType commandType)
			throws InvalidVstpPacketException {
		if (commandType == null) {
			throw new InvalidVstpPacketException("Null command type");
		}
		this.commandType = commandType;
	}

	/**
	 * @return the sendFrequency
	 */
	public VstpSendFrequency getSendFrequency() {
		return sendFrequency;
	}

	/**
	 * @param sendFrequency
	 *            the sendFrequency to set
	 * @throws InvalidVstpPacketException
	 */
	public void setSendFrequency(VstpSendFrequency sendFrequency)
			throws InvalidVstpPacketException {
		if (sendFrequency == null) {
			throw new InvalidVstpPacketException("Null send frequency");
		}
		this.sendFrequency = sendFrequency;
	}

	/**
	 * @return the dataType
	 */
	public VstpDataType getDataType() {
		return dataType;
	}

	/**
	 * @see com.valvaro.vstp.VstpDataType
	 * @param dataType
	 *            the dataType to set
	 * @throws InvalidVstpPacketException
	 */
	public void setDataType(VstpDataType dataType)
			throws InvalidVstpPacketException {
		if (dataType == null) {
			throw new InvalidVstpPacketException("Null data type");
		}
		this.dataType = dataType;
	}

	/**
	 * @return the patientId
	 */
	public int getPatientId() {
		return patientId;
	}

	/**
	 * @param patientId
	 *            the patientId to set
	 * @throws InvalidVstpPacketException
	 */
	public void setPatientId(int patientId) throws InvalidVstpPacketException {
		// Accepts 0..16,777,215. A negative value, or one above 24 bits such as 0x1000000, has
		// bits outside the mask.
		if ((patientId & PATIENT_ID_MASK) != patientId) {
			throw new InvalidVstpPacketException(String.format(
					"Invalid patient ID: %d", patientId));
		}
		this.patientId = patientId;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 * @throws InvalidVstpPacketException
	 */
	public void setDeviceId(String deviceId) throws InvalidVstpPacketException {
		this.deviceId = deviceId;
	}

	/**
	 * @return the secureRandom
	 */
	public int getSecureRandom() {
		return secureRandom;
	}

	/**
	 * @param secureRandom
	 *            the secureRandom to set
	 */
	public void setSecureRandom(int secureRandom) {
		this.secureRandom = secureRandom;
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 * @throws InvalidVstpPacketException
	 */
	public void setTimestamp(Date timestamp)
			throws InvalidVstpPacketException {
		if (timestamp == null) {
			throw new InvalidVstpPacketException("Null timestamp");
		}
		this.timestamp = timestamp;
	}

	/**
	 * @return the payload
	 */
	public VstpPacketPayload getPayload() {
		return payload;
	}

	/**
	 * @param payload
	 *            the payload to set
	 * @throws InvalidVstpPacketException
	 */
	public void setPayload(VstpPacketPayload payload)
			throws InvalidVstpPacketException {
		if (payload == null) {
			throw new InvalidVstpPacketException("Null payload");
		}
		this.payload = payload;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// masterBit, commandBit, commandType, dataType, timestamp and payload must all be
		// non-null, or this throws NullPointerException.
		buf.append("Source=" + masterBit.toString() + "\n");
		buf.append("Type=" + commandBit.toString() + "\n");
		buf.append("CommandType=" + commandType.toString() + "\n");
		buf.append("DataType=" + dataType.toString() + "\n");
		buf.append("PatientId=" + patientId + "\n");
		buf.append(String.format("SecureRandom=%X\n", secureRandom));
		buf.append("Timestamp=" + new SimpleDateFormat(TIMESTAMP_FORMAT).format(timestamp) + "\n");
		buf.append("Payload=\n").append(payload.toString());
		return buf.toString();
	}

	public byte[] encode() {
		ByteBuffer pkt;
		// A packet longer than 10000 bytes makes a put throw BufferOverflowException.
		pkt = ByteBuffer.allocate(10000);

		int payloadStart = 0;
		int payloadEnd = 0;

		pkt.put(MAGIC);
		pkt.put(VERSION);

		/**
		 * Packet length placeholder, filled in once the packet is complete
		 */
		int lenPos = pkt.position();
		pkt.putShort((short) 0);

		encodeHeader(pkt);
		switch (commandBit) {
		case COMMAND: {
			final VstpCommandPacketPayload cmdPayload = (VstpCommandPacketPayload) payload;

			payloadStart = pkt.position();

			cmdPayload.encodePayload(pkt);

			payloadEnd = pkt.position();
			break;
		}

		case DATA:
			if (payload instanceof VstpEcgDataPacketPayload) {

				final VstpEcgDataPacketPayload ecgPayload = (VstpEcgDataPacketPayload) payload;

				// Set to 300 on every encode, whatever the payload held before.
				ecgPayload.setNumberOfDataPoints(300);

				payloadStart = pkt.position();

				ecgPayload.encodePayload(pkt);

				payloadEnd = pkt.position();

			}
			break;

		default:
			break;
		}

		// Calculate payload checksum
		int checksum = 0; // This MUST be int, NOT byte. Checksum magnitude requires 3 bytes.

		// Adds the payload bytes as unsigned 0..255. For a DATA packet whose payload is not ECG,
		// start and end stay 0, so no payload is written and the checksum is 0.
		for (int i = payloadStart; i < payloadEnd; i++) {
			checksum += readUnsignedByte(pkt, i);
		}

		System.out.println("checksum: " + checksum);

		// Only the low 24 bits of the sum are written, so the payload sum must stay below
		// 16,777,216 to verify on decode. 300 bytes of 0xff already sum to 76,500, more than two
		// bytes hold.
		writeMedium(pkt, checksum);

		// Completes the 4-byte trailer that decode strips via CHECKSUM_LENGTH.
		pkt.put((byte) 1);

		// compute length
		int end = pkt.position();
		// The length counts every byte after the length field. The 8 skipped bytes are magic (4),
		// version (2) and length (2). For example, a 16-byte header, a 10-byte payload and a
		// 4-byte trailer give 30.
		int len = end - 8;

		// write length
		pkt.putShort(lenPos, (short) len);

		// Now return an appropriately sized byte array.
		byte[] pktBytes = new byte[end];

		System.arraycopy(pkt.array(), 0, pktBytes, 0, end);

		return pktBytes;
	}

	/** Retrieve position as unsigned byte */
	private static int readUnsignedByte(ByteBuffer frame, int pos) {
		// Absolute read: the buffer position does not move.
		byte ub = frame.get(pos);

		// Convert to unsigned integral type
		return (ub >= 0) ? ub : 256 + ub;

	}

	/**
	 * Encode a 8 digit, decimal number as a 4 byte hexadecimal integer whose digits correspond to the decimal number's 8 significant
	 * digits
	 * 
	 * @param number
	 * @return
	 */
	private static int encodeDecimalInt(int number) {
		int digits = number;
		int encodedInt = 0;

		for (int i = 0; i < 8; i++) {
			int digit = digits % 10;
			int shift = i * 4;

			// Places decimal digit i in nibble i, so 123456 becomes 0x00123456. Only the lowest 8
			// decimal digits are kept.
			encodedInt = encodedInt | (digit << shift);
			digits = digits / 10;
		}

		return encodedInt;
	}

	private void encodeHeader(ByteBuffer pkt) {

		// ### 1
		int packetType = 0x00;
		packetType = VstpMasterBit.encode(packetType, masterBit);
		packetType = VstpCommandBit.encode(packetType, commandBit);

		// Command-type bits go into byte 0 only for COMMAND packets. DATA packets leave those bits
		// 0.
		if (VstpCommandBit.COMMAND.equals(commandBit)) {
			packetType = VstpCommandType.encode(packetType, commandType);
		}

		pkt.put((byte) packetType);

		// ### 2
		pkt.put((byte) 0);

		// ### 3
		int deviceType = 0x00;

		// Only the data type goes into byte 2; the send frequency is not written.
		deviceType = VstpDataType.encode(deviceType, dataType);

		pkt.put((byte) deviceType);

		// ### 3 patient ID
		pkt.putInt(encodeDecimalInt(patientId));

		// ### 4 secure random
		pkt.putShort((short) secureRandom);

		// ### 6
		encodeTimestamp(pkt);

		// device ID not transmitted in header
	}

	private byte getDeviceType() {

		int t = 0x00;

		t = VstpSendFrequency.encode(t, sendFrequency);
		t = VstpDataType.encode(t, dataType);

		return (byte) t;
	}

	private byte getPacketType() {

		int type = 0x00;

		type = VstpMasterBit.encode(type, masterBit);
		type = VstpCommandBit.encode(type, commandBit);
		type = VstpCommandType.encode(type, commandType);

		return (byte) type;
	}

	// Decoding - inverse of encoding
	public void decode(ByteBuffer frame) throws InvalidVstpPacketException,
			IOException {
		int packetLength = frame.remaining();
		// The header takes 16 bytes from the packet-type byte onward: 3 single bytes, 4 for the
		// patient ID, 2 for the random number and 7 for the timestamp. Reading starts at the
		// frame's current position, which must be the packet-type byte.
		if (packetLength < HEADER_LENGTH) {
			throw new InvalidVstpPacketException(
					String.format("Incomplete packet: length=%d", packetLength));
		}

		// Byte 0
		int packetType = readUnsignedByte(frame);
		masterBit = VstpMasterBit.decode(packetType);
		commandBit = VstpCommandBit.decode(packetType);
		commandType = VstpCommandType.decode(packetType);

		// Byte 1 isn't used for anything
		frame.get();

		// Byte 2
		int deviceType = readUnsignedByte(frame);
		dataType = VstpDataType.decode(deviceType);

		// Bytes 3 - 6
		patientId = decodeDecimalInt(frame.getInt(), "patient ID");
		secureRandom = readUnsignedShort(frame);

		// Timestamp
		timestamp = decodeTimestamp(frame);
		checkTimestamp();

		// verify payload checksum
		verifyChecksum(frame);

		// Instantiate the appropriate packet payload object
		switch (commandBit) {
		// The payload is given this packet and decodes from the position left after the header.
		case COMMAND:
			payload = new VstpCommandPacketPayload(this);
			break;

		case DATA:
			payload = VstpDataPacketPayload.create(this);
			break;

		default:
			break;
		}

		int limit = frame.limit();
		// Hides the 4 trailing bytes so the payload decoder sees only payload. verifyChecksum has
		// already put the position back at the payload start.
		frame.limit(limit - CHECKSUM_LENGTH);
		payload.decodePayload(frame);
	}

	private static void verifyChecksum(ByteBuffer frame)
			throws InvalidVstpPacketException {
		// Everything after the header except the last 4 bytes is payload. Only the first 3 of
		// those 4 bytes hold the checksum, and the final byte is not read here.
		int payloadLength = frame.remaining() - CHECKSUM_LENGTH;
		if (payloadLength < 0) {
			throw new InvalidVstpPacketException(
					String.format("Invalid payload length: %d", payloadLength));
		}
		int pos = frame.position();
		int actualChecksum = 0;
		for (int i = 0; i < payloadLength; ++i) {
			actualChecksum += readUnsignedByte(frame);
		}

		int expectedChecksum = VstpPacket.readUnsignedMedium(frame);

		// Restores the position to the payload start so decode can pass the same bytes to the
		// payload decoder.
		frame.position(pos);

		if (actualChecksum != expectedChecksum) {
			throw new WrongChecksumException(String.format(
					"Incorrect payload checksum %d - expected %d",
					actualChecksum, expectedChecksum));
		}
	}

	private static int decodeDecimalInt(int encodedInt, String fieldName)
			throws InvalidVstpPacketException {

		int digits = encodedInt;

		// Decode right to left, one digit per nibble
		int base = 1;
		int patientId = 0;
		for (int i = 0; i < 8; ++i) {
			int digitMask = 0xf;
			int digit = digits & digitMask;

			// A nibble above 9 is not a decimal digit, so 0x0012345A is rejected.
			if (digit > 9) {
				throw new InvalidVstpPacketException(
						String.format("Invalid %s: 0x%X", fieldName,
								encodedInt));
			}

			patientId += digit * base;
			base *= 10;

			digits = digits >>> 4;
		}

		return patientId;
	}

	private void encodeTimestamp(ByteBuffer pkt) {

		Calendar cal = Calendar.getInstance();
		long millis = timestamp != null ? timestamp.getTime() : cal.getTimeInMillis();
		cal.setTimeInMillis(millis);

		// Encode YYMMDD as BCD
		int num = cal.get(Calendar.YEAR) - YEAR_BASE;
		byte year = getTimestampByte(num);
		pkt.put(year);

		// calendar month is zero-based
		num = cal.get(Calendar.MONTH) + 1;
		byte month = getTimestampByte(num);

		pkt.put(month);

		num = cal.get(Calendar.DAY_OF_MONTH);
		byte day = getTimestampByte(num);
		pkt.put(day);

		// Encode HHMMSS as BCD
		num = cal.get(Calendar.HOUR_OF_DAY);
		byte hour = getTimestampByte(num);

		pkt.put(hour);

		int min = cal.get(Calendar.MINUTE);
		byte minute = getTimestampByte(min);
		pkt.put(minute);

		int sec = cal.get(Calendar.SECOND);
		byte second = getTimestampByte(sec);
		pkt.put(second);

		// Encode millis in units of 4 ms, as a plain count (0..249) that does not fit two BCD digits
		byte millisecond = (byte) (cal.get(Calendar.MILLISECOND) / 4);
		pkt.put(millisecond);

	}

	private byte getTimestampByte(int time) {
		int ten = time / 10;
		int one = time % 10;
		// Two-digit BCD, so 45 becomes 0x45. The value must be 0..99 for the tens digit to fit in
		// one nibble.
		int timeByte = (ten << 4) | one;

		return (byte) timeByte;

	}

	private Date decodeTimestamp(ByteBuffer frame)
			throws InvalidVstpPacketException {

		// YYMMDD
		int yearByte = readUnsignedByte(frame);
		int yearTen = (yearByte & 0xf0) >>> 4;
		int yearOne = yearByte & 0x0f;
		int year = YEAR_BASE + (yearTen * 10) + yearOne;

		// BCD month: one bit for tens, four bits for ones
		int monthByte = readUnsignedByte(frame);
		int monthTen = (monthByte & 0x10) >>> 4;
		int monthOne = monthByte & 0xf;
		int month = monthTen * 10 + monthOne;

		int dayByte = readUnsignedByte(frame);
		// Only as many tens bits are kept as the field needs: two for day and hour, three for
		// minute and second.
		int dayTen = (dayByte & 0x30) >>> 4;
		int dayOne = dayByte & 0xf;
		int day = dayTen * 10 + dayOne;

		// HHMMSS
		// Mask off the unused high bits
		int hourByte = readUnsignedByte(frame);
		int hourTen = (hourByte & 0x30) >>> 4;
		int hourOne = hourByte & 0xf;
		int hour = hourTen * 10 + hourOne;

		int minuteByte = readUnsignedByte(frame);
		int minuteTen = (minuteByte & 0x70) >>> 4;
		int minuteOne = minuteByte & 0xf;
		int minute = minuteTen * 10 + minuteOne;

		int secondByte = readUnsignedByte(frame);
		int secondTen = (secondByte & 0x70) >>> 4;
		int secondOne = secondByte & 0xf;
		int second = secondTen * 10 + secondOne;

		// last byte = MS / 4

		int millisecondByte = readUnsignedByte(frame);
		int millisecond = millisecondByte * 4;

		String timestampString = String.format(
				"%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour,
				minute, second, millisecond);

		// SimpleDateFormat is lenient by default and uses the default time zone. Out-of-range
		// fields such as month 13 therefore roll over instead of failing.
		try {
			return new SimpleDateFormat(TIMESTAMP_FORMAT)
					.parse(timestampString);
		} catch (Exception e) {
			throw new InvalidVstpPacketException("Invalid timestamp", e);
		}
	}

	/**
	 * Packets with a time stamp more than 1 hour different from the current time are not accepted.
	 * 
	 * @throws InvalidVstpPacketException
	 */
	private void checkTimestamp() throws InvalidVstpPacketException {

		long ts = timestamp.getTime();
		long now = new Date().getTime();
		// The bounds are inclusive: a timestamp exactly one hour off is still accepted.
		if ((ts > (now + TIMESTAMP_TOLERANCE_MILLIS))
				|| (ts < (now - TIMESTAMP_TOLERANCE_MILLIS)))
			throw new InvalidVstpPacketException(String.format(
					"Invalid timestamp: %s", timestamp));

	}

	public void setDeviceMode(VstpDeviceMode mode)
			throws InvalidVstpPacketException {
		if (mode == null) {
			throw new InvalidVstpPacketException("Null device mode");
		} else
			deviceMode = mode;
	}

	/**
	 * Encodes a (positive) two-digit, decimal (base 10) number to equivalent BCD.
	 * 
	 * @param number
	 *            A decimal number between (and including) 0 and 99
	 * @return A BCD byte representing the encoded number
	 */
	static int encodeDoubleDigitNumber(int number) {
		int numberTen = number / 10;
		int numberOne = number % 10;
		// 42 becomes 0x42. The & 0xff keeps the result in 0..255 even for inputs above 99.
		int numberByte = (numberTen << 4) | numberOne;

		// Return normalized byte
		return numberByte & 0xff;
	}

	public static int readUnsignedByte(ByteBuffer vstpBuf) {
		byte signed = vstpBuf.get();
		// Maps a signed byte to 0..255, so -1 becomes 255. This overload advances the position.
		return (signed >= 0) ? signed : (256 + signed);
	}

	public static int readUnsignedMedium(ByteBuffer vstpBuf) {
		int h = readUnsignedByte(vstpBuf);
		int m = readUnsignedByte(vstpBuf);
		int l = readUnsignedByte(vstpBuf);
		// Big-endian: the bytes 0x01 0x2A 0xD4 give 76,500.
		return (h * 256 + m) * 256 + l;
	}

	public static void writeMedium(ByteBuffer buf, int num) {

		// Write the low three bytes, most significant first
		byte l = (byte) (num & 0x000000ff);
		// 76,500 is written as 0x01 0x2A 0xD4. Bits above 24 are dropped.
		byte m = (byte) ((num & 0x0000ff00) >> 8);
		byte h = (byte) ((num & 0x00ff0000) >> 16);
		System.out.println(String.format("%x %x %x", h, m, l));
		buf.put(h).put(m).put(l);

	}

	public static int readUnsignedShort(ByteBuffer vstpBuf) {
		short signed = vstpBuf.getShort();
		return (signed >= 0) ? signed : (65536 + signed);
	}

	public static int generateSecureRandom() {

		// Generate new secure random number per packet
		SecureRandom random = new SecureRandom();
		// nextInt(255) yields 0..254, so neither byte reaches 0xff. The largest result is
		// 254*256+254 = 65278.
		int random8 = random.nextInt(255);
		int random16 = random.nextInt(255);

		random16 = random16 * 256;

		int secureRandom16 = random16 + random8;

		return secureRandom16;

	}
}
