package com.valvaro;

/**
 * The ECG samples of one data packet, indexed [point][channel], and the packet's time in
 * milliseconds.
 */
public class ECGSignal {
	private final int[][] data;
	private long timestamp;

	public ECGSignal(int[][] data) {
		this.data = data;
	}

	public int[][] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
