/*
 * Reassembles packets from input that may arrive in arbitrary chunks, using a state machine whose
 * state, declared length and partial frame persist between calls to decode. Each call resumes at
 * the current state and falls through the remaining steps: find the magic bytes, read and discard
 * a two-byte version, read a two-byte length, then collect the body. decode returns the body once
 * complete, otherwise null; bytes already consumed stay consumed, while a step lacking input
 * leaves the buffer position where it was, so the same bytes must be offered again with more
 * appended.
 */
package com.valvaro.vstp;

import java.nio.ByteBuffer;

/**
 * Extracts VSTP frames from a byte array / stream
 */
public class VstpFramer {
	private static final String TAG = "VstpFramer";
	private ByteBuffer frame = null;
	private boolean debug = false;
	private int packetLength = -1;
	private VstpFramerState state = VstpFramerState.SEARCHING_FOR_MAGIC;
	
	private static ByteBuffer magic = ByteBuffer.wrap(VstpPacket.MAGIC);
	private static ByteBuffer magicStart = ByteBuffer.wrap(VstpPacket.MAGIC_START);

	
	public ByteBuffer decode(ByteBuffer vstpBuf) throws Exception {
		switch(state) {
		case SEARCHING_FOR_MAGIC:
			return searchForMagic(vstpBuf);

		case READING_VERSION:
			return readVersion(vstpBuf);

		case READING_LENGTH:
			return readLength(vstpBuf);

		case READING_DATA:
			return readData(vstpBuf);

		default:
			return null;
		}
	}

	private ByteBuffer searchForMagic(ByteBuffer vstpBuf) {
		if (debug) {
			System.out.println("searchForMagic");
		}
		int bytesBeforeMagic = indexOf(vstpBuf, magic);
		if (bytesBeforeMagic < 0) {
			return null;
		}
		
		// indexOf returns an offset relative to the current position
		vstpBuf.position(vstpBuf.position() + bytesBeforeMagic + magic.capacity());
		if (bytesBeforeMagic > 0) {
			System.out.println(String.format("Skipped %d bytes", bytesBeforeMagic));
		}
		state = VstpFramerState.READING_VERSION;
		return readVersion(vstpBuf);
	}

	private ByteBuffer readLength(ByteBuffer vstpBuf) {
		if (debug) {
			System.out.println("readLength");
		}
		if (vstpBuf.remaining() < 2) {
			return null;
		}
		packetLength = VstpPacket.readUnsignedShort(vstpBuf);
		if (debug) {
			System.out.println("pkt len = " + packetLength);
		}
		// The frame is sized to the declared length, so readData completes only when exactly that
		// many body bytes are available.
		frame = ByteBuffer.allocate(packetLength);
		state = VstpFramerState.READING_DATA;
		return readData(vstpBuf);
	}

	private ByteBuffer readVersion(ByteBuffer vstpBuf) {
		if (debug) {
			System.out.println("readVersion");
		}
		if (vstpBuf.remaining() < 2) {
			return null;
		}
		int versionNo1 = VstpPacket.readUnsignedByte(vstpBuf);
		int versionNo2 = VstpPacket.readUnsignedByte(vstpBuf);
		if (debug) {
			System.out.println("version = " + versionNo1 + "." + versionNo2);
		}
		state = VstpFramerState.READING_LENGTH;
		return readLength(vstpBuf);
	}

	private ByteBuffer readData(ByteBuffer vstpBuf) {
		int bytesBeforePattern = indexOf(vstpBuf, magicStart);
			if (debug) {
				System.out.println("readData:" + bytesBeforePattern);
			}
		
		if (bytesBeforePattern >= 0) {
			// Verify the packet length!
			final int actualPacketLength = frame.position() + bytesBeforePattern; 
			// A start pattern beyond the declared length means the body overran it; input is
			// skipped up to the pattern and the framer restarts its magic search.
			if (actualPacketLength > packetLength) {
				System.out.println(String.format("Packet is too long!\n" +
						"Expected packet length: %d bytes\n" +
						"Actual packet length: >= %d bytes",
						packetLength, actualPacketLength));
				System.out.println("All corrupt packets will be discarded");
				vstpBuf.position(vstpBuf.position() + bytesBeforePattern);
				frame = null;
				packetLength = -1;
				state = VstpFramerState.SEARCHING_FOR_MAGIC; 
				return null;
			} else {
				// A pattern before the declared end lies inside this packet's data, so the declared
				// length tells where the packet ends: wait until that many bytes are here.
				int missing = packetLength - frame.position();
				if (vstpBuf.remaining() < missing) {
					return null;
				}
				System.out.println("get last piece: " + missing);
				if (bytesBeforePattern == 16) {
					System.out.println();
				}
				byte[] temp = new byte[missing];
				vstpBuf.get(temp);
				frame.put(temp);
				state = VstpFramerState.SEARCHING_FOR_MAGIC; 
				// duplicate keeps the frame's position, which is at its end after the put, so the
				// caller has to flip or rewind the returned buffer before reading.
				ByteBuffer packet = frame.duplicate();
				frame = null;
				return packet;
			}
		}
		// Without a start pattern the body is taken only when the remaining input exactly equals
		// the missing length; more or fewer bytes return null.
		if (frame.position() + vstpBuf.remaining() == packetLength) {
			// no need to wait for the next packet
			System.out.println("No need to wait for the next packet");
			frame.put(vstpBuf);
			ByteBuffer pkt = frame.duplicate(); 
			frame = null;
			packetLength = -1;
			state = VstpFramerState.SEARCHING_FOR_MAGIC;
			return pkt;
		}
		return null;
	}
	private int getUnsignedByte(ByteBuffer vstpBuf, int pos) {
	    byte b = vstpBuf.get(pos);
	    return b >= 0 ? b : b + 256;
	}
	/**
	 * Compares with absolute gets, so neither buffer's position moves; returns the match offset
	 * from haystack's position, e.g. needle AB in remaining 00 AB gives 1, or -1 when no complete
	 * match fits before the limit.
	 */
	private static int indexOf(ByteBuffer haystack, ByteBuffer needle) {
		int needleIndex;
		int haystackIndex;

		for (int i = haystack.position(); i < haystack.limit(); i++) {
			haystackIndex = i;
			for (needleIndex = 0; needleIndex < needle.capacity(); needleIndex++) {
				if (haystack.get(haystackIndex) != needle.get(needleIndex)) {
					break;
				} else {
					haystackIndex++;
					if (haystackIndex == haystack.limit() &&
							needleIndex != needle.capacity() - 1) {
						return -1;
					}
				}
			}
			if (needleIndex == needle.capacity()) {
				return i-haystack.position();
			}
		}
		return -1;
	}

	
	private enum VstpFramerState {
		SEARCHING_FOR_MAGIC,
		READING_VERSION,
		READING_LENGTH,
		READING_DATA
	}
}
