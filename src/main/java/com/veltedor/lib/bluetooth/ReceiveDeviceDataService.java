/*
 * Receives broadcasts from the BLE layer and the system Bluetooth adapter and parses each data
 * notification with DataAnalysis.DataToInfo. Depending on the reply's "head" value, it either
 * hands the resulting map to the registered BtlinkerDataListener or sends the follow-up command
 * for a multi-package transfer. Most state is static, so the receiver, the scan callback and the
 * reconnect runnable share isScanning, sportTime and sleepIndex across the process. After a
 * disconnect, disConnectCallBack schedules ReconnectRunnable, which switches LE scanning on and
 * off until leScanCallback sees the stored device address and reconnects. The static send methods
 * forward requests to BTLinkerUtils.
 */
package com.veltedor.lib.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

public class ReceiveDeviceDataService extends Service {

	/**
	 * One listener for the whole process; setBtlinkerDataListener replaces it, and every dispatch
	 * calls it without a null check, so it must be set before data or a disconnect arrives.
	 */
	static BtlinkerDataListener dataListener;
	public static boolean m_bConnected = false;
	/**
	 * Day index of the last sleep-by-day request, reused when an 8111D3 reply asks for the next
	 * package of that same day.
	 */
	static int sleepIndex = 0;
	public int ReconnectCount = 0;
	public static ReceiveDeviceDataService instance = null;
	/**
	 * When false, disConnectCallBack only reports the disconnect and schedules no reconnect
	 * scanning.
	 */
	public static boolean isrunconnect = true;
	public static boolean isOAD = false;
	public static int OADState = 0;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and registers the receiver again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding returns no interface; callers use the static methods instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("xju","ReceiveDeviceDataService====oncreate");
		instance = this;
		// Init runs before registerReceiver, so no broadcast is handled before BTLinkerUtils has
		// been initialised with this context.
		BTLinkerUtils.Init(ReceiveDeviceDataService.this);
		registerReceiver(dataReceiver, createIntentFilter());
	}

	public static void setBtlinkerDataListener(BtlinkerDataListener listener){
		ReceiveDeviceDataService.dataListener = listener;
	}

	@Override
	public void onDestroy(){
		Log.i("xju","ReceiveDeviceDataService==onDestroy");
		unregisterReceiver(dataReceiver);
		unbindService(BTLinkerUtils.serviceConnection);
		super.onDestroy();
	}

	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.NO_SCAN_SERVICE);
		intentFilter.addAction(BluetoothLeService.SCAN_SERVICE_SUCCESS);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.EXTRA_BOND_STATE);
		intentFilter.addAction(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
		return intentFilter;
	}

	/**
	 * Time argument of the last sport request; the F30301, F30302 and 8111F0 replies reuse it when
	 * they request the next part.
	 */
	static int sportTime = 0;
	public static boolean ffc2 = false;
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			final String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
			intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// The parsed map must contain "head", because every branch below calls equals on
				// it and a missing head would throw NullPointerException.
				Map<String, String> map = DataAnalysis.DataToInfo(data);
				// Any data notification cancels the pending BTLinkerUtils runnable and clears
				// writeCount and datas before the reply is dispatched.
				BTLinkerUtils.handler.removeCallbacks(BTLinkerUtils.runnable);
				BTLinkerUtils.writeCount = 0;
				BTLinkerUtils.datas = null;

				if (map.get("head").equals("8111B0")) {
					ReceiveDeviceDataService.dataListener.getBluetoothData(map);
				} else if (map.get("head").equals("8111B9")) {
					// a single-package sleep reply asks for the next package
					if ("sleepOnePack".equals(map.get("sleepOnePack"))) {
						BTLinkerUtils.BLECommandSleep((byte) 0x02, (byte) 0x01);
					} else {
						ReceiveDeviceDataService.dataListener.getBluetoothData(map);
					}

				} else if (map.get("head").equals("8111DD")) {
					// For example, with PackageNum 5 and PackageIndex 3 the test 5 > 4 holds and
					// package 4 is sent; at PackageIndex 4 the test 5 > 5 fails and sending stops.
					// useFlash picks which of the two send routines receives fontId.
					int packageIndex = Integer.parseInt(map.get("PackageIndex"));

					int packageNum = Integer.parseInt(map.get("PackageNum"));
					Log.i("xju",packageNum + "--dd-num");
					Log.i("xju",packageIndex + "--dd-index");
					// send the next font package while packages remain
					if (packageNum > packageIndex + 1) {
						if (SendCommandToDevice.useFlash)
							SendCommandToDevice.setSendFont(packageNum, packageIndex + 1, SendCommandToDevice.fontId);
						else
							SendCommandToDevice.setSendFontWithoutFlash(packageNum, packageIndex + 1, SendCommandToDevice.fontId);
					}

				} else if (map.get("head").equals("F30301")) {
					// F30301 and F30302 each trigger the next one-hour sport request, with
					// sportDay 1 and 2 and the stored sportTime; only F30303 delivers the map to
					// the listener.
					ReceiveDeviceDataService.sendOneHourSport(sportTime, 3, 1);
				} else if (map.get("head").equals("F30302")) {
					ReceiveDeviceDataService.sendOneHourSport(sportTime, 3, 2);
				} else if (map.get("head").equals("F30303")) {
					ReceiveDeviceDataService.dataListener.getBluetoothData(map);
				} else if (map.get("head").equals("8111F0")) {
					int packageIndex = Integer.parseInt(map.get("PackageIndex"));
					int packageNum = Integer.parseInt(map.get("PackageNum"));
					// With PackageNum 4 and PackageIndex 2 another request goes out, passing both
					// numbers as its first two arguments plus sportTime; with PackageNum 0, or
					// with index equal to num such as 4 and 4, the map goes to the listener.
					if (packageNum != 0 && packageIndex != packageNum) {
						BTLinkerUtils.BLECommandSport15Time((byte) packageNum, (byte) packageIndex, (byte) sportTime);
					} else {
						ReceiveDeviceDataService.dataListener.getBluetoothData(map);
					}
				} else if (map.get("head").equals("8111D3")){
					// The flag asks for the next package of the same day, so sleepIndex from the
					// last sendSleepByDayCommand is sent again with arguments 0x02 and 0x01.
					if ("sleepPerOnePack".equals(map.get("sleepPerOnePack"))) {
						ReceiveDeviceDataService.sendSleepByDayCommand(0x02,0x01,sleepIndex);
					} else {
						ReceiveDeviceDataService.dataListener.getBluetoothData(map);
					}
				} else if (map.get("head").equals("8111DD")) {

				} else if (map.get("head").equals("8111D9")) {
					Log.i("xju", "通知===断开");
					BTLinkerUtils.disconnect();
				} else {
					// A head of "0x73" is dropped; every other unmatched head is forwarded
					// unchanged.
					if ("0x73".equals(map.get("head"))) {

					} else {
						ReceiveDeviceDataService.dataListener.getBluetoothData(map);
					}
				}

			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
			} else if (BluetoothLeService.SCAN_SERVICE_SUCCESS.equals(action)) {
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				// A missing extra yields 9999, which is neither STATE_ON nor STATE_OFF, so nothing
				// happens; likewise only STATE_OFF stops scanning and the reconnect loop, while
				// intermediate states are ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 9999);

				if (state != BluetoothAdapter.STATE_ON) {
					if (state == BluetoothAdapter.STATE_OFF) {
						isScanning = false;
						BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.stopLeScan(leScanCallback);
						ReconnectHandler.removeCallbacks(ReconnectRunnable);
					}
				}

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				// A pairing request is answered only when it comes from the device held by the LE
				// service, compared by address; requests from other devices, or arriving while no
				// device is held, get no reply here.
				BluetoothDevice device = BTLinkerUtils.m_btsBluetoothLeService.connectedDevice;
				Log.i("xju", device+"------device====PAIRING_REQUEST");
				if(device == null)
					return;
				BluetoothDevice requestingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (requestingDevice == null || !device.getAddress().equals(requestingDevice.getAddress()))
					return;
				setBluetoothPairingPin(device);

			}
		}
	};

	// sets the PIN and confirms pairing through hidden BluetoothDevice methods
	public static void setBluetoothPairingPin(BluetoothDevice device) {
		String pinStr ="0000";
        byte[] pinBytes = pinStr.getBytes();
        try {
            Log.d("xju", "Try to set the PIN");
            // setPin and setPairingConfirmation are found by reflection; if setPin fails,
            // confirmation is skipped, while a confirmation failure after setPin only gets logged.
            Method m = device.getClass().getMethod( "setPin", byte[].class);
            m.invoke(device, pinBytes);
            Log.d("xju", "Success to add the PIN.");
            try {
            	device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                Log.d("xju", "Success to setPairingConfirmation.");
            } catch (Exception e) {
                 Log.e("xju", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

        } catch (Exception e) {
             Log.e("xju", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
	}

	/**
	 * Tells the reconnect runnable whether the next toggle stops or starts the scan; several stop
	 * paths reset it before calling stopLeScan.
	 */
	static Boolean isScanning = false;

	/**
	 * The listener hears false first. The running scan and any queued ReconnectRunnable are
	 * cleared before a new one is posted, so at most one reconnect loop stays queued, and it
	 * starts 5000 ms later.
	 */
	public static void disConnectCallBack() {
		m_bConnected = false;
		dataListener.getBluetoothConnectState(false);
		Log.i("xju", "蓝牙断开");
		if (isrunconnect) {
			isScanning = false;
			BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.stopLeScan(leScanCallback);
			ReconnectHandler.removeCallbacks(ReconnectRunnable);

			Log.i("xju", "两秒后进入重连模式");
			ReconnectHandler.postDelayed(ReconnectRunnable, 5000);
		}
	}

	/**
	 * On an address match, scanning and the loop stop before connect, so no later toggle restarts
	 * the scan during the connection attempt.
	 */
	static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public final void onLeScan(final BluetoothDevice device, final int rssi,
								   final byte[] scanRecord) {
			if (device == null) {
				return;
			}
			if (BTLinkerUtils.m_btsBluetoothLeService.mBluetoothDeviceAddress.equals(device.getAddress())) {
				isScanning = false;
				BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.stopLeScan(leScanCallback);
				ReconnectHandler.removeCallbacks(ReconnectRunnable);
				Log.i("xju", "重连找到设备了，开始连接");
				BTLinkerUtils.connect(device.getAddress());
			}
		}

	};

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that initialises
	 * this class.
	 */
	public static Handler ReconnectHandler = new Handler();
	// toggles the LE scan on and off every 10 seconds until the device is found
	public static Runnable ReconnectRunnable = new Runnable(){
		@Override
		public final void run() {
			// Timeline after a disconnect: at 5 s the scan starts, at 15 s it stops, at 25 s it
			// starts again, so each scan window and each pause lasts 10 s until leScanCallback or
			// cleanDevice removes the runnable.
			if (isScanning) {
				Log.i("xju", "====他奶奶的！没找到！休息下！====");
				isScanning = false;
				BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.stopLeScan(leScanCallback);
			} else {
				Log.i("xju", "====我找！我找！我找！====");
				isScanning = true;
				BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.startLeScan(leScanCallback);
			}


			ReconnectHandler.postDelayed(ReconnectRunnable, 10000);

		}
	};

	/**
	 * Stops the scan only when flagged, but always removes the reconnect runnable and stops the LE
	 * service timer; m_bConnected is left unchanged.
	 */
	public static void cleanDevice(){
		Log.i("xju","cleanDevice");
		if (ReceiveDeviceDataService.isScanning) {
			ReceiveDeviceDataService.isScanning = false;
			BTLinkerUtils.m_btsBluetoothLeService.mBluetoothAdapter.stopLeScan(ReceiveDeviceDataService.leScanCallback);
		}
		ReceiveDeviceDataService.ReconnectHandler.removeCallbacks(ReceiveDeviceDataService.ReconnectRunnable);
		BTLinkerUtils.m_btsBluetoothLeService.stopTimer();
	}


	public static void sendCurTimeCommand() {
		BTLinkerUtils.BLECommandCurrentTime();
	}

	public static void sendTemperatureCommand() {
		BTLinkerUtils.BLECommandTemp();
	}

	public static void sendVersionAndBatteryCommand() {
		BTLinkerUtils.BLECommandVersion();
	}

	public static void sendUltravioletCommand() {
		BTLinkerUtils.BLECommandUV();
	}

	public static void sendTodaySoportCetegoryCommand() {
		BTLinkerUtils.BLECommandSport();
	}

	public static void sendYestodaySoportCetegoryCommand(int dayCount) {
		// dayCount is narrowed to a byte, so values above 127 wrap, e.g. 200 becomes -56.
		BTLinkerUtils.BLECommandSportByDay((byte) dayCount);
	}

	public static void sendCurrentDayStepCommand(int dayCount) {
		BTLinkerUtils.BLECommandeDetailStepbyDay((byte) dayCount);
	}

	public static void sendSleepCommand() {
		BTLinkerUtils.BLECommandSleep((byte) 0x01, (byte) 0x01);
	}

	public static void sendSleepByDayCommand(int categoryType,int Package,int index) {

		// Stored so that the 8111D3 handler can repeat the same day when it asks for the next
		// package.
		sleepIndex = index;
		Log.i("xju",sleepIndex + "===2222=Yindex");
		BTLinkerUtils.BLECommandSleepByDay((byte)categoryType,(byte)Package,(byte)index);
	}

	public static void sendPersonInfoCommand(int sex, int age, int height,
											 int weight, int walkStep, int sportStep, int targetTime) {
		BTLinkerUtils.BLECommandPersonal(sex, age, height, weight, walkStep,
				sportStep, targetTime);
	}

	public static void sendSport15TimeCommand(int categoryType, int Package,int times) {
		// Stored so that 8111F0 replies request further packages with the same time value.
		sportTime = times;
		BTLinkerUtils.BLECommandSport15Time((byte)categoryType,(byte)Package,(byte)times);
	}

	public static void sendSetSwitchState(int h, int t, int l) {
		BTLinkerUtils.SetSwitchState(h, t, l);
	}

	public static void sendGetSwitchState() {
		BTLinkerUtils.GetSwitchState();
	}

	public static void sendOneHourSport(int times,int categoryType,int sportDay) {
		// Stored so that the F30301 and F30302 replies continue the chain with the same time
		// value.
		sportTime = times;
		BTLinkerUtils.BLECommandOneHourSport(times,categoryType,sportDay);
	}

	public static long getCalorie(boolean flag, long gram, long waist, long bmi, long step, long secord) {
		return BTLinkerUtils.getCalorie(flag, gram, waist, bmi, step, secord);
	}
	public static void setConnectShow() {
		BTLinkerUtils.connectShow();
	}
	public static void setCallOrMsg(int state, String number) {
		BTLinkerUtils.BLECommandCallMsg(state, number);
	}
	public static void setMissCall() {
		BTLinkerUtils.BLECommandMissCall();
	}
	public static Map<String, Object> getDeviceFuntion(String Productcode) {
		return BTLinkerUtils.getDeviceFuntion(Productcode);
	}

	public static void SendHeartRate(int final_heart_rate) {
		BTLinkerUtils.heartRate(final_heart_rate);
	}
	/**
	 * onDestroy also unregisters, so registerBroadcast must follow this before the service is
	 * destroyed; unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	public void unregisterBroadcast(){
		this.unregisterReceiver(dataReceiver);
	}
	public void registerBroadcast(){
		this.registerReceiver(dataReceiver, createIntentFilter());
	}

	public static void sendElectronicScalesInquireTime(String time){
		BTLinkerUtils.ElectronicScalesInquireTime(time);
	}
	public static void sendElectronicScalesConfirmTime(){
		BTLinkerUtils.ElectronicScalesConfirmTime();
	}
	public static void sendElectronicScalesGetAllRecord(){
		BTLinkerUtils.ElectronicScalesGetAllRecord();
	}
	public static void sendElectronicScalesStopGetAllRecord(){
		BTLinkerUtils.ElectronicScalesStopGetAllRecord();
	}
	public static void sendElectronicScalesGetFirmwareVersion(){
		BTLinkerUtils.ElectronicScalesGetFirmwareVersion();
	}
	public static void sendElectronicScalesGetModuleCurrentTime(){
		BTLinkerUtils.ElectronicScalesGetModuleCurrentTime();
	}
	public static void sendElectronicScalesDeleteRecordByWeight(int decK,int k,int decG,int g){
		BTLinkerUtils.ElectronicScalesDeleteRecordByWeight(decK,k,decG,g);
	}
	public static void sendElectronicScalesDeleteRecordByTime(String date,String time){
		BTLinkerUtils.ElectronicScalesDeleteRecordByTime(date,time);
	}
	public static void sendElectronicScalesWriteSerialNumber(String sn){
		BTLinkerUtils.ElectronicScalesWriteSerialNumber(sn);
	}
	public static void sendElectronicScalesReadSerialNumber(){
		BTLinkerUtils.ElectronicScalesReadSerialNumber();
	}
	public static void sendElectronicScalesSetModuleName(String name){
		BTLinkerUtils.ElectronicScalesSetModuleName(name);
	}
	public static void sendElectronicScalesConfigWeighingMode(int mode,int log){
		BTLinkerUtils.ElectronicScalesConfigWeighingMode(mode,log);
	}
	public static void sendElectronicScalesSetupParameter(int advInt,int connInt,int resTime,int autoUpdate){
		BTLinkerUtils.ElectronicScalesSetupParameter(advInt,connInt,resTime,autoUpdate);
	}


}
