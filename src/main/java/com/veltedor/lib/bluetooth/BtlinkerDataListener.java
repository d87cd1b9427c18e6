/*
 * Declares the callbacks a client implements. The service calls getBluetoothConnectState when a
 * connection becomes ready and getBluetoothRSSI for each nonzero RSSI reading.
 */
package com.veltedor.lib.bluetooth;

import java.util.Map;

/**
 * 蓝牙连接状态改变回调
 */
public interface BtlinkerDataListener
{
  public void getBluetoothConnectState(boolean connected);

  public void getMusicbr(String value);

  public void getBluetoothData(Map<String, String> data);
  
  public void getBluetoothWriteState(boolean success);
  
  public void getBluetoothRSSI(int rssi);
}
