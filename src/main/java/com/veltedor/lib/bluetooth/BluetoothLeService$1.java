package com.veltedor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Gatt回调
 */
final class BluetoothLeService$1 extends BluetoothGattCallback {
	private BluetoothLeService service;
	
	BluetoothLeService$1(final BluetoothLeService service) {
		this.service = service;
	}
	
	/**
	 * 蓝牙设备连接状态改变
	 */
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// 0 is GATT_SUCCESS. Any successful change resets the connection retry counter.
		if (status == 0) {//非ERROR
			service.connectRetryCount = 0;
			if (newState == 2) {
				Log.i(BluetoothLeService.TAG, "STATE_CONNECTED");
				// When the device is already bonded, the callback thread waits 1.6 s before
				// starting discovery.
				if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
					try {
						synchronized (this) {
							wait(1600L);
						}
					} catch (InterruptedException e) {
					}
				}
				service.mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(BluetoothLeService.TAG, "STATE_DISCONNECTED");
				// A clean disconnect closes the connection, stops the watchdog and tells the
				// listener.
				service.close();
				if (service.timeoutTimer != null) {
					service.timeoutTimer.cancel();
					service.timeoutTimer = null;
				}
				ReceiveDeviceDataService.disConnectCallBack();
			}
		} else {
			// Allows one retry: at count 1 it reconnects, at 2 it resets to 0 and stops. The cache
			// is refreshed before close so the retry discovers services again.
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
		// Any discovery result stops the watchdog. The retry connect below starts a new one.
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
			service.serviceRetryCount = (1 + service.serviceRetryCount);
			if (service.mBluetoothGatt != null) {
				BluetoothLeService.refreshDeviceCache(service.mBluetoothGatt, true);
				service.close();
			}
			// Uses the same single-retry rule as connection failures.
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
			// Zero readings are ignored. The log shows the previous value before it is replaced.
			if (rssi != 0) {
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
			service.sendCharacteristicBroadcast(
					"com.xinruizhi.btlinker.ACTION_DATA_AVAILABLE",
					characteristic);
	}
	
	/**
	 * Every write completion, whatever its status, is broadcast as ACTION_OTA_AVAILABLE.
	 */
	public final void onCharacteristicWrite(BluetoothGatt gatt,
	BluetoothGattCharacteristic characteristic, int status) {
			StringBuilder builder = new StringBuilder(characteristic.getValue().length);
			byte[] value = characteristic.getValue();
			int length = value.length;
			int index = 0;
			while (true) {
			if (index >= length) {
			service.sendCharacteristicBroadcast("com.xinruizhi.btlinker.ACTION_OTA_AVAILABLE",
			characteristic);
			return;
			}
			byte b = value[index];
			builder.append(String.format("%02X ", new Object[] { Byte.valueOf(b) }));
			index += 1;
			}
			}
}
