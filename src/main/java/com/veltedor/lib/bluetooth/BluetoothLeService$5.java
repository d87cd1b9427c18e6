package com.veltedor.lib.bluetooth;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

final class BluetoothLeService$5
  extends TimerTask
{
  private BluetoothLeService service;

  BluetoothLeService$5(BluetoothLeService service) {
    this.service = service;
  }

  public final void run()
  {
	  service.timeoutCount = (1 + service.timeoutCount);
    Log.i("xju","timeout:" + service.timeoutCount);
    // Counts once per second. On the 16th tick, about 16 s after connect, it closes the
    // connection, resets the counters and reports a disconnection.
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
