package com.valvaro.vstp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The VSTP codec through its public calls. Runs under Robolectric because the ECG payload decoder
 * logs through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class VstpPacketTest {

	/** Magic, version and length come before the 16-byte header. */
	private static final int PAYLOAD_START = 8 + VstpPacket.HEADER_LENGTH;

	/**
	 * Feeds the pieces to one framer as BluetoothService's read loop does: append, flip, decode,
	 * compact. Returns the frame read for decoding, or null when none was complete.
	 */
	static ByteBuffer frame(byte[]... pieces) throws Exception {
		VstpFramer framer = new VstpFramer();
		ByteBuffer buf = ByteBuffer.allocate(20000);
		ByteBuffer frame = null;
		for (byte[] piece : pieces) {
			buf.put(piece);
			buf.flip();
			frame = framer.decode(buf);
			buf.compact();
		}
		if (frame != null) {
			frame.flip();
		}
		return frame;
	}

	public static VstpPacket decode(byte[] bytes) throws Exception {
		VstpPacket pkt = new VstpPacket();
		pkt.decode(frame(bytes));
		return pkt;
	}

	/** A REGISTER packet as the recorder sends it. */
	public static byte[] registerPacket() {
		VstpPacket pkt = VstpPacket.newCommandPacket(false);
		pkt.setCommandType(VstpCommandType.REGISTER);
		pkt.setDataType(VstpDataType.ECG_8CH);
		pkt.setPatientId(12345678);
		pkt.setDeviceId("REC-0042");
		VstpCommandPacketPayload payload = (VstpCommandPacketPayload) pkt.getPayload();
		payload.getBatteryRemaining().setValue(87);
		payload.getWirelessConnection().getSignalStrength().setValue(90);
		payload.setChannelOverbiasBits(0x05);
		payload.getAmplifier().setElectrodeImpedanceBits(0x201);
		payload.getAmplifier().setSamplingRate(VstpSamplingRate._500Hz);
		return pkt.encode();
	}

	/** An ANSWER packet as the service sends it. */
	private static VstpPacket answerPacket() {
		VstpPacket pkt = VstpPacket.newCommandPacket();
		pkt.setCommandType(VstpCommandType.ANSWER);
		pkt.setDataType(VstpDataType.ECG_8CH);
		pkt.setPatientId(1);
		return pkt;
	}

	@Test
	public void commandPacketKeepsItsFieldsThroughEncodeFramerAndDecode() throws Exception {
		byte[] bytes = registerPacket();
		int cut = 30;
		VstpFramer framer = new VstpFramer();
		assertNull(framer.decode(ByteBuffer.wrap(Arrays.copyOf(bytes, cut))));

		VstpPacket pkt = new VstpPacket();
		pkt.decode(frame(Arrays.copyOf(bytes, cut), Arrays.copyOfRange(bytes, cut, bytes.length)));

		assertEquals(VstpMasterBit.SLAVE, pkt.getMasterBit());
		assertEquals(VstpCommandBit.COMMAND, pkt.getCommandBit());
		assertEquals(VstpCommandType.REGISTER, pkt.getCommandType());
		assertEquals(VstpDataType.ECG_8CH, pkt.getDataType());
		assertEquals(12345678, pkt.getPatientId());
		assertEquals("REC-0042", pkt.getDeviceId());
		VstpCommandPacketPayload payload = (VstpCommandPacketPayload) pkt.getPayload();
		assertEquals(87, payload.getBatteryRemaining().getValue());
		assertEquals(0x201, payload.getAmplifier().getElectrodeImpedanceBits());
		assertEquals(VstpAmplification._6X, payload.getAmplifier().getAmplification());
		assertEquals(VstpSamplingRate._500Hz, payload.getAmplifier().getSamplingRate());
		assertEquals(VstpDevicePosition.CHEST, payload.getDevicePosition());
		// Amplification and sampling rate share one byte, so the fixed part is the minimum length.
		assertEquals(VstpCommandPacketPayload.COMMAND_PAYLOAD_MIN_LENGTH + "REC-0042".length(),
				bytes.length - PAYLOAD_START - VstpPacket.CHECKSUM_LENGTH);
	}

	@Test
	public void frameHoldingTheStartPatternInItsPayloadIsKept() throws Exception {
		VstpPacket pkt = answerPacket();
		// Port 0x55FF and the access point MAC's first byte 0x00 give 55 FF 00.
		((VstpCommandPacketPayload) pkt.getPayload()).setServerAddress(
				new InetSocketAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 1 }), 0x55FF));

		VstpCommandPacketPayload payload = (VstpCommandPacketPayload) decode(pkt.encode()).getPayload();
		assertEquals(0x55FF, payload.getServerAddress().getPort());
	}

	@Test
	public void timestampKeepsItsMillisecondsAndAStaleOneIsRejected() throws Exception {
		VstpPacket pkt = answerPacket();
		Date sent = new Date(System.currentTimeMillis() / 1000 * 1000 + 500);
		pkt.setTimestamp(sent);
		assertEquals(sent, decode(pkt.encode()).getTimestamp());

		pkt.setTimestamp(new Date(sent.getTime() - 2 * 60 * 60 * 1000));
		try {
			decode(pkt.encode());
			fail("stale timestamp");
		} catch (InvalidVstpPacketException expected) {
			assertTrue(expected.getMessage().contains("timestamp"));
		}
	}

	@Test
	public void secureRandomAboveSignedShortRangeComesBackUnsigned() throws Exception {
		VstpPacket pkt = answerPacket();
		pkt.setSecureRandom(0xFE01);

		assertEquals(0xFE01, decode(pkt.encode()).getSecureRandom());
	}

	@Test
	public void malformedPacketsAreRejected() throws Exception {
		byte[] bytes = registerPacket();

		byte[] wrongChecksum = bytes.clone();
		wrongChecksum[PAYLOAD_START + 2]++;
		try {
			decode(wrongChecksum);
			fail("checksum");
		} catch (WrongChecksumException expected) {
		}

		// The patient ID, bytes 11 to 14, is BCD: one decimal digit per nibble.
		byte[] badPatientId = bytes.clone();
		badPatientId[14] = 0x7A;
		try {
			decode(badPatientId);
			fail("patient ID");
		} catch (InvalidVstpPacketException expected) {
			assertTrue(expected.getMessage().contains("patient ID"));
		}

		// The 19th payload byte holds amplification (top 3 bits) and sampling rate (low 5 bits).
		byte[] payloadBytes = Arrays.copyOfRange(bytes, PAYLOAD_START,
				bytes.length - VstpPacket.CHECKSUM_LENGTH);
		payloadBytes[18] = (byte) 0xC5;
		VstpCommandPacketPayload payload = new VstpCommandPacketPayload(VstpPacket.newCommandPacket());
		try {
			payload.decodePayload(ByteBuffer.wrap(payloadBytes));
			fail("sampling rate");
		} catch (InvalidVstpPacketException expected) {
			assertTrue(expected.getMessage().contains("sampling rate"));
		}
	}

	public static byte[] ecgPacket() {
		return ecgPacket(VstpDataType.ECG_8CH).encode();
	}

	/** An ECG DATA packet as the recorder sends it; its payload takes the samples when encoded. */
	private static VstpPacket ecgPacket(VstpDataType type) {
		VstpPacket pkt = new VstpPacket();
		pkt.setMasterBit(VstpMasterBit.SLAVE);
		pkt.setCommandBit(VstpCommandBit.DATA);
		pkt.setDataType(type);
		pkt.setPatientId(1);
		pkt.setTimestamp(new Date());
		pkt.setPayload(VstpDataPacketPayload.create(pkt));
		return pkt;
	}

	@Test
	public void ecgGeneratorWritesThePoolsSamplesInOrder() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("data/dataInput.txt"));
		int[] pool = new int[2805];
		for (int i = 0; i < pool.length && i < lines.size(); i++) {
			pool[i] = Integer.parseInt(lines.get(i).trim());
		}

		// Two packets take 4800 values, so the second one wraps around the 2805-value pool.
		int[] samples = new int[2 * 300 * 8];
		int n = 0;
		for (int p = 0; p < 2; p++) {
			VstpPacket pkt = decode(ecgPacket());
			VstpEcgDataPacketPayload payload = (VstpEcgDataPacketPayload) pkt.getPayload();
			assertEquals(VstpCommandBit.DATA, pkt.getCommandBit());
			assertEquals(60, payload.getHeartRate().intValue());
			int[][] points = payload.getECGDataBuffer();
			assertEquals(300, points.length);
			for (int[] point : points) {
				assertEquals(8, point.length);
				for (int value : point) {
					samples[n++] = value;
				}
			}
		}

		// The read index is shared by every payload, so the first sample may be anywhere in the
		// pool; from there the samples follow it in order.
		boolean inOrder = false;
		for (int start = 0; start < pool.length && !inOrder; start++) {
			int[] expected = new int[samples.length];
			for (int i = 0; i < expected.length; i++) {
				expected[i] = pool[(start + i) % pool.length];
			}
			inOrder = Arrays.equals(expected, samples);
		}
		assertTrue("samples follow the pool", inOrder);
		assertTrue("the pool holds a wave", Arrays.stream(samples).distinct().count() > 10);
	}

	@Test
	public void oneChannelEcgPacketKeepsItsLastPointAndItsTemperature() throws Exception {
		VstpPacket sent = ecgPacket(VstpDataType.ECG_1CH);
		VstpEcgDataPacketPayload payload = (VstpEcgDataPacketPayload) sent.getPayload();
		payload.getTemperature().setValue(36.5f);
		byte[] bytes = sent.encode();
		assertEquals(bytes.length - PAYLOAD_START - VstpPacket.CHECKSUM_LENGTH, payload.getLength());

		VstpEcgDataPacketPayload received = (VstpEcgDataPacketPayload) decode(bytes).getPayload();
		int[][] decoded = received.getECGDataBuffer();
		assertEquals(300, decoded.length);
		assertTrue("the last point holds a sample", decoded[299][0] != 0);
		assertTrue(Arrays.deepEquals(payload.getECGDataBuffer(), decoded));
		assertEquals(36.5f, received.getTemperature().getValue(), 0.01f);
		assertNull(received.getSystolicPressure());
	}
}
