/*
 * Each test begins with setup that registers a receiver for state-change messages, resets the
 * shared client's device fields and listener, stores CONNECTED as the state and then starts the
 * service. Tests connect through the client, feed VSTP bytes into the shadow socket's input feeder
 * and read the service's replies from its output sink. Waits go through await, because the service
 * works apart from the test thread and broadcasts land on the main looper. The static helpers
 * start, await, readPacket and endConnection, with ADDRESS and NAME, are also used by
 * BluetoothServiceExample.
 */
package com.valvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valvaro.vstp.VstpCommandType;
import com.valvaro.vstp.VstpDevicePosition;
import com.valvaro.vstp.VstpMasterBit;
import com.valvaro.vstp.VstpPacket;
import com.valvaro.vstp.VstpPacketTest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * BluetoothService as an app and Android join it: MlnxBTClient sends the intents, Robolectric hosts
 * the service, and the shadow Bluetooth socket plays the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	/**
	 * NAME is the message a successful connect broadcasts, which connect() waits for.
	 */
	static final String ADDRESS = "00:11:22:33:AA:BB";
	static final String NAME = "ECG-Recorder";

	private Application app;
	private MlnxBTClient client;
	private ServiceController<BluetoothService> service;
	private BluetoothSocket btSocket;
	private ShadowBluetoothSocket socket;
	/** Messages of the state-change broadcasts, "" for one without a message. */
	private final List<String> messages = new ArrayList<>();
	/** What the listener was told, in order. */
	private final List<Object> events = new CopyOnWriteArrayList<>();

	/** The app's part: a listener, the service started, and a receiver for state changes. */
	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		// Registered before the service starts, so every state broadcast from the first one on is
		// recorded.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String msg = intent.getStringExtra(MlnxBTClient.BT_STATE_CHANGE_MSG);
				// A broadcast without a message is kept as "", which the disconnect test waits
				// for.
				messages.add(msg == null ? "" : msg);
			}
		}, new IntentFilter(MlnxBTClient.BT_STATE_CHANGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		client = MlnxBTClient.getClient();
		// The shared device record starts each test as the app first finds it.
		client.setOnEventListener(null);
		client.setBatteryRemaining(0);
		client.setElectrodeImpedanceBits(0);
		client.setDevicePosition(null);
		client.setOnEventListener(new MlnxEventListener() {
			public void onECGSignalUpdate(ECGSignal ch) { events.add(ch); }
			public void onHeartRateUpdate(int heartrate) { events.add("heart rate " + heartrate); }
			public void onBatteryRemainingChanged(int newBattery) { events.add("battery " + newBattery); }
			public void onElectrodeChanged(int newImpedance) { events.add("electrodes " + newImpedance); }
			public void onDevicePositionChanged(VstpDevicePosition newPos) { events.add("position " + newPos); }
		});
		// Set to CONNECTED on purpose, so the first test can show that starting the service stores
		// NONE over it.
		MlnxBTClient.setBTServiceState(app, MlnxBTClient.BT_STATE_CONNECTED);

		service = start(app);

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		// A random UUID; this socket's shadow is the recorder end that the tests feed and drain.
		btSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket = shadowOf(btSocket);
	}

	/** Android's part of start: the service that MlnxBTClient asked for is created and started. */
	static ServiceController<BluetoothService> start(Application app) {
		MlnxBTClient.getClient().start(app);
		// The client only requests the service; the recorded intent is built into a real service,
		// created and started with flags 0 and start ID 1.
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the main looper, where broadcasts arrive, until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Fails after ten seconds; each round idles the main looper so queued broadcasts run, then
		// sleeps to let the service's work go on.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle delivers anything posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads one packet that the service wrote: magic, version, length, then what it counts. */
	static byte[] readPacket(InputStream sink) throws Exception {
		DataInputStream in = new DataInputStream(sink);
		// Waiting through await keeps the looper running until the 8-byte prefix is there.
		await(() -> sink.available() >= 8);
		byte[] head = new byte[8];
		in.readFully(head);
		// Bytes 6 and 7 give the count of bytes that follow, big-endian; 0x01 0x2C means 300 more,
		// so the packet array is 308 long.
		int length = ((head[6] & 0xff) << 8) | (head[7] & 0xff);
		byte[] packet = Arrays.copyOf(head, 8 + length);
		in.readFully(packet, 8, length);
		return packet;
	}

	private void connect() throws Exception {
		client.connectDevice(app, ADDRESS);
		await(() -> messages.contains(NAME));
	}

	private int state() {
		return MlnxBTClient.getBTServiceState(app);
	}

	@Test
	public void startStoresNoneAndRegistersTheConnectReceiver() {
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(MlnxBTClient.CONNECT_ACTION)));
	}

	@Test
	public void connectReachesConnectedWithTheDeviceName() throws Exception {
		// Holding connect open makes the CONNECTING state observable before the connection
		// completes.
		socket.blockConnect();
		client.connectDevice(app, ADDRESS);
		await(() -> state() == MlnxBTClient.BT_STATE_CONNECTING);

		socket.unblockConnect();
		await(() -> messages.contains(NAME));
		assertEquals(MlnxBTClient.BT_STATE_CONNECTED, state());
		assertTrue(btSocket.isConnected());
	}

	@Test
	public void refusedConnectGivesNoneWithItsMessage() throws Exception {
		// The shadow socket's connect() throws once the socket is closed.
		socket.setConnectException(new IOException("refused"));
		btSocket.close();
		client.connectDevice(app, ADDRESS);

		// Waits for the message the failed attempt broadcasts, then checks that the state fell
		// back to NONE.
		await(() -> messages.contains("连接尝试失败，请重试！"));
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
	}

	@Test
	public void registerUpdatesTheDeviceAndIsAnswered() throws Exception {
		connect();
		socket.getInputStreamFeeder().write(VstpPacketTest.registerPacket());
		VstpPacket answer = VstpPacketTest.decode(readPacket(socket.getOutputStreamSink()));

		// The expected values are those registerPacket sets; amplification 6 and CHEST are not set
		// there yet arrive with the packet.
		assertEquals("REC-0042", client.getDeviceId());
		assertEquals(87, client.getBatteryRemaining());
		assertEquals(90, client.getSignalStrength());
		assertEquals(500, client.getSamplingRate());
		assertEquals(6, client.getAmplification());
		assertEquals(0x05, client.getChannelOverbiasBits());
		assertEquals(0x201, client.getElectrodeImpedanceBits());
		assertEquals(VstpDevicePosition.CHEST, client.getDevicePosition());
		// 0x201 is 513 in decimal, the form the listener's event string uses.
		assertTrue(events.containsAll(Arrays.asList("battery 87", "electrodes 513", "position Chest")));

		assertEquals(VstpMasterBit.MASTER, answer.getMasterBit());
		assertEquals(VstpCommandType.ANSWER, answer.getCommandType());
		// The answer carries the patient ID, data type and secure random value the client holds.
		assertEquals(client.getPatientId(), answer.getPatientId());
		assertEquals(client.getDataType(), answer.getDataType());
		assertEquals(client.getSecureRandom(), answer.getSecureRandom());
	}

	@Test
	public void corruptFrameIsDroppedAndTheNextInTheSameReadIsAnswered() throws Exception {
		connect();
		byte[] corrupt = VstpPacketTest.registerPacket();
		// Byte 30 lies in the payload, which starts at byte 24, so the checksum fails and this
		// frame is dropped while the valid REGISTER after it in the same write must still be
		// answered.
		corrupt[30]++;
		byte[] register = VstpPacketTest.registerPacket();
		byte[] both = Arrays.copyOf(corrupt, corrupt.length + register.length);
		System.arraycopy(register, 0, both, corrupt.length, register.length);
		socket.getInputStreamFeeder().write(both);

		VstpPacket answer = VstpPacketTest.decode(readPacket(socket.getOutputStreamSink()));
		assertEquals(VstpCommandType.ANSWER, answer.getCommandType());
		// Nothing more was written, so the corrupt frame got no reply of its own.
		assertEquals(0, socket.getOutputStreamSink().available());
	}

	@Test
	public void addressThatIsNoHardwareAddressFailsTheAttempt() throws Exception {
		// Five octets instead of six, so this is not a hardware address.
		client.connectDevice(app, "00:11:22:33:AA");

		await(() -> messages.contains("连接尝试失败，请重试！"));
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
	}

	/** A device whose serial port socket cannot be created, as when Bluetooth is off. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDeviceWithoutSocket extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Only that UUID fails; any other, such as the random one the setup uses, gets a
			// normal shadow socket.
			if (uuid.equals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
				throw new IOException("Bluetooth is off");
			}
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutSocket.class)
	public void socketThatCannotBeCreatedFailsTheAttempt() throws Exception {
		client.connectDevice(app, ADDRESS);

		await(() -> messages.contains("连接尝试失败，请重试！"));
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
	}

	@Test
	public void ecgPacketGivesSignalAndHeartRateOnce() throws Exception {
		connect();
		// Taken before sending, so the signal's timestamp can be checked to within 2000 ms of it.
		long now = System.currentTimeMillis();
		socket.getInputStreamFeeder().write(VstpPacketTest.ecgPacket());
		// The first packet gives two events, the signal and the heart rate; the second gives only
		// a signal, so the count reaches 3.
		await(() -> events.size() == 2);
		socket.getInputStreamFeeder().write(VstpPacketTest.ecgPacket());
		await(() -> events.size() == 3);
		// The service reads on one thread: once this is answered, the second ECG packet is done.
		socket.getInputStreamFeeder().write(VstpPacketTest.registerPacket());
		// Any events caused by this REGISTER come after index 2; the last check only requires that
		// no second heart rate is among them.
		readPacket(socket.getOutputStreamSink());

		ECGSignal signal = (ECGSignal) events.get(0);
		// ECG_8CH data arrives as 300 points of 8 channels each.
		assertEquals(300, signal.getData().length);
		assertEquals(8, signal.getData()[0].length);
		assertEquals(now, signal.getTimestamp(), 2000);
		assertEquals("heart rate 60", events.get(1));
		assertTrue(events.get(2) instanceof ECGSignal);
		assertFalse(events.subList(3, events.size()).contains("heart rate 60"));
	}

	@Test
	public void failingStreamGivesConnectionLost() throws Exception {
		connect();
		endConnection(socket.getInputStreamFeeder());

		// Waits for the message the lost connection broadcasts; the state must then be NONE.
		await(() -> messages.contains("连接断开"));
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
	}

	/**
	 * A pipe whose writer thread has ended throws on the next read, as a broken Bluetooth socket
	 * does.
	 */
	static void endConnection(PipedOutputStream feeder) throws Exception {
		// A PipedInputStream throws on read once its last writer thread has died and no data is
		// left, so the byte is written from a thread that ends at once.
		Thread writer = new Thread(() -> {
			try {
				feeder.write(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// Joining makes sure the writer is dead before the test waits for the service's read to
		// fail.
		writer.join();
	}

	@Test
	public void disconnectStopsTheServiceAndItsReceiver() throws Exception {
		connect();
		// Cleared so that only broadcasts caused by the disconnect are seen.
		messages.clear();

		client.disconnect(app);
		assertEquals(BluetoothService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stop is only recorded, so destroy runs the teardown that closes the socket and sends
		// the message-less broadcast awaited next.
		service.destroy();
		await(() -> messages.contains(""));
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
		assertFalse("the socket is closed", btSocket.isConnected());

		// With the connect receiver gone, a later connectDevice reaches nothing and the state
		// stays NONE.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MlnxBTClient.CONNECT_ACTION)));
		client.connectDevice(app, ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MlnxBTClient.BT_STATE_NONE, state());
	}
}
