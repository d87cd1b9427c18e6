/*
 * Runs the library end to end inside Robolectric, with a shadow Bluetooth device playing the band.
 * A real BluetoothLeService answers the bind that the library's start makes, and
 * ReceiveDeviceDataService is started with a listener. After BTLinkerUtils.connect creates the
 * GATT object, the band's service is made discoverable and a connection change is simulated; the
 * listener's connect flag then ends the wait. A version and battery command is sent and its frame
 * printed. A notify reply is then fed through the GATT callback so the parsed map reaches the
 * listener.
 */
package com.veltedor.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;

import com.veltedor.lib.bluetooth.BTLinkerUtils;
import com.veltedor.lib.bluetooth.BluetoothLeService;
import com.veltedor.lib.bluetooth.BtlinkerDataListener;
import com.veltedor.lib.bluetooth.ReceiveDeviceDataService;
import com.veltedor.lib.bluetooth.SampleGattAttributes;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example run (mvn -Pexample test): an app connects a band, asks for its version and battery and
 * prints the reply. Robolectric is the Android host and its shadow Bluetooth device is the band.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Both fields are set from listener callbacks and read by the run, hence volatile; connected
	 * ends the connect wait, received keeps the last parsed map.
	 */
	private volatile boolean connected;
	private volatile Map<String, String> received;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: the bind that BTLinkerUtils.Init makes is answered by a real BluetoothLeService.
		BluetoothLeService bleService = Robolectric.buildService(BluetoothLeService.class).create().get();
		// This mapping has to exist before ReceiveDeviceDataService starts, because that start
		// issues the bind it answers.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), bleService.onBind(null));

		// The app's part: a listener, then the library's start.
		ReceiveDeviceDataService.setBtlinkerDataListener(new BtlinkerDataListener() {
			public void getBluetoothConnectState(boolean state) {
				System.out.println("connected: " + state);
				connected = state;
			}
			public void getMusicbr(String value) {
			}
			public void getBluetoothData(Map<String, String> data) {
				System.out.println("data: " + data);
				received = data;
			}
			public void getBluetoothWriteState(boolean success) {
			}
			public void getBluetoothRSSI(int rssi) {
				System.out.println("rssi: " + rssi);
			}
		});
		Robolectric.buildService(ReceiveDeviceDataService.class).create().startCommand(0, 1);
		// Runs the main-looper work the start posted, such as the service connection, so
		// BTLinkerUtils.m_btsBluetoothLeService is set before connect uses it.
		shadowOf(Looper.getMainLooper()).idle();

		// The band: a GATT service with the FFF3 write and FFF4 notify characteristics.
		String address = "00:11:22:33:44:55";
		BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(band).setName("BAND01-example");
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
				UUID.fromString(SampleGattAttributes.WRITE_TO_DEVICE), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
				UUID.fromString(SampleGattAttributes.NOTIFICATION_FROM_DEVICE), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);

		// connect creates mBluetoothGatt, so the service can only be made discoverable after it;
		// the connection change comes last so the discovery it triggers finds FFF3 and FFF4.
		BTLinkerUtils.connect(address);
		BluetoothGatt gatt = BTLinkerUtils.m_btsBluetoothLeService.mBluetoothGatt;
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Waits at most 100 × 50 ms = 5 s; the run goes on even if the band never reported
		// connected.
		for (int i = 0; i < 100 && !connected; i++) {
			Thread.sleep(50);
		}

		ReceiveDeviceDataService.sendVersionAndBatteryCommand();
		// The latest write on the GATT object is the command frame itself, printed through hex.
		System.out.println("frame to the band: " + hex(shadowOf(gatt).getLatestWrittenBytes()));

		// The band answers with its battery level: 0x5A is 90 %.
		byte[] reply = new byte[20];
		// Only the first five bytes are set; the other fifteen stay zero, giving a 20-byte frame.
		System.arraycopy(new byte[] {(byte) 0x81, 0x11, (byte) 0xB1, 0x01, 0x5A}, 0, reply, 0, 5);
		notify.setValue(reply);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// Calls the library's callback directly, as the stack would on a notification; the idle
		// after it lets posted work reach getBluetoothData.
		callback.onCharacteristicChanged(gatt, notify);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("the listener got: " + received);
		BTLinkerUtils.m_btsBluetoothLeService.stopTimer();
	}

	/**
	 * Formats bytes as upper-case hex pairs behind their count, e.g. {0x80, 0x11} gives "2 bytes:
	 * 80 11"; trim drops the last space.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return bytes.length + " bytes: " + sb.toString().trim();
	}
}
