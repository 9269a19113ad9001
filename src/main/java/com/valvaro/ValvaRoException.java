package com.valvaro;

/**
 * Thrown when a received packet cannot be handled.
 */
public class ValvaRoException extends Exception {
	private static final long serialVersionUID = 1L;
}
