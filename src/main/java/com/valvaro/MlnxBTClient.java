/*
 * Keeps one shared device record and links the app to BluetoothService. The connection state is an
 * int kept in the default SharedPreferences under "state", so the service and any screen read the
 * same value. The three-argument state setter also broadcasts BT_STATE_CHANGE_ACTION. start and
 * disconnect start and stop the service, and connectDevice asks it to connect by broadcast. Values
 * that BluetoothService parses from packets come back through the setters and the on... methods,
 * on the service's reading thread, and are passed to the one registered MlnxEventListener.
 */
package com.valvaro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valvaro.vstp.VstpAmplification;
import com.valvaro.vstp.VstpDataType;
import com.valvaro.vstp.VstpDeviceMode;
import com.valvaro.vstp.VstpDevicePosition;
import com.valvaro.vstp.VstpSamplingRate;
import com.valvaro.vstp.VstpStorageCapacity;

public class MlnxBTClient extends OnlineDevice {

	private static MlnxBTClient client;
	
	/**
	 * Created on the first call only, so initDevice sets its defaults once, and values that
	 * register later stores stay in place for every later connection.
	 */
	public static MlnxBTClient getClient() {
		if (client == null) {
			client = new MlnxBTClient();
			client.initDevice();
		}
		
		return client;
	}
	
	/**
	 * These defaults go into Answer packets until a Register packet or a setter replaces them; for
	 * example, patientId 1 is sent back until setPatientId changes it.
	 */
	private void initDevice() {
		deviceId = "BLUETOOTHDEFAULT";
		patientId = 1;
		dataType = VstpDataType.ECG_8CH;
		amplification = VstpAmplification._1X.getValue();
		samplingRate = VstpSamplingRate._300Hz.getValue();
		storageCapacity = VstpStorageCapacity._64MB;
		storageRemaining = 100;
		deviceMode = VstpDeviceMode.ECG_ADVANCED_WITH_SPIKE_DETECT;
	}
	
	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	@Override
	public int getPatientId() {
		return patientId;
	}

	@Override
	public VstpDataType getDataType() {
		return dataType;
	}

	@Override
	public void setDataType(VstpDataType dataType) {
		this.dataType = dataType;
	}
	
	//////////////////////////////////////////////////////
	// 对应**BT蓝牙**功能
	private static final String TAG = "MlnxBTClient";
	/**
	 * BT_STATE_NONE is 0, the same value getIntPref returns when nothing is saved, so a state
	 * never written reads as none.
	 */
	public static final int BT_STATE_NONE = 0;
	public static final int BT_STATE_LISTEN = 1;
	public static final int BT_STATE_CONNECTING = 2;
	public static final int BT_STATE_CONNECTED = 3;
	public static final String STATE = "state";
	// 连接蓝牙设备广播
	public static final String CONNECT_ACTION = "com.valvaro.CONNECT_ACTION";
	// 蓝牙连接目标设备参数
	public static final String BT_DEVICE_ADDRESS = "dev_addr";
	// 蓝牙连接状态修改广播
	public static final String BT_STATE_CHANGE_ACTION = "com.valvaro.STATE_CHANGE_ACTION";
	public static final String BT_STATE = "state";
	public static final String BT_STATE_CHANGE_MSG = "state_change_msg";
	private MlnxEventListener eventListener;
	private Intent serviceIntent;
	private int battery;
	private int electrode;
	
	public static int getBTServiceState(Context ctx) {
		return getIntPref(ctx, STATE);
	}

	/**
	 * Saves the state without a broadcast; the service uses this to reset to none when it starts.
	 */
	public static void setBTServiceState(Context ctx, int state) {
		setIntPref(ctx, STATE, state);
	}
	
