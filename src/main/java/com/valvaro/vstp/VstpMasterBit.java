package com.valvaro.vstp;

/********************************************************************
 *
 * @brief	VstpMasterBit is used in the Vstp packet header
 *			to indicate whether a packet is from the Master, side
 *			or the Slave side.
 *
 *******************************************************************/
public enum VstpMasterBit
{
	/*************************************
	 *  Packet Constants
	 ************************************/
	MASTER		("Master"),
	SLAVE		("Slave");

	private String description;
	private static final int BITMASK = 0x80;

	VstpMasterBit(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return description;
	}

	public static int encode(int packetType, VstpMasterBit masterBit)
	{
		switch (masterBit)
		{
		case MASTER:
			packetType |= BITMASK;
			break;
		case SLAVE:
			packetType &= ~BITMASK;
			break;
		}
		return packetType;
	}

	public static VstpMasterBit decode(int packetType)
	{
		return 	(packetType & BITMASK) != 0
				? MASTER
						: SLAVE;
	}
}
