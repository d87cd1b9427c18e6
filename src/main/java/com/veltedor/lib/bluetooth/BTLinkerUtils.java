/*
 * Builds command frames for a Bluetooth LE peripheral and writes them through a BluetoothLeService
 * held in a static field, which Init binds and BluetoothServiceConnection fills in once the
 * binding completes. Many frames are 20 bytes that start 0x80, 0x11, carry the command byte at
 * index 2 and are zero-padded after the payload. The ElectronicScales methods instead send frames
 * sized to their payload, with the command as the first byte. Frames sent through writeToDevices
 * are kept in datas and resent by WriteRetryRunnable on the shared handler, while a few methods
 * call WriteToDevice directly with no retry. All state is static and shared, and Init must run
 * before anything binds or writes.
 */
package com.veltedor.lib.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BTLinkerUtils 
{
	/**
	 * Set by Init and reused by BLECommandTestMode and RebindService to unbind and bind again; it
	 * is null until Init runs.
	 */
	private static Context appContext = null;
	private static Intent serviceIntent;
	/**
	 * Written only by BluetoothServiceConnection: it is set when the binding completes and cleared
	 * in onServiceDisconnected. The senders that check it skip the write while it is null.
	 */
	public static BluetoothLeService m_btsBluetoothLeService  = null;
	public  static boolean m_bCommandFinished = true;
	public static String BTLINKER_UTILS_RECEIVER = "BtLinker_utils_receiver";
	
	/**
	 * Binding is asynchronous, so m_btsBluetoothLeService is still null when Init returns, and
	 * commands sent at once are dropped by writeToDevices.
	 */
	public static void Init(Context context)
	{
		appContext = context;
		serviceIntent = new Intent(appContext, BluetoothLeService.class);
		appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);			
		
	}
	
	/**
	 * A single shared instance, so unbindService in BLECommandTestMode and RebindService receives
	 * the same connection object that bindService registered.
	 */
	final static ServiceConnection serviceConnection = new BluetoothServiceConnection();
	public static void BLECommandBeep()
	{
		  Log.e("Lam","BLECommandBeep");
		  BLECommand((byte)0xa0);
	}
	
	public static void BLECommandPersonal(int PersonalHeight, int PersonalWeight,int PersonalPace,int ReachGoalWarn,int Sex, int Age, int Gaol)
    {
          Log.e("Lam","BLECommandPersonal");
          final  byte BLEPersonalCommand[] = new byte[20];
          // Bytes 0 and 1 are the same in every frame of this kind; byte 2 picks the command and
          // the payload follows.
          BLEPersonalCommand[0] = (byte)0x80;
          BLEPersonalCommand[1] = (byte)0x11;
          BLEPersonalCommand[2] = (byte)0xa2;
          BLEPersonalCommand[3] = 1;
          BLEPersonalCommand[4] = 1;
          // Each int is cut to its low 8 bits, so a height of 300 goes out as 44.
          BLEPersonalCommand[5] = (byte)PersonalHeight;
          BLEPersonalCommand[6] = (byte)PersonalWeight;
          BLEPersonalCommand[7] = (byte)PersonalPace;
          BLEPersonalCommand[8] = (byte)ReachGoalWarn;
          BLEPersonalCommand[9] = (byte)Sex;
          BLEPersonalCommand[10] = (byte)Age;
          // The goal is split high byte first: 10000 gives 39 and 16, since 39 * 256 + 16 = 10000.
          // Goals above 65535 keep only their low 16 bits.
          BLEPersonalCommand[11] = (byte)(Gaol/256);
          BLEPersonalCommand[12] = (byte)(Gaol % 256);
          BLEPersonalCommand[13] = 0;
          BLEPersonalCommand[14] = 0;
          BLEPersonalCommand[15] = 0;
          BLEPersonalCommand[16] = 0;
          BLEPersonalCommand[17] = 0;
          BLEPersonalCommand[18] = 0;
          BLEPersonalCommand[19] = 0;
          
          writeToDevices(BLEPersonalCommand);

    }
	
	
	public static void BLECommandSport()
	{
		  Log.e("Lam","BLECommandSport");
		  BLECommand((byte)0xa5);
	}
	
	
	public static void BLECommandCurrentTime()//设置当前时间
    {
          // Formatted as yyyy-MM-dd HH:mm:ss in the default time zone, so the fixed substring
          // offsets below pick out each field.
          String BLECurrrentTime = DateTime2String(new Date());            
          Log.e("Lam","BLECommandTime="+BLECurrrentTime);
          final  byte BLEPersonalCommand[] = new byte[20];
          BLEPersonalCommand[0] = (byte)0x80;
          BLEPersonalCommand[1] = (byte)0x11;
          BLEPersonalCommand[2] = (byte)0xa7;
          BLEPersonalCommand[3] = 1;
          BLEPersonalCommand[4] = 1;
          // The year goes high byte first, like the goal in BLECommandPersonal.
          BLEPersonalCommand[5] = (byte)(Integer.parseInt(BLECurrrentTime.substring(0, 4)) / 256);


          BLEPersonalCommand[6] = (byte)(Integer.parseInt(BLECurrrentTime.substring(0, 4)) % 256);
          BLEPersonalCommand[7] = (byte)Integer.parseInt(BLECurrrentTime.substring(5, 7));
          BLEPersonalCommand[8] = (byte)Integer.parseInt(BLECurrrentTime.substring(8, 10));
          // Hour, minute and second are read from offsets 11, 14 and 17, so a time of 14:05:09
          // gives bytes 14, 5 and 9.
          BLEPersonalCommand[9] = (byte)Integer.parseInt(BLECurrrentTime.substring(11, 13));
          BLEPersonalCommand[10] = (byte)Integer.parseInt(BLECurrrentTime.substring(14, 16));
          BLEPersonalCommand[11] = (byte)Integer.parseInt(BLECurrrentTime.substring(17));
          BLEPersonalCommand[12] = 0;
          BLEPersonalCommand[13] = 0;
          BLEPersonalCommand[14] = 0;
          BLEPersonalCommand[15] = 0;
          BLEPersonalCommand[16] = 0;
          BLEPersonalCommand[17] = 0;
          BLEPersonalCommand[18] = 0;
          BLEPersonalCommand[19] = 0;              
          
          writeToDevices(BLEPersonalCommand);

    }
	
	
	public static void BLECommandSleep(byte SleepSmart,byte SleepEnable)//设置睡眠
	{
		
		   Log.e("Lam","BLECommandSleep");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xa9;
        BLEPersonalCommand[3] = SleepSmart;
        BLEPersonalCommand[4] = SleepEnable;
        BLEPersonalCommand[5] = 0;
        BLEPersonalCommand[6] = 0;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
         writeToDevices(BLEPersonalCommand);

		
	}
	
	public static void BLECommandAlarm(boolean alarmEnable1, byte HourTime1, byte MinuteTime1,byte DateRepeatTime1, boolean alarmEnable2, byte HourTime2, byte MinuteTime2,byte DateRepeatTime2,boolean alarmEnable3, byte HourTime3, byte MinuteTime3,byte DateRepeatTime3, int intervalTime)
	{
		Log.e("Lam","BLECommandAlarm");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xab;       // 闹铃
        BLEPersonalCommand[3] = 1;
        BLEPersonalCommand[4] = 1;
        byte alarmEnable = 0x00;
        // Each enabled alarm sets its own bit: alarms 1 and 3 give 0x05, and all three give 0x07.
        if (alarmEnable1)
        {
              alarmEnable += 0x01;
        }
        if (alarmEnable2)
        {
              alarmEnable += 0x02;
        }
        if (alarmEnable3)
        {
              alarmEnable += 0x04;
        }
        BLEPersonalCommand[5] = alarmEnable;
        BLEPersonalCommand[6] = HourTime1;
        BLEPersonalCommand[7] = MinuteTime1;
        BLEPersonalCommand[8] = DateRepeatTime1;
        BLEPersonalCommand[9] = HourTime2;
        BLEPersonalCommand[10] = MinuteTime2;
        BLEPersonalCommand[11] = DateRepeatTime2;
        BLEPersonalCommand[12] = HourTime3;
        BLEPersonalCommand[13] = MinuteTime3;
        BLEPersonalCommand[14] = DateRepeatTime3;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
        writeToDevices(BLEPersonalCommand);		
	}
	
	
	//发消息到手环端显示
	public static void BLECommandCallMsg(int isZh,  String str)
	{
		
		//发消息
		byte BLECallMsgCommand[] = new byte[20];
		BLECallMsgCommand[0]= (byte)0x80;
		BLECallMsgCommand[1] = (byte)0x11;
		BLECallMsgCommand[2] = (byte)0xac;
		BLECallMsgCommand[3] = (byte)isZh;
		//清空数组
		for(int i=0;i<14;i++){
			BLECallMsgCommand[4+i] = 0;
		}
		
		int numLen = 0;
		// str must not be null, since equals is called on it. An empty string sends a frame with
		// no text and a count of 0.
		if (!str.equals("")) {
			
			// At most 14 characters fit in bytes 4 to 17, each cut to its low 8 bits. Byte 19
			// carries the count, so "hello" gives 5.
			numLen = Math.min(str.length(), 14);
			
			for(int i = 0;i<numLen;i++){
				
				BLECallMsgCommand[4+i] = (byte)str.charAt(i);
			Log.i("xju", "===="+BLECallMsgCommand[4+i]);
		
			}
			
		}
		BLECallMsgCommand[18]=0x00;
		BLECallMsgCommand[19] = (byte)numLen;
		 // Written straight to the service with no connection-flag check and no retry, unlike
		 // writeToDevices.
		 if (m_btsBluetoothLeService != null)
			 {
                 m_btsBluetoothLeService.WriteToDevice(BLECallMsgCommand);// 写外设 在BluetoothLeService
			 }
	}
	
	 public static void BLECommandMissCall()
	{
		
		byte[] tempByte = new byte[20];
		tempByte[0] = (byte)0x80;
		tempByte[1] = (byte)0x11;
		tempByte[2] = (byte)0xad;
		tempByte[3] = (byte)0x01;
		tempByte[4] = (byte)0x01;
		
		for (int i = 0; i < 15; i++) {
			
			tempByte[5+i] = (byte)0x00;
		
		}
		
		// A direct write, as in BLECommandCallMsg, so no retry is scheduled.
		if (m_btsBluetoothLeService != null)
		{
			m_btsBluetoothLeService.WriteToDevice(tempByte);// 写外设 在BluetoothLeService
		}
	}
	
	public static void BLECommandVersion()//查询版本
    {
          Log.e("Lam","BLECommandVersion");
          BLECommand((byte)0xae);
    }
	
	public static void BLECommandUV()//查询紫外线
	{
		Log.e("Lam","BLECommandUV");
		BLECommand((byte)0xaf);
	}
	
	public static void BLECommandTempByDay(int HighEnable,int HourTime,int MinuteTime,int TemperatureByDegree,int Temperature)
	{
		Log.e("Lam","BLECommandTempByDay");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xc0;
        BLEPersonalCommand[3] = (byte)HighEnable;
        BLEPersonalCommand[4] = (byte)HourTime;
        BLEPersonalCommand[5] = (byte)MinuteTime;
        BLEPersonalCommand[6] = (byte)TemperatureByDegree;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
        writeToDevices(BLEPersonalCommand);

	}
	
	
	public static void BLECommandTemp()//查询体温
	{
		Log.e("Lam","BLECommandTemp");
		BLECommand((byte)0xc1);
	}
	
	public static void BLECommandSleepByDay(byte whichDay, byte SleepEnable,byte BackLightEnable)
	{
		Log.e("Lam","BLECommandSleepByDay");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xc3;
        BLEPersonalCommand[3] = whichDay;
        BLEPersonalCommand[4] = SleepEnable;
        BLEPersonalCommand[5] = BackLightEnable;
        BLEPersonalCommand[6] = 0;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
         writeToDevices(BLEPersonalCommand);
	}
	
	
	public static void BLECommandSport15Time(byte whichDay, byte sStep15Time1,byte sStep15Time2)//获取 运动15
	{
		Log.e("Lam","BLECommandSportByDay");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xe0;
        BLEPersonalCommand[3] = whichDay;
        BLEPersonalCommand[4] = sStep15Time1;
        BLEPersonalCommand[5] = sStep15Time2;
        BLEPersonalCommand[6] = 0;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
        writeToDevices(BLEPersonalCommand);
	}
	
	
	public static void BLECommandSportByDay(byte DayofSport)//查询运动
	{
		
		Log.e("Lam","BLECommandSportByDay");
		BLECommandByDay((byte)0xc4, DayofSport);      // 运动
	}
	
	
	public static void BLECommandTestMode(int TestMode)
	{
		  Log.e("Lam","BLECommandTestMode");
		  // Needs a bound service, because m_btsBluetoothLeService is used here without a null
		  // check. The rebind below is asynchronous, so the write that follows goes through
		  // whatever service reference is still held.
		  m_btsBluetoothLeService.disconnect();			
		  appContext.unbindService(serviceConnection);
		  serviceIntent = new Intent(appContext, BluetoothLeService.class);
		  appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	      Log.e("Lam","BLECommandTestMode");
	      
	      BLECommand((byte)0xc5);

	}
	
	
	public static void BLECommandDeviceName(String DeviceName)  //设置 设备名称
	{
		Log.e("Lam","BLECommandDeviceName");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = (byte)0xc6;
        BLEPersonalCommand[3] = (byte)0x01;
        BLEPersonalCommand[4] = (byte)0x01;
        // Up to 15 characters fill bytes 5 to 19, each cut to its low 8 bits; shorter names leave
        // the remaining bytes zero.
        for (int i = 0; i < DeviceName.length()&&i<15; i++)
        {
              BLEPersonalCommand[i+5] = (byte)DeviceName.charAt(i);
        }
        writeToDevices(BLEPersonalCommand);
	}
	
	
	public static void BLECommandSmokeMouthByDay(byte DaySmokeMouth)  //获取 抽烟
	{
		Log.e("Lam","BLECommandSmokeMouthByDay");
		// Uses 0xc5, the same command byte that BLECommandTestMode sends through BLECommand, with
		// the day added in byte 5.
		BLECommandByDay((byte)0xc5, DaySmokeMouth);
	}
	
	
	public static void BLECommandAtmosphericPressure(int AtmosphericPressure)   //气压
	{
		  Log.e("Lam","BLECommandAtmosphericPressure");
		  BLECommand((byte)0xcb);

	}
	
	public static void BLECommandSmokeMouthWeek(int MouthWeek)  //获取 一周抽烟量
	{
		Log.e("Lam","BLECommandSmokeMouthWeek");
		BLECommand((byte)0xcc);
	}
	

	
	
	
	
	
	
	//命令发送
	

	
	public static void BLECommand(byte KeysBLEPersonalCommand)
	{
		// Shared builder for commands with no payload: bytes 3 and 4 are set to 1 and every byte
		// after them is 0.
		Log.e("Lam","BLECommand");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = KeysBLEPersonalCommand;
        BLEPersonalCommand[3] = 1;
        BLEPersonalCommand[4] = 1;
        BLEPersonalCommand[5] = 0;
        BLEPersonalCommand[6] = 0;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
         writeToDevices(BLEPersonalCommand);
         Log.i("xju", "-----测试重写");
	}
	
	public static void BLECommandByDay(byte KeysBLEPersonalCommand,byte whichDay)
	{
		
		// Same frame as BLECommand, with the day selector in byte 5.
		Log.e("Lam","BLECommandByDay");
		final  byte BLEPersonalCommand[] = new byte[20];
        BLEPersonalCommand[0] = (byte)0x80;
        BLEPersonalCommand[1] = (byte)0x11;
        BLEPersonalCommand[2] = KeysBLEPersonalCommand;
        BLEPersonalCommand[3] = 1;
        BLEPersonalCommand[4] = 1;
        BLEPersonalCommand[5] = whichDay;
        BLEPersonalCommand[6] = 0;
        BLEPersonalCommand[7] = 0;
        BLEPersonalCommand[8] = 0;
        BLEPersonalCommand[9] = 0;
        BLEPersonalCommand[10] = 0;
        BLEPersonalCommand[11] = 0;
        BLEPersonalCommand[12] = 0;
        BLEPersonalCommand[13] = 0;
        BLEPersonalCommand[14] = 0;
        BLEPersonalCommand[15] = 0;
        BLEPersonalCommand[16] = 0;
        BLEPersonalCommand[17] = 0;
        BLEPersonalCommand[18] = 0;
        BLEPersonalCommand[19] = 0;
        
        writeToDevices(BLEPersonalCommand);
		
	}
	
	public static void BLECommandeDetailStepbyDay(byte whichDay)  //查询单日逐分钟数
	{
		Log.e("Lam","BLECommandeDetailStepbyDay");
		BLECommandByDay((byte)0xc8, whichDay);
	} 
	
	
	public static void OADcomeA()
		{
			// A 20-byte frame with only byte 0 set and without the 0x80, 0x11 header. It is
			// written directly, so the service must already be bound.
			byte[] value = new byte[20];
			value[0] = (byte)(0xc1);
			m_btsBluetoothLeService.WriteToDevice(value);
		}
	
	public static void BLECommandOneHourSport(int oneHourStep,int sportStartTime,int SportStopTime)//一小时内的步数，运动开始时间，运动结束时间
		{
			byte SportBLECommand[] = new byte[20];
			// No 0x80, 0x11 header here. Byte 0 is the command and the three values follow, each
			// cut to one byte, in the order start, stop, steps rather than the parameter order.
			SportBLECommand[0] = (byte)0xe3;
			
			SportBLECommand[1] = (byte)sportStartTime;
			SportBLECommand[2] = (byte)SportStopTime;
			SportBLECommand[3] = (byte)oneHourStep;
		    writeToDevices(SportBLECommand);
			 
		}
	
	public static boolean isUpdateFinished()
	{
		return m_bCommandFinished;
	}
	
	//data转换为指定格式的字符串
	public static String DateTime2String(Date datetime)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(datetime);
	}
	//data转换为指定格式的字符串，小时的十位字符加一
	public static String PreDateTime2String(Date datetime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String strTime = sdf.format(datetime);
		
		byte[] bt = strTime.getBytes();
		// Index 11 of yyyy-MM-dd HH:mm is the tens digit of the hour, so raising that byte by one
		// turns 09:30 into 19:30.
		bt[11]++;
		
		return new String(bt);
	}
	
	
	public static void disconnect(){
		
		if (m_btsBluetoothLeService!=null) {
			m_btsBluetoothLeService.disconnect();
		}
		
	}
	
	public static boolean connect(String address){
		
		// When a service is bound, this returns its own connect result; otherwise it logs, calls
		// RebindService and returns false.
		if (m_btsBluetoothLeService!=null) {
			return m_btsBluetoothLeService.connect(address);
		}else{
			Log.i("xju", "m_btsBluetoothLeService===null");
			RebindService();
		}
		
		return false;
	}
	
	public static void RebindService(){
		Log.i("xju", "RebindService====disconnect");
		// Acts only while a service is held: it disconnects and closes the service, then unbinds
		// and binds again. onServiceConnected later replaces the reference and reconnects to the
		// service's connectedDevice, if it has one.
		if (m_btsBluetoothLeService != null  ) {
				m_btsBluetoothLeService.disconnect();
				m_btsBluetoothLeService.close();
				appContext.unbindService(serviceConnection);
				serviceIntent = new Intent(appContext, BluetoothLeService.class);
				appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
		}
	}
	
	/**
	 * Counts timer runs for the current retry chain. It is shared with WriteRetryRunnable, which
	 * resets it to 0 once it reaches 5.
	 */
	static int writeCount = 0;
	/**
	 * The last frame passed to writeToDevices; the retry runnable resends this same array.
	 */
	static byte[] datas;
	public static  void writeToDevices( byte[] bytes){
		
		// Nothing is sent or scheduled unless a service is bound and ReceiveDeviceDataService
		// reports a connection.
		if (BTLinkerUtils.m_btsBluetoothLeService!=null  && ReceiveDeviceDataService.m_bConnected) {
			
			datas = bytes;
			
			boolean isSuccess = BTLinkerUtils.m_btsBluetoothLeService.WriteToDevice(bytes);// 写外设 在BluetoothLeService
			Log.i("xju", isSuccess+"----");
		    // Starts the retry chain: WriteRetryRunnable runs after 5 s, then every 3 s while
		    // still connected. A frame sent at 0 s is resent at 5, 8, 11 and 14 s, and the chain
		    // ends on the run at 17 s, when writeCount climbs from 0 to 5.
		    handler.postDelayed(runnable, 5000);
		}
	}
	
	
	/**
	 * The no-argument Handler takes the Looper of the thread that first initializes this class, so
	 * that thread must have a Looper, such as the main thread.
	 */
	static Handler handler = new Handler();
	
	static Runnable runnable = new WriteRetryRunnable();
	
	
	
	/**
	 * Overwritten by each getDeviceFuntion call from its funAncs bit.
	 */
	public static boolean ancsExit = false;

	public static String deviceName;

