package com.veltedor.lib.bluetooth;

import android.os.Binder;

/**
 * Lets bound clients in this package reach the service instance directly.
 */
public class BluetoothLeService$LocalBinder extends Binder {

  public BluetoothLeService$LocalBinder(BluetoothLeService bluetoothLeService)
  {
	  service = bluetoothLeService;
  }

  final BluetoothLeService getService()
  {
    return service;
  }

  private BluetoothLeService service;
}
