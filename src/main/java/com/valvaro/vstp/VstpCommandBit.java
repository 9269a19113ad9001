package com.valvaro.vstp;

/**
 * Tells whether a packet carries a command or data. Bit 0x40 of the packet type byte, set for a
 * command.
 */
public enum VstpCommandBit
{
	COMMAND		("Command"),
	DATA		("Data");

	private String description;
	private static final int BITMASK = 0x40;

	VstpCommandBit(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return description;
	}

	public static int encode(int packetType, VstpCommandBit commandBit)
	{
		switch (commandBit)
		{
		case COMMAND:
			packetType |= BITMASK;
			break;
		case DATA:
			packetType &= ~BITMASK;
			break;
		}
		return packetType;
	}

	public static VstpCommandBit decode(int packetType)
	{
		return 	(packetType & BITMASK) != 0
				? COMMAND
						: DATA;
	}
}
