/*
 * Resends the frame stored by BTLinkerUtils.writeToDevices every 3 s while connected, counting
 * runs in the shared writeCount. Once the count reaches 5 it resets it to 0 and stops.
 */
package com.veltedor.lib.bluetooth;

import android.util.Log;

final class WriteRetryRunnable implements Runnable{
	
	public final void run() {

		BTLinkerUtils.writeCount++;
		Log.i("xju", "writeToDevices==hand=writeCount="+BTLinkerUtils.writeCount);
		
		if (BTLinkerUtils.writeCount>=5) {
			BTLinkerUtils.writeCount=0;
			BTLinkerUtils.handler.removeCallbacks(BTLinkerUtils.runnable);
			return;
		}
		
		if (BTLinkerUtils.m_btsBluetoothLeService!=null  && ReceiveDeviceDataService.m_bConnected) {

			BTLinkerUtils.m_btsBluetoothLeService.WriteToDevice(BTLinkerUtils.datas);// 写外设 在BluetoothLeService
			BTLinkerUtils.handler.postDelayed(BTLinkerUtils.runnable, 3000);
		}
	}
		
}
