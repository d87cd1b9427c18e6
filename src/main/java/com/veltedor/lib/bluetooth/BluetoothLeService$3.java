package com.veltedor.lib.bluetooth;

import android.util.Log;

import java.util.TimerTask;

final class BluetoothLeService$3
  extends TimerTask
{
  private BluetoothLeService service;

  BluetoothLeService$3(BluetoothLeService service) {
    this.service = service;
  }

  /**
   * Reports a normal connection. It clears the flags for the next discovery and marks the link
   * connected outside update mode.
   */
  public final void run()
  {
    service.writeReady = false;
    service.notifyReady = false;
    Log.i("xju","一切准备就绪。。。。");
    ReceiveDeviceDataService.isOAD = false;	
    ReceiveDeviceDataService.m_bConnected=true;
    ReceiveDeviceDataService.dataListener.getBluetoothConnectState(true);

  }
}
