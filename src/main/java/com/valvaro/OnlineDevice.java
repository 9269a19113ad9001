/*
 * Holds the last known state of one connected device as a plain mutable record: its identifiers,
 * network address, current mode and data type, packet timestamps, and selected status and ECG
 * values. Every public method is a getter or setter that returns or stores a single field as
 * given, with no checks or conversion, and no method derives one field from another. Callers
 * decide when each field is refreshed. A field not yet set keeps the Java default of 0 or null.
 */
package com.valvaro;

import com.valvaro.vstp.VstpDataType;
import com.valvaro.vstp.VstpDeviceMode;
import com.valvaro.vstp.VstpDevicePosition;
import com.valvaro.vstp.VstpStorageCapacity;

import java.net.SocketAddress;
import java.util.Date;

public class OnlineDevice {
	protected int channelId; //vstpclient注册给服务器的通道ID
	protected int patientId; //用户ID
	protected String deviceId;
	protected int secureRandom;
	/**
	 * Null until setSocketAddress is called; it is typed as the abstract SocketAddress, so code
	 * that needs host and port must check its concrete type first.
	 */
	protected SocketAddress socketAddress;
	
	// the current operation mode of the device, and the data type of its most recent
	// data packet
	protected VstpDataType dataType;
	protected VstpDeviceMode deviceMode;
	
	/**
	 * Both timestamps stay null until first set, so readers must handle null before comparing
	 * times.
	 */
	protected Date lastCommandPacketTime;
	protected Date lastDataPacketTime;
	
	// selected values from the device status
	protected int batteryRemaining;
	/**
	 * Plain ints with no range check here; whatever scale the setter's caller uses is kept
	 * unchanged.
	 */
	protected int signalStrength;
	
	// selected values from the latest ECG status
	protected int amplification;
	protected int samplingRate;
	/**
	 * Bit masks kept as whole ints: the setter here accepts any int, while
	 * VstpAmplifier.setElectrodeImpedanceBits rejects any bit at position 10 or above.
	 */
	protected int channelOverbiasBits;
	protected int electrodeImpedanceBits;
	protected VstpDevicePosition devicePosition;
	/**
	 * These two fields have no accessors in this class, so only subclasses and classes in
	 * com.valvaro can reach them.
	 */
	protected VstpStorageCapacity storageCapacity;
	protected int storageRemaining;	
	
	/**
	 * Null until the first setLastEmergencyCallTime call.
	 */
	protected Date lastEmergencyCallTime;
	
	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getPatientId() {
		return patientId;
	}

	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getSecureRandom() {
		return secureRandom;
	}

	public void setSecureRandom(int secureRandom) {
		this.secureRandom = secureRandom;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public VstpDataType getDataType() {
		return dataType;
	}

	public void setDataType(VstpDataType dataType) {
		this.dataType = dataType;
	}

	public VstpDeviceMode getDeviceMode() {
		return deviceMode;
	}

	public void setDeviceMode(VstpDeviceMode deviceMode) {
		this.deviceMode = deviceMode;
	}

	public Date getLastCommandPacketTime() {
		return lastCommandPacketTime;
	}

	/**
	 * Stores the caller's Date object itself, so changing that Date afterwards also changes the
	 * value held here; the other Date setters behave the same way.
	 */
	public void setLastCommandPacketTime(Date lastCommandPacketTime) {
		this.lastCommandPacketTime = lastCommandPacketTime;
	}

	public Date getLastDataPacketTime() {
		return lastDataPacketTime;
	}

	public void setLastDataPacketTime(Date lastDataPacketTime) {
		this.lastDataPacketTime = lastDataPacketTime;
	}

	public int getBatteryRemaining() {
		return batteryRemaining;
	}

	public void setBatteryRemaining(int batteryRemaining) {
		this.batteryRemaining = batteryRemaining;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	public int getAmplification() {
		return amplification;
	}

	public void setAmplification(int amplification) {
		this.amplification = amplification;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	public int getChannelOverbiasBits() {
		return channelOverbiasBits;
	}

	public void setChannelOverbiasBits(int channelOverbiasBits) {
		this.channelOverbiasBits = channelOverbiasBits;
	}

	public int getElectrodeImpedanceBits() {
		return electrodeImpedanceBits;
	}

	public void setElectrodeImpedanceBits(int electrodeImpedanceBits) {
		this.electrodeImpedanceBits = electrodeImpedanceBits;
	}

	public VstpDevicePosition getDevicePosition() {
		return devicePosition;
	}

	public void setDevicePosition(VstpDevicePosition devicePosition) {
		this.devicePosition = devicePosition;
	}

	public Date getLastEmergencyCallTime() {
		return lastEmergencyCallTime;
	}

	public void setLastEmergencyCallTime(Date lastEmergencyCallTime) {
		this.lastEmergencyCallTime = lastEmergencyCallTime;
	}
}
