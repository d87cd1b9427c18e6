package com.veltedor.lib.bluetooth;

import java.util.Map;

/**
 * 蓝牙连接状态改变回调
 */
public abstract interface BtlinkerDataListener
{
  /**
   * Called with true once discovery has finished and the delayed readiness task has run.
   */
  public abstract void getBluetoothConnectState(boolean connected);

  public abstract void getMusicbr(String value);

  public abstract void getBluetoothData(Map<String, String> data);
  
  public abstract void getBluetoothWriteState(boolean success);
  
  /**
   * Receives only non-zero RSSI readings.
   */
  public abstract void getBluetoothRSSI(int rssi);
}
