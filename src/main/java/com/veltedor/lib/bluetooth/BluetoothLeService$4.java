package com.veltedor.lib.bluetooth;

import android.util.Log;

import java.util.TimerTask;

final class BluetoothLeService$4
  extends TimerTask
{
  private BluetoothLeService service;

  BluetoothLeService$4(BluetoothLeService service) {
    this.service = service;
  }

  /**
   * Reports a connection in update mode when discovery did not find both data channels.
   */
  public final void run()
  {
    service.oadReady = false;
    Log.i("xju","OTA一切准备就绪。。。。");
    ReceiveDeviceDataService.isOAD = true;
    ReceiveDeviceDataService.m_bConnected=true;

    ReceiveDeviceDataService.dataListener.getBluetoothConnectState(true);

  }
}
