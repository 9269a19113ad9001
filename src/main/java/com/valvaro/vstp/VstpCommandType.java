package com.valvaro.vstp;

/**
 * The command type of a VSTP command packet, as well as its numeric code and
 * its human-friendly description.
 * 
 */
public enum VstpCommandType {
	/**
	 * Every code must fit in the four bits covered by BITMASK.
	 */
	NON_COMMAND (0x00, "Non-Command"),
	REGISTER    (0x01, "Register"),
	ANSWER      (0x02, "Answer"),
	CONFIGURE   (0x03, "Configure"),
	PING		(0x04, "Ping");
	
	/**
	 * Initialize a new VSTP command type.
	 * 
	 * @param code The command type code
	 * @param description A human-friendly description of the command type
	 */
	private VstpCommandType(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}

	/**
	 * Given a VSTP packet type, encode the specified command type into it.
	 * 
	 * @param packetType VSTP packet type
	 * @param commandType VSTP command type
	 * @return The VSTP packet type with the command type encoded into it
	 */
	public static int encode(int packetType, VstpCommandType commandType) {
		// Only the low four bits are replaced and the rest of packetType is kept: encode(0x25,
		// PING) gives 0x24.
		packetType &= ~BITMASK;
		packetType |= commandType.code;
		return packetType;
	}
	
	/**
	 * Extract a command type code from a VSTP packet type.
	 * 
	 * @param packetType The packet type field for a VSTP packet.
	 * @return The VstpCommandType in the packet type.
	 * @throws InvalidVstpPacketException If there is no match.
	 */
	public static VstpCommandType decode(int packetType) throws InvalidVstpPacketException {
		// Bits above the low four are ignored. Codes 5 to 15 match nothing and throw.
		int code = packetType & BITMASK;
		for (VstpCommandType commandType : values()) {
			if (commandType.code == code) {
				return commandType;
			}
		}
		
		throw new InvalidVstpPacketException(String.format("Invalid command type: %x", code));
	}
	/**
	 * The command type code
	 */
	private int code;
	
	/**
	 * A human-friendly description of the command type.
	 */
	private String description;
	
	/**
	 * The bitmask for the command type field.
	 */
	private static final int BITMASK = 0xF;
}