	/**
	 * The save comes before the broadcast, so a receiver that calls getBTServiceState sees the new
	 * state; the message extra is left out when msg is null.
	 */
	public static void setBTServiceState(Context ctx, int state, String msg) {
		setIntPref(ctx, STATE, state);
		Intent intent = new Intent(BT_STATE_CHANGE_ACTION);
		if (msg != null) {
			intent.putExtra(BT_STATE_CHANGE_MSG, msg);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * 从默认的share Preference中读取整型值
	 * 
	 * @param ctx
	 * @param key
	 * @return
	 */
	private static int getIntPref(Context ctx, String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return sp.getInt(key, 0);
	}

	/**
	 * 保存整型值到默认的share Preference中
	 * 
	 * @param ctx
	 * @param key
	 * @param value
	 */
	private static void setIntPref(Context ctx, String key, int value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is in place before the broadcast that may
		// follow.
		editor.commit();
	}
	
	/**
	 * 打开连接蓝牙服务
	 * @param ctx
	 */
	public void start(Context ctx) {
		Log.i(TAG, "connect bluetooth");
		serviceIntent = new Intent(ctx, BluetoothService.class);
		ctx.startService(serviceIntent);
	}
	
	public void disconnect(Context ctx) {
		Log.i(TAG, "disconnect bluetooth");
		serviceIntent = new Intent(ctx, BluetoothService.class);
		ctx.stopService(serviceIntent);
	}
	
	/**
	 * The service's receiver exists only after start has run onStartCommand, so call start first
	 * or the address goes nowhere; setPackage keeps delivery inside this app, which the
	 * not-exported receiver needs.
	 */
	public void connectDevice(Context ctx, String address) {
		Log.i(TAG, "connect device " + address);
		Intent intent = new Intent(CONNECT_ACTION);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra(BT_DEVICE_ADDRESS, address);
		ctx.sendBroadcast(intent);
	}
	
	// 通知VSTP解析结果给监听者
	public void onECGSignalUpdate(ECGSignal ch) {
		Log.i(TAG, "onECGSignalUpdate");
		if (eventListener != null) {
			eventListener.onECGSignalUpdate(ch);
		} else {
			Log.e(TAG, "eventListener is null");
		}
	}
	
	// 通知心率更新给监听者
	public void onHeartRateUpdate(int heartrate) {
		if (eventListener != null) {
			eventListener.onHeartRateUpdate(heartrate);
		} else {
			Log.e(TAG, "eventListener is null");
		}
	}
	
	@Override
	public void setBatteryRemaining(int batteryRemaining) {
		// 如果电量发生改变，则更新Activity
		if (this.batteryRemaining != batteryRemaining) {
			onBatteryRemainingChanged(batteryRemaining);
		}
		
		this.batteryRemaining = batteryRemaining;
	}
	
	public void onBatteryRemainingChanged(int newBattery) {
		if (eventListener != null) {
			eventListener.onBatteryRemainingChanged(newBattery);
		} else {
			Log.e(TAG, "eventListener is null");
		}
	}

	@Override
	public void setElectrodeImpedanceBits(int electrodeImpedanceBits) {
		// This works the same way as the battery check, comparing the whole bit mask, so a change
		// in any single electrode bit notifies the listener.
		if (this.electrodeImpedanceBits != electrodeImpedanceBits) {
			onElectrodeChanged(electrodeImpedanceBits);
		}
		
		this.electrodeImpedanceBits = electrodeImpedanceBits;
	}
	
	public void onElectrodeChanged(int newElectrode) {
		if (eventListener != null) {
			eventListener.onElectrodeChanged(newElectrode);
		} else {
			Log.e(TAG, "eventListener is null");
		}
	}
	
	@Override
	public void setDevicePosition(VstpDevicePosition devicePosition) {
		// The compare uses !=, so a change is reported when the stored reference differs from the
		// new one.
		if (this.devicePosition != devicePosition) {
			onDevicePositionChanged(devicePosition);
		}
		this.devicePosition = devicePosition;
	}
	
	public void onDevicePositionChanged(VstpDevicePosition newPos) {
		if (eventListener != null) {
			eventListener.onDevicePositionChanged(newPos);
		} else {
			Log.e(TAG, "eventListener is null");
		}
	}
	
	@Override
	public int getAmplification() {
		return amplification;
	}

	@Override
	public void setAmplification(int amplification) {
		this.amplification = amplification;

	}

	@Override
	public int getSamplingRate() {
		return samplingRate;
	}

	@Override
	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;

	}

	public void setStorageCapacity(VstpStorageCapacity storageCapacity) {
		this.storageCapacity = storageCapacity;

	}

	public VstpStorageCapacity getStorageCapacity() {
		return storageCapacity;
	}

	public void setStorageRemaining(int storageRemaining) {
		this.storageRemaining = storageRemaining;

	}

	public int getStorageRemaining() {
		return storageRemaining;
	}
	

	/**
	 * Only one listener is kept; a new call replaces the last one, and null stops events from
	 * reaching any listener.
	 */
	public void setOnEventListener(MlnxEventListener listener) {
		eventListener = listener;
	}

}
