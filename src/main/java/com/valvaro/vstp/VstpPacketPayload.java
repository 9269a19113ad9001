package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The payload of a VSTP packet, the bytes between the header and the checksum.
 */
public interface VstpPacketPayload {

	/**
	 * Reads the payload from the frame's position up to its limit.
	 */
	void decodePayload(ByteBuffer frame) throws InvalidVstpPacketException, IOException;

	/**
	 * Writes the payload at the frame's position.
	 */
	void encodePayload(ByteBuffer frame);
}
