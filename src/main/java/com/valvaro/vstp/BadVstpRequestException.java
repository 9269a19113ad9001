package com.valvaro.vstp;

/**
 * Thrown when a well-formed packet asks for something the receiver does not accept.
 */
public class BadVstpRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadVstpRequestException(String message) {
		super(message);
	}
}
