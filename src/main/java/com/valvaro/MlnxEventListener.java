/*
 * Callbacks for values parsed from incoming packets, passed on by MlnxBTClient on the Bluetooth
 * reading thread; subclasses must implement all five.
 */
package com.valvaro;

import com.valvaro.vstp.VstpDevicePosition;

/**
 * 当接收到数据包，各业务的监听事件
 *
 */
public abstract class MlnxEventListener {
	
	public abstract void onECGSignalUpdate(ECGSignal ch);
	public abstract void onHeartRateUpdate(int heartrate);
	public abstract void onBatteryRemainingChanged(int newBattery);
	public abstract void onElectrodeChanged(int newImpedance);
	public abstract void onDevicePositionChanged(VstpDevicePosition newPos);

}
