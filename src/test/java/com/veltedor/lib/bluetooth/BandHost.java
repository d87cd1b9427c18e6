/*
 * Plays both the app and the band for the bluetooth tests. The constructor resets the library's
 * static state, binds a real BluetoothLeService, starts ReceiveDeviceDataService with itself as
 * listener and names the shadow device. connect has BTLinkerUtils create the GATT object, makes a
 * service discoverable on it and waits for the connect report. Replies are pushed through the GATT
 * callback, writes are read back from the shadow, and listener calls are recorded in order. stop
 * runs after each test so the library's handlers and loops end there.
 */
package com.veltedor.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test host: starts ReceiveDeviceDataService the way an app does, with BluetoothLeService bound
 * as the host would bind it, and plays the band through Robolectric's shadow Bluetooth device.
 */
public class BandHost implements BtlinkerDataListener {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final UUID WRITE = UUID.fromString(SampleGattAttributes.WRITE_TO_DEVICE);
	static final UUID NOTIFY = UUID.fromString(SampleGattAttributes.NOTIFICATION_FROM_DEVICE);

	/**
	 * CopyOnWriteArrayList because await reads these lists while callbacks append to them.
	 */
	final List<Boolean> states = new CopyOnWriteArrayList<>();
	final List<Map<String, String>> data = new CopyOnWriteArrayList<>();
	final List<Integer> rssi = new CopyOnWriteArrayList<>();
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<ReceiveDeviceDataService> controller;
	BluetoothDevice device;
	BluetoothGattCharacteristic notify;

	public BandHost() {
		// The library keeps this state in static fields, so each test resets whatever an earlier
		// test left.
		ReceiveDeviceDataService.m_bConnected = false;
		ReceiveDeviceDataService.isOAD = false;
		ReceiveDeviceDataService.isScanning = false;
		ReceiveDeviceDataService.ffc2 = false;
		ReceiveDeviceDataService.OADState = 0;
		BTLinkerUtils.m_btsBluetoothLeService = null;
		BTLinkerUtils.ancsExit = false;
		BTLinkerUtils.writeCount = 0;
		BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		// Has to precede the service start, whose bind it answers.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), ble.onBind(null));
		ReceiveDeviceDataService.setBtlinkerDataListener(this);
		controller = Robolectric.buildService(ReceiveDeviceDataService.class).create().startCommand(0, 1);
		// Runs the start's posted work so the bound BluetoothLeService is published in
		// BTLinkerUtils.m_btsBluetoothLeService.
		idle();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("BAND01-test");
	}

	/**
	 * Every characteristic is writable and notifying and carries the client configuration
	 * descriptor, so the library can switch notifications on for whichever one it picks.
	 */
	static BluetoothGattService service(UUID... uuids) {
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : uuids) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			c.addDescriptor(new BluetoothGattDescriptor(
					UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
		}
		return service;
	}

	/** Connects the band offering these characteristics and waits for the listener's true. */
	public BandHost connect(UUID... uuids) {
		BluetoothGattService service = service(uuids);
		// The last UUID is the one replies come from; with no UUIDs the index is -1 and get
		// throws.
		notify = service.getCharacteristics().get(uuids.length - 1);
		BTLinkerUtils.connect(ADDRESS);
		// The service is added before the connection so the discovery that follows it sees the
		// service.
		shadowOf(gatt()).addDiscoverableService(service);
		gatt().connect();
		// The await result is not checked here.
		await(() -> states.contains(true), 5000);
		return this;
	}

	BandHost connect() {
		return connect(WRITE, NOTIFY);
	}

	BluetoothLeService ble() {
		return BTLinkerUtils.m_btsBluetoothLeService;
	}

	public BluetoothGatt gatt() {
		return ble().mBluetoothGatt;
	}

	/**
	 * Calls the connection callback directly with any status, as ConnectTest does with status 133.
	 */
	void changeState(int status, int state) {
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
	}

	public byte[] written() {
		return shadowOf(gatt()).getLatestWrittenBytes();
	}

	/** The band notifies these bytes, given as hex text ("81 11 B1 ..."). */
	void reply(String hex) {
		// Splits on runs of spaces and reads each token as base 16, so "81 11" gives {0x81, 0x11};
		// the idle after the callback lets posted work reach the listener.
		String[] tokens = hex.trim().split(" +");
		byte[] value = new byte[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			value[i] = (byte) Integer.parseInt(tokens[i], 16);
		}
		notify.setValue(value);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notify);
		idle();
	}

	/** A 20-byte band reply: the given bytes, then zeros. */
	void reply20(String hex) {
		StringBuilder sb = new StringBuilder(hex);
		// Appends " 00" until there are 20 tokens: "81 11 B1 01 5A" gets 15 more.
		for (int n = hex.trim().split(" +").length; n < 20; n++) {
			sb.append(" 00");
		}
		reply(sb.toString());
	}

	/**
	 * Throws when no data map has arrived yet.
	 */
	Map<String, String> last() {
		return data.get(data.size() - 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the looper's clock forward and runs the delayed posts that fall due, which is how
	 * resends and scans are timed.
	 */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean await(BooleanSupplier condition, long ms) {
		// Waits in wall-clock time, checking every 20 ms, and an interrupt gives false; after the
		// wait one idle runs what was posted, then the condition is read a last time.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Stops the library's timers and loops so that nothing runs into the next test. */
	public void stop() {
		// cleanDevice needs the bound service, so it is skipped when no bind happened; the
		// handler's runnable is removed either way.
		if (ble() != null) {
			ReceiveDeviceDataService.cleanDevice();
		}
		BTLinkerUtils.handler.removeCallbacks(BTLinkerUtils.runnable);
	}

	public void getBluetoothConnectState(boolean state) {
		states.add(state);
	}

	public void getMusicbr(String value) {
	}

	public void getBluetoothData(Map<String, String> map) {
		data.add(map);
	}

	public void getBluetoothWriteState(boolean success) {
	}

	public void getBluetoothRSSI(int value) {
		rssi.add(value);
	}
}
