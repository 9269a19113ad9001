package com.valvaro.vstp;

/**
 * Thrown when the payload checksum of a packet does not match the one it carries.
 */
public class WrongChecksumException extends InvalidVstpPacketException {
	private static final long serialVersionUID = 1L;

	public WrongChecksumException(String message) {
		super(message);
	}
}
