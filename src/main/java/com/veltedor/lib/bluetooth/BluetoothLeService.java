/*
 * Runs a bound Android service that holds one GATT connection at a time. connect opens the
 * connection and starts a one-second watchdog Timer. The nested GattCallback reacts to connection
 * and discovery results, and discoverCharacteristics sorts the discovered characteristics into
 * notify, write and OAD roles by UUID. A failed connection or discovery refreshes the GATT cache,
 * closes the client and reconnects once before giving up. Delayed TimerTasks enable notifications,
 * then report readiness through ReceiveDeviceDataService static state and its dataListener.
 * Incoming characteristic values go out again as broadcast Intents carrying hex text. Callback and
 * timer threads all read and write the same service fields directly.
 */
package com.veltedor.lib.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

	final static String TAG = "xju";

	private BluetoothManager bluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept so the retry paths in GattCallback can call connect again for the same device.
	 */
	public String mBluetoothDeviceAddress;
	/**
	 * connect sets this and close clears it. A null value means no GATT client is open, and most
	 * methods return early when they find it null.
	 */
	public BluetoothGatt mBluetoothGatt;
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.xinruizhi.btlinker.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.xinruizhi.btlinker.EXTRA_DATA";
	public static final String ACTION_OTA_AVAILABLE = "com.xinruizhi.btlinker.ACTION_OTA_AVAILABLE";
	public static final String NO_SCAN_SERVICE = "com.xinruizhi.btlinker.NO_SCAN_SERVICE";
	public static final String SCAN_SERVICE_SUCCESS = "com.xinruizhi.btlinker.SCAN_SERVICE_SUCCESS";
	public static final String BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	public static final String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static String OAD_DATA = "com.example.bluetooth.le.OAD_DATA";
	public static final UUID UUID_NOTIFICATION_FROM_DEVICE = UUID
			.fromString(SampleGattAttributes.NOTIFICATION_FROM_DEVICE);

	public static final UUID SCALE_UUID_NOTIFICATION_FROM_DEVICE = UUID
			.fromString(SampleGattAttributes.SCALE_NOTIFICATION_FROM_DEVICE);

	public static final UUID SCALE_UUID_WRITE_TO_DEVICE = UUID
			.fromString(SampleGattAttributes.SCALE_WRITE_TO_DEVICE);

	public static final UUID SCALE_UUID_WRITE_TO_DEVICE_NO_NOTIFY = UUID
			.fromString(SampleGattAttributes.SCALE_WRITE_TO_DEVICE_NO_NOTIFY);

	public  BluetoothGattCharacteristic mWriteCharacteristic_NO_NOTIFY;

	/**
	 * Assigned during discovery and read by EnableNotificationTask two seconds later, so that task
	 * enables notifications on whatever this holds when it runs.
	 */
	BluetoothGattCharacteristic notifyCharacteristic;
	public BluetoothGattCharacteristic mWriteCharacteristic;

	public static final UUID UUID_WRITE_TO_DEVICE = UUID.fromString(SampleGattAttributes.WRITE_TO_DEVICE);
	/**
	 * Being static, these keep the characteristics found by the last discovery until a new
	 * discovery replaces them.
	 */
	public static BluetoothGattCharacteristic OADWriteCharacteristic1;
	public static BluetoothGattCharacteristic OADWriteCharacteristicBlock;
	/**
	 * Holds the last nonzero RSSI reading, and starts at -10 until the first one arrives.
	 */
	static int lastRssi = -10;
	public int iDeviceModel = 0;
	/**
	 * 连接重试计数
	 */
	int connectRetryCount = 0;

	/**
	 * Service重试计数
	 */
	int serviceRetryCount = 0;

	/**
	 * Service请求超时计时器
	 */
	Timer timeoutTimer;
	/**
	 * 超时计数器，1秒加1计时累加
	 */
	int timeoutCount = 0;

	/**
	 * The binder and the callback each keep a back reference, so the static nested classes can
	 * reach this service's fields.
	 */
	private final IBinder binder = new LocalBinder(this);
	private final BluetoothGattCallback gattCallback = new GattCallback(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releasing the client on unbind, which also removes any bond, keeps a connection from
		// outliving its bound clients.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before connect, which returns false while mBluetoothAdapter is null. It returns
	 * false if the system service or its adapter is unavailable. The manager is fetched once and
	 * kept, but the adapter is read again on every call.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public boolean connect(String stDeviceAddr) {
		if (mBluetoothAdapter == null || stDeviceAddr == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		Log.e(TAG, "新的设备？？？？？？？？？？");
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(stDeviceAddr);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Only an attempt that finds no timer creates the watchdog and zeroes its count. A retry
		// issued from GattCallback after a connection failure finds the timer still running, so
		// its count keeps going across that retry.
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
			timeoutCount = 0;
			mTimeout();
		}
		// autoConnect false asks for a direct connection. The outcome arrives asynchronously in
		// GattCallback.onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, gattCallback);

		// When BTLinkerUtils.ancsExit is set, bonding is requested right after the connect call,
		// and bondDevice then blocks this thread for two seconds.
		if (BTLinkerUtils.ancsExit) {// 有ANCS 就直接连 (绑定)
			bondDevice(device);
		}

		Log.d(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = stDeviceAddr;
		// Remembered so that close can remove this device's bond.
		connectedDevice = device;
		BTLinkerUtils.deviceName = device.getName();
		return true;
	}

	/**
	 * 断开蓝牙连接
	 */
	public void disconnect() {
		Log.i(TAG, "bluetoothleservice ===disconnect");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// This only requests the disconnect. The client stays open until STATE_DISCONNECTED
		// reaches the callback, and the callback then calls close.
		mBluetoothGatt.disconnect();
	}

	BluetoothDevice connectedDevice;

	/**
	 * 释放蓝牙资源
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}

		// The bond is removed before the client closes. removeBond returns at once when there is
		// no device or no bond.
		removeBond(this.connectedDevice);// 这里先解绑
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * The return value only says whether the platform accepted the write request. The device's
	 * reply comes later in onCharacteristicWrite.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		if (mBluetoothGatt.writeCharacteristic(characteristic)) {
			Log.i("Lam", "writeCharacteristic success" + characteristic.getUuid());
			return true;
		} else {
			Log.e("Lam", "writeCharacteristic error" + characteristic.getUuid());
			return false;
		}
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
				.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Enabling notifications locally does not make the remote side send them; writing the
		// configuration descriptor to the device does that.
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Returns null before any connection exists, and discoverCharacteristics treats null as no
	 * services found.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	/**
	 * Wraps b in a one-element array, so 0x01 is sent as {0x01}. It writes through mBluetoothGatt
	 * directly, so a client must already be open.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte b) {
		byte[] byteValue = new byte[1];
		byteValue[0] = b;
		characteristic.setValue(byteValue);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Returns false until discovery has found a write characteristic. Otherwise it loads data into
	 * that characteristic and hands it to writeCharacteristic.
	 */
	public boolean WriteToDevice(byte[] data) {
		if (mWriteCharacteristic == null)
			return false;

		int prop = mWriteCharacteristic.getProperties();

		if ((prop | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
			mWriteCharacteristic.setValue(data);
			return writeCharacteristic(mWriteCharacteristic);
		} else
			return false;
	}

	/**
	 * mTimeout
	 * 
	 * 超时计数Timer
	 */
	public void mTimeout() {
		// Ticks every 1 s after a first delay of 1 s. ConnectTimeoutTask ends the attempt on the
		// 16th tick.
		timeoutTimer.schedule(new ConnectTimeoutTask(this), 1000, 1000);
	}

	/**
	 * Uses reflection because removeBond is not a public BluetoothDevice method. A null device or
	 * a device with no bond counts as done and returns true. Any reflection failure returns false.
	 */
	private static boolean removeBond(BluetoothDevice btDevice) {

		if (btDevice == null)
			return true;
		if (btDevice.getBondState() == BluetoothDevice.BOND_NONE)
			return true;
		try {
			boolean result = false;
			Method removeBond = btDevice.getClass().getMethod("removeBond");
			if (removeBond != null) {
				result = (Boolean) removeBond.invoke(btDevice);
			}
			return result;
		} catch (Exception e) {
			Log.w(TAG, "An exception occurred while removing bond information", e);
			return false;
		}
	}

	/**
	 * 绑定
	 */
	private boolean bondDevice(BluetoothDevice btDevice) {

		// A device that is already bonded returns true without requesting a new bond.
		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			// already bonded
			Log.i(TAG, "bondResult==bound");
			return true;
		}
		boolean bondResult = false;
		// createBond is public from API 19. Older versions reach the same method through
		// reflection.
		if (Build.VERSION.SDK_INT >= 19) {
			bondResult = btDevice.createBond();
			Log.i(TAG, "bondResult==" + bondResult + "");
		} else {
			bondResult = createBondReflective(btDevice);
			Log.i(TAG, "bondResult=18=" + bondResult + "");
		}
		try {
			// Always blocks the calling thread for two seconds after the bond request, whatever
			// its result. An interrupt only cuts the wait short.
			Thread.sleep(2000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		return bondResult;
	}

	/**
	 * Returns false when the method cannot be found or invoked, and otherwise returns the Boolean
	 * that createBond itself returns.
	 */
	private static boolean createBondReflective(BluetoothDevice btDevice) {
		try {
			boolean result = false;
			Method createBond = btDevice.getClass().getMethod("createBond");
			if (createBond != null) {
				result = (Boolean) createBond.invoke(btDevice);
			}
			return result;
		} catch (Exception e) {
			Log.w(TAG, "An exception occurred while creating bond", e);
			return false;
		}
	}

	/**
	 * Sets the PIN from mPairingPin, as bytes in the platform default charset, and then confirms
	 * the pairing, both through reflection. If setPin fails the confirmation is never tried, and
	 * every failure is only logged.
	 */
	public static void setBluetoothPairingPin(BluetoothDevice device) {
		String mPairingPin = "0000";
		byte[] pinBytes = mPairingPin.getBytes();

		try {
			Log.d(TAG, "Try to set the PIN");
			Method m = device.getClass().getMethod("setPin", byte[].class);
			m.invoke(device, (Object) pinBytes);
			Log.d(TAG, "Success to add the PIN.");
			try {
				device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
				Log.d(TAG, "Success to setPairingConfirmation.");
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the watchdog and resets both retry counters. timeoutCount itself is reset only when
	 * connect creates the next timer.
	 */
	public void stopTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		connectRetryCount = 0;
		serviceRetryCount = 0;
	}

	/**
	 * discoverCharacteristics sets these and the ready tasks clear them. Write plus notify selects
	 * normal mode, and OAD alone selects OAD mode.
	 */
	boolean writeReady = false;
	boolean notifyReady = false;
	boolean oadReady = false;
	final public static UUID UUID_NOTIFICATION_9301 = UUID.fromString("00005303-0000-0041-4c50-574953450000");

	/**
	 * Calls the GATT object's refresh method through reflection to drop its cached services. It
	 * runs when force is true or the device has no bond, and any exception is only logged.
	 */
	static void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
		if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null) {
					refresh.invoke(gatt);
					return;
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString() + "--refreshDeviceCache---");

			}
		}

	}

	 /**
	  * Walks every characteristic of every service. When several characteristics match the same
	  * role, the last one found wins. For the two main notify UUIDs, enabling is put off two
	  * seconds through EnableNotificationTask. The scale write characteristic and the
	  * NORDIC_UUID_CHARACTERISTIC_NOTIFY characteristic get notifications enabled at once.
	  */
	 void discoverCharacteristics(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {
			final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

				if (UUID_NOTIFICATION_FROM_DEVICE.equals(gattCharacteristic.getUuid())
						|| SCALE_UUID_NOTIFICATION_FROM_DEVICE.equals(gattCharacteristic.getUuid())) {
					notifyCharacteristic = gattCharacteristic;
					// notification is enabled after a delay
					new Timer().schedule(new EnableNotificationTask(this), 2000);
					notifyReady = true;
				} else if (UUID_WRITE_TO_DEVICE.equals(gattCharacteristic.getUuid())
						|| SCALE_UUID_WRITE_TO_DEVICE.equals(gattCharacteristic.getUuid())) {
					mWriteCharacteristic = gattCharacteristic;
					writeReady = true;
					if (SCALE_UUID_WRITE_TO_DEVICE.equals(gattCharacteristic.getUuid())) {
						setCharacteristicNotification(gattCharacteristic, true);
					}
				} else if (SampleGattAttributes.OAD_CHARACTERISTIC_UUID1.equals(gattCharacteristic.getUuid())) {
					OADWriteCharacteristic1 = gattCharacteristic;
					oadReady = true;
				} else if (SampleGattAttributes.OAD_CHARACTERISTIC_BLOCK_UUID.equals(gattCharacteristic.getUuid())) {
					OADWriteCharacteristicBlock = gattCharacteristic;
					oadReady = true;
				} else if (SampleGattAttributes.NORDIC_UUID_CHARACTERISTIC_WRITE.equals(gattCharacteristic.getUuid())) {
					mWriteCharacteristic = gattCharacteristic;
					writeReady = true;
				} else if (SampleGattAttributes.NORDIC_UUID_CHARACTERISTIC_NOTIFY.equals(gattCharacteristic.getUuid())) {
					notifyCharacteristic = gattCharacteristic;
					setCharacteristicNotification(gattCharacteristic, true);
					notifyReady = true;
				}
			}
		}
		// Readiness is reported 2.5 s after discovery, once the 2 s notification task has run.
		// Write plus notify is checked first, so a device exposing both normal and OAD
		// characteristics is reported in normal mode.
		if (writeReady && notifyReady) {
			 new Timer().schedule(new ReadyTask(this), 2500);
		} else if (oadReady) {

			new Timer().schedule(new OadReadyTask(this), 2500);
		}

	}

	/**
	 * Formats the value as uppercase hex with a space after each byte, so {0x0A, 0xFF} becomes "0A
	 * FF ", and broadcasts it under action. The two notification UUIDs carry only the text and the
	 * UUID. Every other characteristic also carries the raw bytes under OAD_DATA. A null or empty
	 * value still sends the intent, just without extras.
	 */
	void sendCharacteristicBroadcast(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		if (UUID_NOTIFICATION_FROM_DEVICE.equals(characteristic.getUuid())
				|| UUID_NOTIFICATION_9301.equals(characteristic.getUuid())) {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder sb = new StringBuilder(data.length);
				for (final byte byteChar : data)
					sb.append(String.format("%02X ", byteChar));
				intent.putExtra(EXTRA_DATA, sb.toString());
				intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
			}
		} else {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder sb = new StringBuilder(data.length);
				for (final byte byteChar : data)
					sb.append(String.format("%02X ", byteChar));
				intent.putExtra(EXTRA_DATA, sb.toString());
				intent.putExtra(OAD_DATA, data);
				intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());

			}
		}
		sendBroadcast(intent);

	}

	/**
	 * Gatt回调
	 */
	static final class GattCallback extends BluetoothGattCallback {
		private BluetoothLeService service;

		GattCallback(final BluetoothLeService service) {
			this.service = service;
		}

		/**
		 * 蓝牙设备连接状态改变
		 */
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any successful change resets the connection retry counter.
			if (status == BluetoothGatt.GATT_SUCCESS) {//非ERROR
				service.connectRetryCount = 0;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.i(BluetoothLeService.TAG, "STATE_CONNECTED");
					// For a bonded device, the callback thread waits 1.6 s on this callback's
					// monitor before service discovery starts.
					if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
						try {
							synchronized (this) {
								wait(1600L);
							}
						} catch (InterruptedException e) {
						}
					}
					// Discovery goes through the service's current client, not through the gatt
					// argument.
					service.mBluetoothGatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(BluetoothLeService.TAG, "STATE_DISCONNECTED");
					// close releases the client and removes the bond. The watchdog is then stopped
					// so its timeout branch cannot report a second disconnect.
					service.close();
					if (service.timeoutTimer != null) {
						service.timeoutTimer.cancel();
						service.timeoutTimer = null;
					}
					ReceiveDeviceDataService.disConnectCallBack();
				}
			} else {
				// A failed status counts one retry. The cache is refreshed and the client closed.
				// At a count of 1 connect is called again, and the watchdog already running keeps
				// counting. A second failure (count 2) resets the counter and stops without
				// reconnecting.
				service.connectRetryCount = (1 + service.connectRetryCount);
				if (service.mBluetoothGatt != null) {
					BluetoothLeService.refreshDeviceCache(service.mBluetoothGatt, true);
					service.close();
				}
				if (service.connectRetryCount < 2) {
					service.connect(service.mBluetoothDeviceAddress);
				} else {
					service.connectRetryCount = 0;
				}
			}
		}

		/**
		 * 发现服务完成
		 */
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Discovery ending, in success or failure, stops the watchdog. A retry connect
			// therefore finds timeoutTimer null and starts a fresh one.
			if (service.timeoutTimer != null) {
				service.timeoutTimer.cancel();
				service.timeoutTimer = null;
			}
			 //非ERROR
			if (status == BluetoothGatt.GATT_SUCCESS) {
				service.serviceRetryCount = 0;
				Log.i(BluetoothLeService.TAG, "onServicesDiscovered =success==");
				service.discoverCharacteristics(service.getSupportedGattServices());
			} else {
				// Follows the same rule as connection failures: the first failure refreshes,
				// closes and reconnects, and the second resets the counter and gives up.
				service.serviceRetryCount = (1 + service.serviceRetryCount);
				if (service.mBluetoothGatt != null) {
					BluetoothLeService.refreshDeviceCache(service.mBluetoothGatt, true);
					service.close();
				}
				if (service.serviceRetryCount < 2) {
					service.connect(service.mBluetoothDeviceAddress);
					return;
				}
				service.serviceRetryCount = 0;
			}
		}

		// RSSI
		public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
				// A zero reading is ignored. The log prints the previous value, because lastRssi
				// is updated only after it.
				if (rssi != 0) {
					// dataListener must already be set before any RSSI read completes.
					ReceiveDeviceDataService.dataListener.getBluetoothRSSI(rssi);
					Log.i(BluetoothLeService.TAG, "m_iRSSI==" + BluetoothLeService.lastRssi);
					BluetoothLeService.lastRssi = rssi;
				}

		}


		/**
		 * 远程设备读取feature
		 */
		public final void onCharacteristicRead(BluetoothGatt gatt,
	    	BluetoothGattCharacteristic characteristic, int status) {

	    	// Only successful reads are forwarded; a failed read sends no broadcast.
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	    			Log.i("Lam","onCharacteristicRead successful");
	        		service.sendCharacteristicBroadcast(BluetoothLeService.ACTION_DATA_AVAILABLE, characteristic);
	    	}
	    }

		/**
		 * 数据返回
		 */
		public final void onCharacteristicChanged(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
				// Every notification is broadcast as ACTION_DATA_AVAILABLE, whichever
				// characteristic sent it.
				service.sendCharacteristicBroadcast(
						BluetoothLeService.ACTION_DATA_AVAILABLE,
						characteristic);
		}

		public final void onCharacteristicWrite(BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic, int status) {
				StringBuilder builder = new StringBuilder(characteristic.getValue().length);
				byte[] value = characteristic.getValue();
				int length = value.length;
				int index = 0;
				while (true) {
				if (index >= length) {
				// Once index passes the last byte, the written characteristic is broadcast as
				// ACTION_OTA_AVAILABLE, whatever status was reported.
				service.sendCharacteristicBroadcast(BluetoothLeService.ACTION_OTA_AVAILABLE,
				characteristic);
				return;
				}
				byte b = value[index];
				builder.append(String.format("%02X ", new Object[] { Byte.valueOf(b) }));
				index += 1;
				}
				}
	}

	/**
	 * Runs once, on its own Timer thread, two seconds after discovery.
	 */
	static final class EnableNotificationTask
	  extends TimerTask
	{
	  private BluetoothLeService service;

	  EnableNotificationTask(BluetoothLeService service) {
	    this.service = service;
	  }

	  public final void run()
	  {
	    service.setCharacteristicNotification(service.notifyCharacteristic, true);
	  }
	}

	static final class ReadyTask
	  extends TimerTask
	{
	  private BluetoothLeService service;

	  ReadyTask(BluetoothLeService service) {
	    this.service = service;
	  }

	  public final void run()
	  {
	    // Clears the flags so the next discovery starts from false. It then marks the link
	    // connected in normal mode and tells the listener from the timer thread.
	    service.writeReady = false;
	    service.notifyReady = false;
	    Log.i("xju","一切准备就绪。。。。");
	    ReceiveDeviceDataService.isOAD = false;	
	    ReceiveDeviceDataService.m_bConnected=true;
	    ReceiveDeviceDataService.dataListener.getBluetoothConnectState(true);

	  }
	}

	static final class OadReadyTask
	  extends TimerTask
	{
	  private BluetoothLeService service;

	  OadReadyTask(BluetoothLeService service) {
	    this.service = service;
	  }

	  public final void run()
	  {
	    // Clears only the OAD flag, then marks the link connected in OAD mode before telling the
	    // listener.
	    service.oadReady = false;
	    Log.i("xju","OTA一切准备就绪。。。。");
	    ReceiveDeviceDataService.isOAD = true;
	    ReceiveDeviceDataService.m_bConnected=true;

	    ReceiveDeviceDataService.dataListener.getBluetoothConnectState(true);

	  }
	}

	static final class ConnectTimeoutTask
	  extends TimerTask
	{
	  private BluetoothLeService service;

	  ConnectTimeoutTask(BluetoothLeService service) {
	    this.service = service;
	  }

	  public final void run()
	  {
		  // Each run adds one to the shared count. When it passes 15, the task releases the
		  // client, stops its own timer and resets both retry counters before reporting the
		  // disconnect.
		  service.timeoutCount = (1 + service.timeoutCount);
	    Log.i("xju","timeout:" + service.timeoutCount);
	    if (service.timeoutCount > 15)
	    {
	    	service.close();
	    	Timer timer = service.timeoutTimer;
	    	if (timer != null) timer.cancel();
	    	service.timeoutTimer = null;
	    	service.connectRetryCount = 0;
	    	service.serviceRetryCount = 0;
	      ReceiveDeviceDataService.disConnectCallBack();
	      Log.i("xju","timeout==getBluetoothConnectState");
	    }
	  }
	}

	/**
	 * Lets a client bound in the same process reach this service instance through getService.
	 */
	public static class LocalBinder extends Binder {

	  public LocalBinder(BluetoothLeService bluetoothLeService)
	  {
		  service = bluetoothLeService;
	  }

	  final BluetoothLeService getService()
	  {
	    return service;
	  }

	  private BluetoothLeService service;
	}
}
