/*
 * Runs one session in order: permissions, listener, service start, recorder socket, connect, a
 * REGISTER packet whose decoded answer is printed, an ECG packet, then disconnect. Each step that
 * depends on the service waits through BluetoothServiceTest.await, which idles the main looper
 * until its condition holds, because the service answers on its own schedule. The printed lines
 * show the state numbers and every listener callback as they happen.
 */
package com.valvaro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valvaro.vstp.VstpDevicePosition;
import com.valvaro.vstp.VstpPacketTest;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The library as an app uses it, start to disconnect, printing what it sees. Robolectric hosts the
 * service and its shadow Bluetooth socket plays the recorder. Run it with
 * {@code mvn test -Dtest=BluetoothServiceExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceExample {

	private static void print(String format, Object... args) {
		System.out.println(">> " + String.format(format, args));
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		// Atomic because the listener may write it from another thread while await polls it; 0
		// means no heart rate has been heard yet.
		AtomicInteger heartRate = new AtomicInteger();

		// The app: a listener, then the service
		MlnxBTClient client = MlnxBTClient.getClient();
		client.setOnEventListener(new MlnxEventListener() {
			public void onECGSignalUpdate(ECGSignal ch) {
				// %tT prints the millisecond timestamp as hours:minutes:seconds; the data is
				// points by channels, so its length is the point count.
				print("ECG signal at %tT: %d points x %d channels, first point %s", ch.getTimestamp(),
						ch.getData().length, ch.getData()[0].length, Arrays.toString(ch.getData()[0]));
			}
			public void onHeartRateUpdate(int heartrate) {
				print("heart rate %d", heartrate);
				heartRate.set(heartrate);
			}
			public void onBatteryRemainingChanged(int newBattery) { print("battery %d%%", newBattery); }
			// %X prints the impedance bits in hex, e.g. 201 for 0x201.
			public void onElectrodeChanged(int newImpedance) { print("electrodes %X", newImpedance); }
			public void onDevicePositionChanged(VstpDevicePosition newPos) { print("position %s", newPos); }
		});
		ServiceController<BluetoothService> service = BluetoothServiceTest.start(app);
		print("started, state %d", MlnxBTClient.getBTServiceState(app));

		// The recorder, at the other end of the socket
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(BluetoothServiceTest.ADDRESS);
		shadowOf(device).setName(BluetoothServiceTest.NAME);
		// The recorder end: bytes written to its input feeder are what the service reads, and what
		// the service writes appears in its output sink.
		ShadowBluetoothSocket recorder = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));

		client.connectDevice(app, BluetoothServiceTest.ADDRESS);
		// Connecting runs asynchronously, so the state is polled before any bytes are fed to the
		// socket.
		BluetoothServiceTest.await(() -> MlnxBTClient.getBTServiceState(app) == MlnxBTClient.BT_STATE_CONNECTED);
		print("connected to %s, state %d", BluetoothServiceTest.NAME, MlnxBTClient.getBTServiceState(app));

		recorder.getInputStreamFeeder().write(VstpPacketTest.registerPacket());
		// readPacket waits until a whole packet has been written, so this prints the service's
		// answer to the REGISTER packet.
		print("the service answered:\n%s", VstpPacketTest.decode(
				BluetoothServiceTest.readPacket(recorder.getOutputStreamSink())));

		recorder.getInputStreamFeeder().write(VstpPacketTest.ecgPacket());
		// Only onHeartRateUpdate changes the value from 0, so the wait ends once the ECG packet
		// has been handled.
		BluetoothServiceTest.await(() -> heartRate.get() != 0);

		client.disconnect(app);
		// Takes the stop request that disconnect issued; Robolectric only records it, so destroy
		// is called to run the service's teardown.
		shadowOf(app).getNextStoppedService();
		service.destroy();
		print("disconnected, state %d", MlnxBTClient.getBTServiceState(app));
	}
}
