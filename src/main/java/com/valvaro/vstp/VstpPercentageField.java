package com.valvaro.vstp;

/**
 * A percentage carried in one byte, such as the battery remaining or the signal strength.
 */
public class VstpPercentageField {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value + "%";
	}
}
