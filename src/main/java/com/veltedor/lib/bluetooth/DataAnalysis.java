/*
 * Decodes one Bluetooth device notification, given as space-separated hex byte tokens, into a map
 * of named string fields. DataToInfo chooses a layout by token count. Twenty tokens are keyed by
 * the first three tokens joined, and any other count by the first token alone. Records that span
 * several packets are built across calls in the static sleepData and oneHourSportData buffers, so
 * packets must arrive in order and on one thread. A closing packet publishes the joined text and
 * empties its buffer. Sleep slots go through SaveSleepData, and epoch seconds go through
 * TimeStamp2Date.
 */
package com.veltedor.lib.bluetooth;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataAnalysis {
	/**
	 * Hex characters gathered from 8111B9, 8111D3 and 8111F0 packets until their closing packet;
	 * the three heads share it, so their packet runs must not interleave.
	 */
	private static String sleepData = "";
	/**
	 * Hex characters gathered by F30301 to F30303 packets; only F30303 empties it.
	 */
	private static String oneHourSportData = "";

	/**
	 * Returns an empty map for null or empty input; otherwise the map always holds "head".
	 * Malformed tokens throw NumberFormatException, and packets shorter than their layout expects
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static Map<String,String> DataToInfo(String hexText) {
		String[] buffer;
		String head, time;
		int i;
		Map<String,String> map = new HashMap<String,String>();
		if ((hexText != null) && (hexText.length() > 0)) {
			buffer = hexText.split(" ");
			// Twenty-token packets are keyed by three tokens, e.g. "81 11 B1 ..." gives head
			// 8111B1.
			if (buffer.length == 20) {
				head = buffer[0] + buffer[1] + buffer[2];
				Log.e("Lam", "head=" + head);
				map.put("head", head);
				// Heads listed here keep tokens 4 to 19 as hex text, because their branches join
				// hex digits or parse them with radix 16. Every other head gets those tokens
				// rewritten as decimal strings. Token 3 is never converted, which is why some
				// branches parse it with radix 16.
				if (head.equals("8111B5") || head.equals("8111D4") || 
						head.equals("8111D3") || head.equals("8111B9")|| 
						head.equals("8111D8") || head.equals("8111F0")||
						head.equals("F30301") ||  head.equals("F30302")
						|| head.equals("F30303"))
					;
				else {
					for (i = 4; i < 20; i++) {
						buffer[i] = Integer.parseInt(buffer[i], 16) + "";
					}
				}
				if (head.equals("8111B1")) {
					map.put("battery", buffer[4]);

				} else if (head.equals("811101") || head.equals("8111B0")
						|| head.equals("8111B2") || head.equals("8111D6")
						|| head.equals("8111BB")) {

				}

				else if (head.equals("8111B5") || head.equals("8111D4")) {
					// Tokens are still hex here, so each field is two hex pairs joined, e.g. "01"
					// and "2C" give "012C", not a number.
					String steps = buffer[3] + buffer[4];
					String distance = buffer[5] + buffer[6];
					String calories = buffer[7] + buffer[8];
					String sleep = buffer[9] + buffer[10];
					String walk = buffer[11] + buffer[12];
					String run = buffer[13] + buffer[14];
					String jog = buffer[15] + buffer[16];
					String rest = buffer[17] + buffer[18];

					map.put("walk", walk);
					map.put("jog", jog);
					map.put("run", run);
					map.put("rest", rest);
					map.put("sleep", sleep);
					map.put("steps", steps);
					map.put("distance", distance);
					map.put("calories", calories);
				} else if (head.equals("8111B7")) {
					// Tokens are decimal strings by now and are joined without padding, so bytes
					// 0x01 and 0x05 give "15".
					String year = buffer[5] + buffer[6];
					String month = buffer[7];
					String day = buffer[8];
					String hour = buffer[9];
					String min = buffer[10];

					map.put("year", year);
					map.put("month", month);
					map.put("day", day);
					map.put("hour", hour);
					map.put("min", min);
				} else if (head.equals("8111B9")) {
					// Token 4 is still hex text; a decimal parse works for "01" and "02", and
					// other values do nothing. Type 1 adds 15 tokens (30 hex characters) and only
					// flags that a piece arrived; type 2 adds 9 more and closes the record.
					if (Integer.parseInt(buffer[4]) == 1) {
						/*
						 * 数据直接拼接就行了
						 * */
						for (i = 5; i < 20; i++) {
							sleepData = sleepData + buffer[i];
						}
						map.put("sleepOnePack","sleepOnePack");
					}
					else if (Integer.parseInt(buffer[4]) == 2) {
						for (i = 5; i < 14; i++) {
							sleepData = sleepData + buffer[i];
						}
						
						int sleepStart=Integer.parseInt(buffer[14],16);
						int sleepend=Integer.parseInt(buffer[15],16);
						int Wakestart=Integer.parseInt(buffer[16],16);
						int Wakeend=Integer.parseInt(buffer[17],16);
						
						// Each byte pair becomes a slot index: first times four plus second
						// divided by 15, e.g. 0x16 and 0x1E give 22*4 + 2 = 90.
						int start=(sleepStart<<2)+(sleepend/15);
						int end=(Wakestart<<2)+(Wakeend/15);
						
						// After one type-1 and one type-2 packet the buffer holds exactly the 48
						// hex characters SaveSleepData reads; its result replaces the raw text.
						sleepData=SaveSleepData(sleepData,start,end);
						
						map.put("SleepAnalize",sleepData);
						
						Log.e("xju","SleepAnalize put2=" + sleepData+"Put end");
						
						// Clearing after publishing lets the next record start empty.
						sleepData = "";
					}
				}else if (head.equals("8111D3")) {
					// Same packet scheme and slot arithmetic as 8111B9, flagged with
					// "sleepPerOnePack" instead.
					if (Integer.parseInt(buffer[4]) == 1) {
						/*
						 * 数据直接拼接就行了
						 * */
						for (i = 5; i < 20; i++) {
							sleepData = sleepData + buffer[i];
						}
						map.put("sleepPerOnePack","sleepPerOnePack");
					}
					else if (Integer.parseInt(buffer[4]) == 2) {
						for (i = 5; i < 14; i++) {
							sleepData = sleepData + buffer[i];
						}
						
						int sleepStart=Integer.parseInt(buffer[14],16);
						int sleepend=Integer.parseInt(buffer[15],16);
						int Wakestart=Integer.parseInt(buffer[16],16);
						int Wakeend=Integer.parseInt(buffer[17],16);
						
						int start=(sleepStart<<2)+(sleepend/15);
						int end=(Wakestart<<2)+(Wakeend/15);
						
						sleepData=SaveSleepData(sleepData,start,end);
						
						map.put("SleepAnalize",sleepData);
						
						sleepData = "";						
						Log.e("Lam", "SleepAnalizeyesterday put2=" + sleepData+"Put end");
					}
				}
				else if (head.equals("8111DD")) {
					// Token 3 is never converted above, hence radix 16 here; token 4 is already
					// decimal.
					String PackageNum = (Integer.parseInt(buffer[3], 16))+"";
					String PackageInd = buffer[4];
					map.put("PackageNum", PackageNum);
					map.put("PackageIndex", PackageInd);
				} else if (head.equals("8111F0")) {
					// 8111F0 is in the hex-only list, so both counters are parsed here, e.g. "0A"
					// gives 10.
					String PackageNum = (Integer.parseInt(buffer[3], 16))+"";
					String PackageInd = (Integer.parseInt(buffer[4], 16))+"";		
					Log.i("xju", PackageNum + "-------" + PackageNum);
					Log.i("xju", PackageInd + "-------" + PackageInd);
					map.put("PackageNum", PackageNum);
					map.put("PackageIndex", PackageInd);
					
					// Each packet adds tokens 5 to 18 (28 hex characters), leaving out token 19.
					// Only the packet whose index equals the count publishes Sport15Time and
					// empties the buffer.
					if (Integer.parseInt(PackageInd) !=  Integer.parseInt(PackageNum)) {
						for (i = 5; i < 19; i ++) {
							sleepData = sleepData + buffer[i];
						}
					} else {
						for (i = 5; i < 19; i ++) {
							sleepData = sleepData + buffer[i];
						}
						map.put("Sport15Time", sleepData);
						
						sleepData = "";
					}
				} 
				else if (head.equals("F30301")) {
					// F30301 and F30302 publish the buffer so far without clearing it; each packet
					// adds 16 tokens, 32 hex characters.
					for (i = 4; i < 20; i ++) {
						oneHourSportData = oneHourSportData + buffer[i];
					}
					map.put("OneHourSport", oneHourSportData);
				} else if (head.equals("F30302")) {
					for (i = 4; i < 20; i ++) {
						oneHourSportData = oneHourSportData + buffer[i];
					}
					map.put("OneHourSport", oneHourSportData);
				} else if (head.equals("F30303")) {
					for (i = 4; i < 20; i ++) {
						oneHourSportData = oneHourSportData + buffer[i];
					}
					Log.i("xju", oneHourSportData + "-3333---OneHourSport");
					String data = "";
					// Reads the gathered text in four-character groups as 16-bit values, e.g.
					// "0012" becomes 18, each followed by a comma; one packet of each type gives
					// 96 characters and 24 values.
					for (i=0;i<oneHourSportData.length();i+=4){	
						data = data+Integer.parseInt(oneHourSportData.substring(i, i+4),16)+",";	
					}
					oneHourSportData = "";
					map.put("OneHourSport", data);
				}
				else if (head.equals("8111F6")) {
					String dis = buffer[5];
					map.put("dis", dis);
				} else if (head.equals("8111F9")) {
					String HRSwitch = buffer[5];
					// Tokens are decimal already: high byte times 256 plus low byte, e.g. 0x01 and
					// 0x2C give 256 + 44 = 300, stored as "300,".
					int HRData= Integer.parseInt(buffer[6])*256+Integer.parseInt(buffer[7]);
					String HR = HRData+",";
					map.put("HRSwitch", HRSwitch);
					map.put("HRData", HR);
				}


				else if (head.equals("8111B6")) {

					String PackageNum = buffer[3];
					String PackageIndex = buffer[4];
					// Uses the raw input from index 5, not the converted tokens; with
					// two-character tokens this drops "81 11" but keeps the space and "B6".
					String SleepAnalize = hexText.substring(5);
					map.put("PackageNum", PackageNum);
					map.put("PackageIndex", PackageIndex);
					map.put("SleepAnalize", SleepAnalize);
				} else if (head.equals("8111B8")) {
					String walk = buffer[7] + buffer[8];
					String jog = buffer[9] + buffer[10];
					String run = buffer[11] + buffer[12];
					String rest = buffer[13] + buffer[14];
					String sleep = buffer[15] + buffer[16];
					map.put("walk", walk);
					map.put("jog", jog);
					map.put("run", run);
					map.put("rest", rest);
					map.put("sleep", sleep);
				} else if (head.equals("8111BF")) {

					String uv = buffer[5] + buffer[6];
					map.put("uv", uv);
				} else if (head.equals("8111BE")) {
					// Decimal tokens 5, 7 and 9 are joined by dots, e.g. 1, 2, 3 give "1.2.3";
					// tokens 10 to 13 are joined without separators.
					String sensorV = buffer[5] + "." + buffer[7] + "."
							+ buffer[9];
					String machV = buffer[10] + buffer[11] + buffer[12]
							+ buffer[13];
					String battery = buffer[14];
					String dateString = buffer[15] + ":" + buffer[16];
					map.put("fwversion", sensorV);
					map.put("sensorversion", machV);
					map.put("batlevel", battery);
					map.put("time", dateString);

				} else if (head.equals("8111D5")) {
					String temp = buffer[5] + buffer[6];
					String uv = buffer[7] + buffer[8];
					String step = buffer[9] + buffer[10];
					String distance = buffer[11] + buffer[12];
					String fwversion = buffer[13] + "." + buffer[15] + "."
							+ buffer[17];
					String batlevel = buffer[18];
					map.put("temp", temp);
					map.put("uv", uv);
					map.put("step", step);
					map.put("distance", distance);
					map.put("fwversion", fwversion);
					map.put("batlevel", batlevel);
				} else if (head.equals("8111D8")) {
					String todaywalk = buffer[5] + buffer[6];
					String todayjog = buffer[7] + buffer[8];
					String todayrun = buffer[9] + buffer[10];
					String yesterdaywalk = buffer[11] + buffer[12];
					String yesterdayjog = buffer[13] + buffer[14];
					String yesterdayrun = buffer[15] + buffer[16];
						map.put("todaywalk", todaywalk);
						map.put("todayjog", todayjog);
						map.put("todayrun", todayrun);
						map.put("yesterdaywalk", yesterdaywalk);
						map.put("yesterdayjog", yesterdayjog);
						map.put("yesterdayrun", yesterdayrun);
				} else if (head.equals("8111D1")) {
					String Temperature;
					// Token 5 equal to zero gives a positive reading, and any other value adds a
					// minus sign; e.g. 0, 25, 5 gives "25.5".
					if (buffer[5].equals("0")) {
						Temperature = buffer[6] + "." + buffer[7];
					} else {
						Temperature = "-" + buffer[6] + "." + buffer[7];
					}
					map.put("Temperature", Temperature);
				} else if (head.equals("8111F2")|| head.equals("8111F1"))
				{
					String notify = Integer.parseInt(buffer[3], 16) + "";
					String callphone = buffer[4];
					String dis=buffer[5];
					map.put("notify", notify);
					map.put("callphone", callphone);
					map.put("dis", dis);
				}
			} else {
				// Other token counts are keyed by the first token alone, and their tokens stay hex
				// text.
				head = buffer[0];
				map.put("head", head);
				if ("71".equals(head)) {

					// Tokens 1 to 4 are read big-endian as seconds since the epoch, e.g. 00 00 00
					// 3C gives 60.
					String modeTime = TimeStamp2Date(Long.parseLong(buffer[1] + buffer[2] + buffer[3] +buffer[4], 16) + "");
					String fristDeleteTime = TimeStamp2Date(Long.parseLong(buffer[5]+ buffer[6] + buffer[7] +buffer[8], 16) + "");
					String deleteCount = buffer[9];
					map.put("modeTime", modeTime);
					map.put("fristDeleteTime", fristDeleteTime);
					map.put("deleteCount", deleteCount);
				} else if ("73".equals(head)) {
					if ("00".equals(buffer[1])) {
						// Static flag on ReceiveDeviceDataService that this class only ever sets.
						// Once it is set, any unmatched short packet is read as a stored record
						// below.
						ReceiveDeviceDataService.ffc2=true;
					}
				} else if ("75".equals(head)) {
					byte data = (byte) Integer.parseInt(buffer[1], 16);
					// 解析软件版本
					int versionH = (data & 0xff) >> 4;
					int versionL = data & 0x0f;
					map.put("versionH", versionH + "");
					map.put("versionL", versionL + "");
				}else if ("76".equals(head)) {

					// Tokens 1 to 4 are read little-endian, so 3C 00 00 00 gives 60;
					// Integer.parseInt throws for values above 7FFFFFFF.
					String modeTime = (Integer.parseInt(buffer[4]+buffer[3]+buffer[2]+buffer[1], 16))+"";
					Log.i("xju", modeTime + "---modeTime");
					modeTime = TimeStamp2Date(modeTime);
					
					map.put("modeTime", modeTime);
				}
				else if ("77".equals(head)) {
					String WdeleCount = Integer.parseInt(buffer[1], 16) + "";
					map.put("WdeleCount", WdeleCount);
				}
				else if ("78".equals(head)) {
					String TdeleCount = Integer.parseInt(buffer[1], 16) + "";
					map.put("TdeleCount", TdeleCount);
				}
				else if ("79".equals(head)) {
					String SNleng = Integer.parseInt(buffer[1], 16) + "";
					String SNdata = "";
					// Each remaining token becomes a decimal number followed by a space, e.g. "41
					// 42" gives "65 66 ".
					for (i = 2; i < buffer.length; i++) {
						SNdata += Integer.parseInt(buffer[i], 16) + " ";
					}
					map.put("SNleng", SNleng);
					map.put("SN", SNdata);
				} else if ("80".equals(head)) {
					String SNdata = "";
					for (i = 1; i < buffer.length; i++) {
						SNdata += Integer.parseInt(buffer[i], 16) + " ";
					}
					map.put("SN", SNdata);
				} else if ("81".equals(head)) {
					String heartcount = Integer.parseInt(buffer[1], 16) + "";
					map.put("status", heartcount);
				} else if ("82".equals(head)) {
					String heartcount = Integer.parseInt(buffer[1], 16) + "";
					map.put("status", heartcount);
				} else if ("83".equals(head)) {
					String batterycount = Integer.parseInt(buffer[1], 16) + "";
					map.put("status", batterycount);
				} else if ("01".equals(head)) {
					// The two tokens are swapped and joined as hex text, e.g. "34 12" gives
					// "1234"; the result is not parsed.
					String weight = buffer[2] + buffer[1];
					map.put("TemporaryWeight", weight);
				} else if ("02".equals(head)) {
					String LockWeight = buffer[2] + buffer[1];
					String WorkStarus = buffer[3];
					String FatContent = buffer[4] + buffer[5];
					String WaterContent = buffer[6] + buffer[7];
					String MuscleContent = buffer[8] + buffer[9];
					String Metabolism = buffer[10] + buffer[11];
					String BoneWeight = buffer[12];
					String VisceralFat = "0";
					String BodyAge = "0";
					// Needs at least 13 tokens; the last two fields come only with 15 or more, and
					// otherwise stay "0".
					if (buffer.length >= 15) {
						VisceralFat = buffer[13];
						BodyAge = buffer[14];
					}
					
					map.put("LockWeight", LockWeight);
					map.put("WorkStarus", WorkStarus);
					map.put("FatContent", FatContent);
					map.put("WaterContent", WaterContent);
					map.put("MuscleContent", MuscleContent);
					map.put("Metabolism", Metabolism);
					map.put("BoneWeight", BoneWeight);
					map.put("VisceralFat", VisceralFat);
					map.put("BodyAge", BodyAge);
				} else if (ReceiveDeviceDataService.ffc2) {
					time = TimeStamp2Date(Long.parseLong(buffer[0] + buffer[1] + buffer[2]
							+ buffer[3], 16) + "");
					String weight = buffer[4] + buffer[5];
					String FatStatus = buffer[6];
					String FatContent = buffer[7] + buffer[8];
					String WaterContent = buffer[9] + buffer[10];
					String MuscleContent = buffer[11] + buffer[12];
					String Metabolism = buffer[13] + buffer[14];
					String BoneWeight = buffer[15];
					
					
					map.put("time", time);
					map.put("weight", weight);
					map.put("FatStatus", FatStatus);
					map.put("FatContent", FatContent);
					map.put("WaterContent", WaterContent);
					map.put("MuscleContent", MuscleContent);
					map.put("Metabolism", Metabolism);
					map.put("BoneWeight", BoneWeight);
				}
			}
		}
		return map;
	}
	

	   //时间戳转换成时间
	   public static String TimeStamp2Date(String timestampString){	
	       // Takes decimal seconds, scales them to milliseconds and formats them in the default
	       // time zone; e.g. "60" is one minute after the epoch.
	       SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
	       return formatter.format(new Date(Long.parseLong(timestampString)*1000L));
	   }
	   
	   
	   /**
	    * Expands hex text into 96 two-bit slots plus a trailing byte and returns them as
	    * space-separated hex pairs.
	    */
	   public static String SaveSleepData(String sleepdata,int start,int end) {
	    	// Slots 0 to 95 default to 4, a value two bits cannot produce, which marks slots
	    	// outside [start, end). Index 96 stays 0, so the output always ends with "00 ".
	    	byte[] data = new byte[97];
	    	byte m;
	    	
	    	int[] Group={0x0C,0x03};
	    	
	    	for (int i = 0; i < 96; i++) {
	    		data[i]=0x04;
	    	}
	            
	    	// Each hex character holds two slots: 0x0C shifted right by 2 gives the upper bit pair
	    	// for slot 2i, and 0x03 unshifted gives the lower pair for slot 2i+1. For example, 'B'
	    	// (1011) gives 2 and 3. Only the first 48 characters are read.
	    	for (int i = 0; i < sleepdata.length()&&i<48; i++) { 
	            int data1 = Integer.parseInt(sleepdata.substring(i,i+1),16);
	            for (int j = 0; j < 2; j++) {
	                m=(byte) ((data1 & Group[j])>>(4-((j+1)<<1)));
	                // A slot is written only when start <= index < end; with start 90 and end 20,
	                // no slot is written.
	                if((start<=(i<<1)+j)&&((i<<1)+j<end))
	                	data[(i<<1)+j] = m;    
	            }
	        }
	    
	    	StringBuilder sb = new StringBuilder(data.length);
	    	for (byte b: data) {
	    		// Each byte becomes two hex digits and a space, e.g. 4 becomes "04 ", giving 97
	    		// tokens.
	    		sb.append(String.format("%02X ", b));
	    	}

	    	return sb.toString();     

	    }
	    
}
