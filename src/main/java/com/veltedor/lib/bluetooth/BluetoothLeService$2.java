package com.veltedor.lib.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.TimerTask;

final class BluetoothLeService$2
  extends TimerTask
{
  private BluetoothLeService service;

  BluetoothLeService$2(BluetoothLeService service) {
    this.service = service;
  }

  /**
   * Enables notifications on the characteristic stored by discovery, 2 s after it was found.
   */
  public final void run()
  {
    BluetoothGattCharacteristic characteristic = service.notifyCharacteristic;
    boolean bool = true;
    
    service.setCharacteristicNotification(characteristic, bool);
  }
}