public static Map<String, Object> getDeviceFuntion(String str){
	
	
	// The four flag characters sit at offsets 8 to 11, so input shorter than 12 characters yields
	// null.
	if (str.length()<12) {
		return null;
	}
	String subStr = str.substring(8, 12);
	byte b1,b2,b3,b4;
	char[] str_ch = subStr.toCharArray(); // 截取不带固件版本的字符串
	b1 = (byte) str_ch[0]; // 取第一个值 运动 睡眠 温度 紫外线
	b2 = (byte) str_ch[1]; // 取第二个值 心率 震动提醒 ANCS OTA
	b3 = (byte) str_ch[2]; // 取第三个值 屏幕 闪光灯 喝水杯 BLE
	b4 = (byte) str_ch[3]; // 取第四个值 gps 秤
	
	// The low bits of each character are flags. For example, '3' is 0x33, so bits 0 and 1 are set:
	// funSport and funSleep come out 1, while funTemp and funUV are 0.
	int funSport = 0x00000001 & b1; // 运动&计步
	int funSleep = (0x00000002 & b1) >>1; // 睡眠
	int funTemp = (0x00000004 & b1) >>2; //温度
	int funUV = (0x00000008 & b1) >>3; // 紫外线
	int funHeart = 0x00000001 & b2; //心率
	int funMotor = (0x00000002 & b2) >>1; //震动提醒
	int funAncs = (0x00000004 & b2) >>2; //ancs
	int funOTA = (0x00000008 & b2) >>3; // ota
	int funScreen = 0x00000001 & b3; // 屏幕
	int funFlash = (0x00000002 & b3) >>1; // 闪光灯
	int funCup = (0x00000004 & b3) >>2; // 喝水杯
	int funBle = (0x00000008 & b3) >>3; // BLE
	int funGps = 0x00000001 & b4; // gps
	int funScale = (0x00000002 & b4) >>1;// 秤
	
	
	// The version is built from characters 12 and 13 joined by a dot, so "21" gives "2.1". When no
	// version follows, or only one character does, it is "0".
	String version = "0";
	if (str.length()>13) {
		String versionByte1 = str.substring(12,13);
		String versionByte2 = str.substring(13,14);
		version = versionByte1+"."+versionByte2;
	}
	
	if (funAncs ==1) {
		ancsExit = true;
	}else{
		ancsExit = false;
	}
	
	// Flags are stored as Integer 0 or 1 and the version as a String, so readers must cast each
	// value to match.
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("funSport", funSport);
	map.put("funSleep", funSleep);
	map.put("funTemp", funTemp);
	map.put("funUV", funUV);
	map.put("funHeart", funHeart);
	map.put("funMotor", funMotor);
	map.put("funAncs", funAncs);
	map.put("funOTA", funOTA);
	map.put("funScreen", funScreen);
	map.put("funFlash", funFlash);
	map.put("funCup", funCup);
	map.put("funBle", funBle);
	map.put("funGps", funGps);
	map.put("funScale", funScale);
	map.put("bleVersion", version);
	
	return map;
	
}
	
	public static void SetSwitchState(int gg,int gg2,int gg3)//设置开关状态
	{
		
		final byte BLECommandState[] = new byte[20];
		BLECommandState[0] = (byte)0x80;
		BLECommandState[1] = (byte)0x11;
		BLECommandState[2] = (byte)0xe1;
		BLECommandState[3] = (byte)0x01;
		BLECommandState[4] = (byte)0x01;
		// Each of the three values is cut to one byte, and bytes 8 to 19 stay zero.
		BLECommandState[5] = (byte)gg;
		BLECommandState[6] = (byte)gg2;
		BLECommandState[7] = (byte)gg3;
		
	    writeToDevices(BLECommandState);

	}
	
	
	//查询开关状态
		public static void  GetSwitchState(){
			final byte BLECommandState1[] = new byte[20];

			BLECommandState1[0] = (byte)0x80;
			BLECommandState1[1] = (byte)0x11;
			BLECommandState1[2] = (byte)0xe2;
			BLECommandState1[3] = (byte)0x01;
			BLECommandState1[4] = (byte)0x01;

			writeToDevices(BLECommandState1);

		}
		
		
		public static void SetconSwitchState(int gg4)//设置
		{

			final byte BLECommandState[] = new byte[20];
			BLECommandState[0] = (byte)0x80;
			BLECommandState[1] = (byte)0x11;
			BLECommandState[2] = (byte)0xe5;
			BLECommandState[3] = (byte)0x01;
			BLECommandState[4] = (byte)0x01;
			BLECommandState[5] = (byte)gg4;
			
			writeToDevices(BLECommandState);
		}
		
		
		
				public static void  GetconSwitchState(){
					final byte BLECommandState1[] = new byte[20];

					BLECommandState1[0] = (byte)0x80;
					BLECommandState1[1] = (byte)0x11;
					BLECommandState1[2] = (byte)0xe6;
					BLECommandState1[3] = (byte)0x01;
					BLECommandState1[4] = (byte)0x01;

					writeToDevices(BLECommandState1);
				}
				
				public static void connectShow(){
					final byte BLECommandState[] = new byte[20];
					BLECommandState[0] = (byte)0x80;
					BLECommandState[1] = (byte)0x11;
					BLECommandState[2] = (byte)0xe7;
					BLECommandState[3] = (byte)0x01;
					BLECommandState[4] = (byte)0x01;
					
					if (m_btsBluetoothLeService != null  ) {
						// A direct write with no connection-flag check and no retry.
						m_btsBluetoothLeService.WriteToDevice(BLECommandState);// 写外设 在BluetoothLeService
					}
					
				}
				
				public static void heartRate(int hrValue){
					
					
					
					final byte BLECommandState[] = new byte[20];
					BLECommandState[0] = (byte)0x80;
					BLECommandState[1] = (byte)0x11;
					BLECommandState[2] = (byte)0xe9;
					BLECommandState[3] = (byte)0x01;
					BLECommandState[4] = (byte)0x01;
					// A rate above 255 keeps only its low 8 bits. The frame is written directly,
					// with no retry.
					BLECommandState[5] = (byte)hrValue;
					if (m_btsBluetoothLeService != null  ) {
						m_btsBluetoothLeService.WriteToDevice(BLECommandState);// 写外设 在BluetoothLeService
					}
				}
				
				/**
				 * Sends the Unix seconds of time least-significant byte first. A string that fails
				 * to parse becomes 0.
				 */
				public static void ElectronicScalesInquireTime(String time){
					
					long seconds = toUnixTime(time);
					String hex = Long.toHexString(seconds);
					// HexString2Bytes needs at least 8 hex digits here.
					byte[] timeBytes = HexString2Bytes(hex);
					final byte BLECommandState[] = new byte[]{0x71,timeBytes[3],timeBytes[2],timeBytes[1],timeBytes[0]};
					writeToDevices(BLECommandState);
				}
				
				public static byte uniteBytes (byte src0,byte src1) {
					// Each argument must be the ASCII code of one hex digit. The first becomes the
					// high nibble and XOR merges the second into the low nibble, so '5' and 'f'
					// give 0x5f.
					byte b0 = Byte.decode("0x" + new String(new byte[]{src0}));
					
					b0 = (byte)(b0 << 4);
					 
					byte b1 = Byte.decode("0x" + new String(new byte[]{src1}));
					 
					return (byte) (b0 ^ b1);
				}
				public  static  byte[] HexString2Bytes(String src){
					Log.i("xju", src);
					
					// Reads the first 8 characters as four bytes, most significant first, so
					// "5f5e1000" gives 0x5f, 0x5e, 0x10, 0x00. Input shorter than 8 characters
					// throws ArrayIndexOutOfBoundsException, and characters past the eighth are
					// ignored.
					byte[] ret = new byte[4];
					
					byte[] tmp = src.getBytes();
					 
					for(int i=0; i<4; i++){
					 
					ret[i] = uniteBytes(tmp[i*2], tmp[i*2+1]);}
					 
					return ret;
					 
				}
				
				public static long toUnixTime(String timeStr){
					 
					 // Parses in the default time zone. A string that does not match leaves mill
					 // at 0, and the callers here then send 0 as the time.
					 java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 这是时间格式
					 
					 long mill=0;
					 
					 try
					 {
					 
					 Date date = sdf.parse(timeStr);
					 
					 mill = date.getTime()/1000;
					 
					 } catch (ParseException e) 
					 {
					 
					 e.printStackTrace();
					 
					 }
					 
					 return mill;
					 
					}
				
				
				
				public static void ElectronicScalesConfirmTime(){
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = sdf.format(new Date());
					// Formatting the current time and parsing it back gives whole seconds since
					// the epoch.
					long seconds = toUnixTime(date);
					
					String hex = Long.toHexString(seconds);
					byte[] timeBytes = HexString2Bytes(hex);
					
					// Unlike the 0x71 and 0x78 frames, this one sends the seconds most significant
					// byte first.
					final byte BLECommandState[] = new byte[]{0x72,timeBytes[0],timeBytes[1],timeBytes[2],timeBytes[3]};
					
					writeToDevices(BLECommandState);
					
				}
				public static void ElectronicScalesGetAllRecord(){
					final byte BLECommandState[] = new byte[]{0x73};
					writeToDevices(BLECommandState);
				}
				public static void ElectronicScalesStopGetAllRecord(){
					final byte BLECommandState[] = new byte[]{0x74};
					writeToDevices(BLECommandState);
					
				}
				
				public static void ElectronicScalesGetFirmwareVersion(){
					final byte BLECommandState[] = new byte[]{0x75};
					writeToDevices(BLECommandState);
				}
				
				public static void ElectronicScalesGetModuleCurrentTime() {
					final byte BLECommandState[] = new byte[]{0x76};
					writeToDevices(BLECommandState);
				}
				public static void ElectronicScalesDeleteRecordByWeight(int decK,int k,int decG,int g){
					final byte BLECommandState[] = new byte[]{0x77,(byte)decK,(byte)k,(byte)decG,(byte)g};
					writeToDevices(BLECommandState);
				}
				
				public static void ElectronicScalesDeleteRecordByTime(String startTime,String finishTime){
					
					long startSeconds = toUnixTime(startTime);
					String startHex = Long.toHexString(startSeconds);
					byte[] startBytes = HexString2Bytes(startHex);
					
					long finishSeconds = toUnixTime(finishTime);
					String finishHex = Long.toHexString(finishSeconds);
					byte[] finishBytes = HexString2Bytes(finishHex);
					
					
					// Nine bytes: the command, then the start seconds and the finish seconds, each
					// least significant byte first.
					final byte BLECommandState[] = new byte[]{0x78,startBytes[3],startBytes[2],startBytes[1],startBytes[0],finishBytes[3],finishBytes[2],finishBytes[1],finishBytes[0]};
					writeToDevices(BLECommandState);
				}
				public static void ElectronicScalesWriteSerialNumber(String str) {
					final int len = str.length();
					// The frame is sized to the input rather than padded to 20. Each character
					// must be a decimal digit, since parseInt reads it, so "123" gives 0x79, 3, 1,
					// 2, 3.
					byte[] BLECommandState = new byte[len+2];
					BLECommandState[0] = 0x79;
					BLECommandState[1] = (byte)len;
					for (int i = 0; i < len; i++) {
						BLECommandState[i+2] = (byte)Integer.parseInt(str.substring(i, i+1));
					}
					
					writeToDevices(BLECommandState);
				}
				
				public static void ElectronicScalesReadSerialNumber(){
					final byte BLECommandState[] = new byte[]{(byte)0x80};
					writeToDevices(BLECommandState);
				}
				public static void ElectronicScalesSetModuleName(String str) {
					final int len = str.length();
					// The command byte plus one byte per character, each cut to its low 8 bits,
					// with no length byte.
					byte[] BLECommandState = new byte[len+1];
					BLECommandState[0] = (byte)0x81; 
					for (int i = 0; i < len; i++) {
						BLECommandState[i+1] = (byte)(str.charAt(i));
					}
				
					writeToDevices(BLECommandState);
				}
				
				public static void ElectronicScalesConfigWeighingMode(int mode,int log){
					final byte BLECommandState[] = new byte[]{(byte)0x82,(byte)mode,(byte)log};
					writeToDevices(BLECommandState);
				}
				
				public static void ElectronicScalesSetupParameter(int advInt,int connInt,int resTime,int autoUpdate){
					final byte BLECommandState[] = new byte[]{(byte)0x83,(byte)advInt,(byte)connInt,(byte)resTime,(byte)autoUpdate};
					writeToDevices(BLECommandState);
				}
				
				public static long getCalorie(boolean isMale,long height,long weight,long smoke,long pace,long step){
					long calorie;
					// The step term uses long arithmetic and drops the remainder at each division,
					// while the pace term is computed in double. With 1000 steps, weight 60,
					// height 170 and pace 0, a male result is 40000. The female branch divides by
					// 160 and scales by 0.9, which gives 38250.
					if (isMale) {
						calorie = (long) (step*40*weight*height/170/60 + pace*1.3*40.0*weight*height/170.0/60.0);
					}else {
						calorie =  (long) ((step*40*weight*height/160/60 + pace*1.3*40.0*weight*height/160.0/60.0)*0.9);
					}
					
					
					return calorie;
				}
}
