package com.valvaro.vstp;

/**
 * Thrown when bytes or fields do not form a valid VSTP packet. Unchecked, so that the enum
 * decoders can throw it without a throws clause.
 */
public class InvalidVstpPacketException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidVstpPacketException(String message) {
		super(message);
	}

	public InvalidVstpPacketException(String message, Throwable cause) {
		super(message, cause);
	}
}
