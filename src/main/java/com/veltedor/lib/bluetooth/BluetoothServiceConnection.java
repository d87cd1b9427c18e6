/*
 * Receives the binding result for the service bound by BTLinkerUtils. On connect it stores the
 * service in the shared static field, initializes it and, if the service already holds a connected
 * device, reconnects to that address; on disconnect it clears the field.
 */
package com.veltedor.lib.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BluetoothServiceConnection implements ServiceConnection
{
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder service)
	{
	      BTLinkerUtils.m_btsBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
	
	      // An initialization failure is only logged, and the reconnect check still runs.
	      if (!BTLinkerUtils.m_btsBluetoothLeService.initialize())
			{
				Log.e("Lam", "Unable to initialize Bluetooth");
			}
			if (BTLinkerUtils.m_btsBluetoothLeService.connectedDevice == null)
			{
				return;
			}
			else 
			{
				BTLinkerUtils.m_btsBluetoothLeService.connect(BTLinkerUtils.m_btsBluetoothLeService.connectedDevice
						.getAddress());
			}
			
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		Log.i("xju", "onServiceDisconnected");
		BTLinkerUtils.m_btsBluetoothLeService = null;
	}
}
