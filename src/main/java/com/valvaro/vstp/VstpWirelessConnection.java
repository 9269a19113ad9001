package com.valvaro.vstp;

/**
 * The wireless link the device reports: its access point's MAC address and the signal strength.
 */
public class VstpWirelessConnection {
	private static final int MAC_ADDRESS_LENGTH = 6;

	/**
	 * Filled in place by the command payload decoder.
	 */
	private final byte[] apMacAddress = new byte[MAC_ADDRESS_LENGTH];
	private final VstpPercentageField signalStrength = new VstpPercentageField();

	public byte[] getApMacAddress() {
		return apMacAddress;
	}

	/**
	 * @return the address as six hex pairs, e.g. "00:1A:2B:3C:4D:5E"
	 */
	public String getApMacAddressAsString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < apMacAddress.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", apMacAddress[i]));
		}
		return sb.toString();
	}

	public VstpPercentageField getSignalStrength() {
		return signalStrength;
	}
}
