package com.valvaro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valvaro.vstp.BadVstpRequestException;
import com.valvaro.vstp.VstpCommandBit;
import com.valvaro.vstp.VstpCommandPacketPayload;
import com.valvaro.vstp.VstpCommandType;
import com.valvaro.vstp.VstpEcgDataPacketPayload;
import com.valvaro.vstp.VstpFramer;
import com.valvaro.vstp.VstpMasterBit;
import com.valvaro.vstp.VstpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

/**
 * Keeps at most one connecting thread and one transfer thread at a time; connection state lives in
 * shared preferences through MlnxBTClient, not in fields of this service.
 */
public class BluetoothService extends Service {

	private static final String TAG = "BtClient";
	public static final String BT_STATE = "state";
	// 调试信息的开关
	private static final boolean D = true;

	// 蓝牙适配器对象
	private BluetoothAdapter mBluetoothAdapter;

	// 连接线程，连接设备时创建
	private ConnectThread mConnectThread;
	// 数据传输线程，连接成功后创建
	private ConnectedThread mConnectedThread;
	// 连接设备的唯一识别码
	private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// VSTP接收缓存大小: 100K
	private static final int VSTPBUF_SIZE = 102400;
	private MlnxBTClient btClient;
	/**
	 * Starts at 255, so the first packet reporting any other heart rate (say 72) notifies the
	 * listener; a second packet with 72 does not.
	 */
	private int heartrate = 255;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound; activities reach it
		// through broadcasts.
		return null;
	}
	
	/**
	 * 启动蓝牙服务，重置连接状态并注册连接广播的接收器
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "start bluetooth service");
		// 获取蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// 根据公开的连接状态默认值，设置状态默认值
		MlnxBTClient.setBTServiceState(this, MlnxBTClient.BT_STATE_NONE);
		
		// 注册广播接收器，监听从Activity发来的广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(MlnxBTClient.CONNECT_ACTION);
		// From TIRAMISU on, RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this
		// app, which connectDevice sends with its own package set. Before it, the sender must hold
		// the app's signature permission that AndroidManifest.xml declares.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(sysCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sysCastReceiver, filter, getPackageName() + ".permission.CONNECT_DEVICE", null);
		}
		
		btClient = MlnxBTClient.getClient();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 用于接收来自Activity的广播
	 */
	private BroadcastReceiver sysCastReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent in) {
			Log.i(TAG, "receive system broadcast");
			if (in.getAction().equals(MlnxBTClient.CONNECT_ACTION)) {
				// 设备连接广播。如果接收到该广播，表示Activity已经选定蓝牙设备，这里执行连接动作
                Bundle bundle = in.getExtras();
                // 获取到绑定的蓝牙设备
                String address = bundle.getString(MlnxBTClient.BT_DEVICE_ADDRESS);
                // getRemoteDevice needs a valid hardware address string; any other fails the
                // attempt as a refused connect does.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                	start();
                	connectionFailed();
                	return;
                }
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Both threads are torn down first so that connect() begins with no earlier
				// attempt or transfer still running.
				start();
				// 连接设备
				connect(device);
			}
		}
	}; 

	/**
	 * Cancels both threads but leaves the stored state unchanged.
	 */
	private synchronized void start() {
		if (D)
			Log.d(TAG, "start");

		// 取消试图建立连接的线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// 取消任何正在运行的线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * 建立蓝牙连接
	 * @param device
	 */
	private synchronized void connect(BluetoothDevice device) {
		if (D)
			Log.d(TAG, "connect to: " + device);
		// An earlier attempt is cancelled here only while the stored state reads CONNECTING; on
		// the receiver path start() has already cleared it.
		if (MlnxBTClient.getBTServiceState(this) == MlnxBTClient.BT_STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}	
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// 开启线程连接设备
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setBTState(MlnxBTClient.BT_STATE_CONNECTING, null);
	}

	/**
	 * 开启线程用于管理已连接的蓝牙连接
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		if (D)
			Log.d(TAG, "connected");

		// 取消连接线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// 取消数据传输线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// 开始数据传输线程
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// 更新Activity状态
		setBTState(MlnxBTClient.BT_STATE_CONNECTED, device.getName());
	}

	// 停止连接服务
	private synchronized void stop() {
		if (D)
			Log.d(TAG, "stop bluetooth service");

		// 取消连接线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// 取消数据传输线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		// Broadcasts NONE with no message before the receiver is removed.
		setBTState(MlnxBTClient.BT_STATE_NONE, null);
		// 取消注册接收广播
		unregisterReceiver(sysCastReceiver);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		stop();
		super.onDestroy();
	}
	
	/**
	 * 连接线程，用于连接蓝牙设备
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		/**
		 * The socket is created here, not in run(), so cancel() can close it before or during
		 * connect().
		 */
		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			// 获取连接蓝牙设备的socket
			try {
				tmp = device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "BEGIN mConnectThread");
			setName("ConnectThread");

			// 取消设备搜索，进行连接
			mBluetoothAdapter.cancelDiscovery();
			// A socket that could not be created fails the attempt.
			if (mmSocket == null) {
				connectionFailed();
				return;
			}
			// 尝试连接，如果出现错误，则关闭socket
			try {
				// Discovery is cancelled first because an active scan slows RFCOMM connects;
				// connect() blocks until it succeeds, fails, or cancel() closes the socket.
				mmSocket.connect();
			} catch (IOException e) {
				// 连接失败. An attempt that was cancelled leaves the state to whoever cancelled it.
				synchronized (BluetoothService.this) {
					if (mConnectThread == this) {
						connectionFailed();
					}
				}
				// 关闭SOCKET
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG, "unable to close() socket during connection failure", e2);
				}
				return;
			}

			// 重置connectThread
			synchronized (BluetoothService.this) {
				// Cleared under the service lock before connected(), so connected() does not
				// cancel this thread and close the socket it is about to hand over.
				mConnectThread = null;
			}
			
			// 开始进行数据传输
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			Log.i(TAG, "cancel connect socket");
			try {
				// Closing the socket makes a blocked connect() throw.
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	
	/**
	 * Stores the state and broadcasts BT_STATE_CHANGE_ACTION; a null msg sends the broadcast
	 * without the message extra.
	 */
	private synchronized void setBTState(int state, String msg) {
		Log.i(TAG, state + ":" + msg);
		MlnxBTClient.setBTServiceState(this, state, msg);
	}
	
	public synchronized int getBTState() {
		return MlnxBTClient.getBTServiceState(this);
	}

	/** 
	 * 用于处理连接失败
	 */
	private void connectionFailed() {
		setBTState(MlnxBTClient.BT_STATE_NONE, "连接尝试失败，请重试！");
	}

	/**
	 * 用于处理连接中断
	 */
	private void connectionLost() {
		setBTState(MlnxBTClient.BT_STATE_NONE, "连接断开");
	}

	/**
	 * 数据传输线程，用于管理连接及数据传输
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		// Debugging
		private static final boolean DEBUG_BLUETOOTH_RAW = false;
		// VSTP数据包接收缓存, one per connection so no other thread or connection writes to it
		private final ByteBuffer vstpBuf = ByteBuffer.allocate(VSTPBUF_SIZE);

		private Date lastTsp;
		// 病人体位
		private Integer patientPose = 0xfe;
		
		/**
		 * If the streams cannot be obtained they stay null.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			Log.d(TAG, "create ConnectedThread");
			mmSocket = socket;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// 获取蓝牙设备的输入输出流
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * Cleared by cancel(), which also closes the socket so that a blocked read() fails.
		 */
		public volatile boolean isRunning;
		@Override
		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			// 用于存储从InputStream中读入的报文字节
			byte[] buffer = new byte[5 * 1024];
			// 解包工具类
			VstpFramer framer = new VstpFramer();
			VstpPacket pkt = null;
			ByteBuffer frame = null;
			// 读入到的报文字节数
			int len;
			isRunning = true;
			// 接收数据
			while (isRunning) {
				// Each pass lets the framer take at most one frame, then compacts so any partial
				// frame stays at the front. It reads more bytes only when the last pass took none.
				try {
					if (frame == null) {
						// 读入报文
						len = mmInStream.read(buffer);
						Log.v(TAG, "receive bluetooth data " + len);
						// 拷贝字节到VSTP接收缓存
						vstpBuf.put(buffer, 0, len);
					}
					// 把buffer转换为读模式，position指针归0
					vstpBuf.flip();
					// 从vstpBuf中解包
					frame = framer.decode(vstpBuf);
					// 清空已解包的数据, compact之后position指针为
					// remaining的位置。
					// limit设置为buffer的容量
					vstpBuf.compact();
					// Null means no complete frame is buffered yet.
					if (frame != null) {
						// 把解包出来的frame转换为读模式
						frame.flip();
						pkt = new VstpPacket();
						pkt.decode(frame);
						// 解析VSTP包数据
						parseVstpPacket(pkt);
					}
				} catch (IOException e) {
					// Only an IOException ends the loop; it reports the loss unless cancel() closed
					// the socket.
					Log.e(TAG, "disconnected", e);
					if (isRunning) {
						connectionLost();
					}
					break;
				} catch (Exception e1) {
					// Any other failure from decoding or parsing is printed and reading continues.
					e1.printStackTrace();
				}
			}
			try {
				// Reached after cancel() or a lost connection; cancel() has closed it already.
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		private void parseVstpPacket(VstpPacket pkt) throws ValvaRoException {
			Log.i(TAG, pkt.toString());
			// 根据VSTP报文的类型进行相应处理
			switch (pkt.getCommandBit()) {
			// 处理控制命令
			case COMMAND:
				parseCommand(pkt);
				break;
			case DATA:
				parseData(pkt);
				break;
			default:
				break;
			}
		}
		
		/**
		 * An ECG update is sent only when the payload holds sample buffers; heart rate is sent
		 * only when it differs from the last value.
		 */
		public void readVstpDataPacket(VstpPacket pkt) throws ValvaRoException {
			VstpEcgDataPacketPayload payload = (VstpEcgDataPacketPayload) pkt.getPayload();
			int buffers[][] = payload.getECGDataBuffer();
			if (buffers != null) {
				ECGSignal ch = new ECGSignal(buffers);
				ch.setTimestamp(pkt.getTimestamp().getTime());
				btClient.onECGSignalUpdate(ch);
			}
			if (heartrate != payload.getHeartRate()) {
				heartrate = payload.getHeartRate();
				btClient.onHeartRateUpdate(heartrate);
			}
		}

		/**
		 * 处理接收到的数据
		 */
		private void parseData(VstpPacket pkt) throws ValvaRoException {
			Log.i(TAG, "parseData");
			readVstpDataPacket(pkt);
		}
		
		/**
		 * 处理接收到的命令
		 */
		private void parseCommand(VstpPacket pkt) {
			Log.i(TAG, "parseCommand:" + pkt.getCommandType());
			Log.i(TAG, pkt.toString());
			// REGISTER, ANSWER and CONFIGURE packets all get the same handling and reply; other
			// command types are ignored.
			switch (pkt.getCommandType()) {
			case REGISTER:
			case ANSWER:
			case CONFIGURE:
				register(pkt);
				break;
			}
		}

		public void write(byte[] buffer) {
			write(buffer, buffer.length);
		}

		/**
		 * Registers the device ID of the packet, updates the device state from
		 * the command payload with a new secure random and sends an Answer
		 * packet back to the device.
		 * 
		 * @param pkt
		 *            the Register VSTP packet
		 * @throws BadVstpRequestException
		 *             if this method was called with an invalid Register VSTP
		 *             packet
		 */
		public void register(VstpPacket pkt) {
			String newDeviceId = String.valueOf(pkt.getDeviceId());
			if (newDeviceId == null) {
				throw new BadVstpRequestException(
						"Invalid Register packet - missing device ID");
			}

			btClient.setDeviceId(newDeviceId);

			// A fresh secure random is stored on every register and sent back in the reply below.
			btClient.setSecureRandom(VstpPacket.generateSecureRandom());
			btClient.setLastCommandPacketTime(new Date());
			// The payload must be a VstpCommandPacketPayload; any other type throws
			// ClassCastException, which the read loop prints before reading on.
			VstpCommandPacketPayload commandPayload = (VstpCommandPacketPayload) pkt
					.getPayload();
			btClient.setBatteryRemaining(commandPayload.getBatteryRemaining()
					.getValue());
			btClient.setSignalStrength(commandPayload.getWirelessConnection()
					.getSignalStrength().getValue());
			btClient.setAmplification(commandPayload.getAmplifier()
					.getAmplification().getValue());
			btClient.setSamplingRate(commandPayload.getAmplifier()
					.getSamplingRate().getValue());
			btClient.setChannelOverbiasBits(commandPayload.getChannelOverbiasBits());
			btClient.setElectrodeImpedanceBits(commandPayload.getAmplifier().getElectrodeImpedanceBits());
			btClient.setDevicePosition(commandPayload.getDevicePosition());
			
			Log.i(TAG,
					String.format("Updated device %s (patientId=%d)",
							btClient.getDeviceId(),
							btClient.getPatientId()));
			Log.d(TAG, "Generated secure random");

			// The received packet is reused as the ANSWER; this method changes only the fields set
			// below.
			pkt.setMasterBit(VstpMasterBit.MASTER);
			pkt.setCommandType(VstpCommandType.ANSWER);
			pkt.setDataType(btClient.getDataType());
			pkt.setDeviceMode(btClient.getDeviceMode());
			pkt.setPatientId(btClient.getPatientId());
			pkt.setSecureRandom(btClient.getSecureRandom());
			// The same time that was recorded on btClient above.
			pkt.setTimestamp(btClient.getLastCommandPacketTime());
			write(pkt.encode());
		}

		/**
		 * Sends the buffer to the output stream of the connected Bluetooth
		 * device.
		 * 
		 * @param buffer
		 *            the content to send to output stream
		 * @param size
		 *            the number of bytes in the buffer to send
		 */
		public void write(byte[] buffer, int size) {
			try {
				// Write failures are only logged; callers are not told.
				mmOutStream.write(buffer, 0, size);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			Log.i(TAG, "cancel connected socket");
			isRunning = false;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
	

	/**
	 * COMMAND packets are named by command type and other packets by data type, e.g. "REGISTER
	 * packet".
	 */
	private static String getPacketName(VstpPacket packet) {
		return String.format("%s packet",
				packet.getCommandBit() == VstpCommandBit.COMMAND ? packet
						.getCommandType() : packet.getDataType());
	}

	/**
	 * Throws when the packet's secure random differs from the one stored for the device.
	 */
	private static void checkSecureRandom(OnlineDevice onlineDevice,
			VstpPacket packet) throws BadVstpRequestException {
		int secureRandom = packet.getSecureRandom();
		int expectedSecureRandom = onlineDevice.getSecureRandom();
		if (secureRandom != expectedSecureRandom) {
			throw new BadVstpRequestException(String.format(
					"Invalid %s - incorrect secure random %X (expected %X)",
					getPacketName(packet), secureRandom, expectedSecureRandom));
		}
	}
	
}
