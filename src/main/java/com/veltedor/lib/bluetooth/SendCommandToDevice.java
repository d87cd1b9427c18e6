/*
 * Builds fixed 20-byte command frames and sends them to a connected Bluetooth LE device. Two fixed
 * frames are written straight to the service's write characteristic. Text goes through the shared
 * pendingBytes list instead: an analysis method encodes the string into the list, computes the
 * page count and sends page 0. Each setSend call then takes one page of bytes from the front of
 * the list and passes the frame to BTLinkerUtils.writeToDevices. The list, id and flag are static,
 * so a new analysis call clears and replaces any transfer that has not finished.
 */
package com.veltedor.lib.bluetooth;

import android.util.Log;

import java.util.ArrayList;

public class SendCommandToDevice {
	
	/** 用于存放需要发送的数据 */
	private static ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
	static int fontId;
	/**
	 * Set to true by analysisFont and to false by analysisFontWithoutFlash; fontId keeps the id
	 * passed to either one.
	 */
	static boolean useFlash;
	
	/**
	 * Sets bytes 3 to 6 to 1 and leaves the rest of the 20 at zero. Returns false without writing
	 * when no LE service is held, otherwise the result of writeCharacteristic.
	 */
	public static boolean sendLargeI(){
		byte[] clearFont = new byte[20];
		clearFont[0] = (byte) 0x80;
		clearFont[1] = (byte) 0x11;	//命令
		clearFont[2] = (byte) 0xC9;

		clearFont[3] = (byte) 1;
		clearFont[4] = (byte) 1;
		clearFont[5] = (byte) 1;
		clearFont[6] = (byte) 1;
		
		boolean isSuccess = false;
		if (BTLinkerUtils.m_btsBluetoothLeService != null) {
			BTLinkerUtils.m_btsBluetoothLeService.mWriteCharacteristic.setValue(clearFont);
			isSuccess = BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(
					BTLinkerUtils.m_btsBluetoothLeService.mWriteCharacteristic);
		}
		return isSuccess;
	}
	
	
	/**
	 * Same frame as sendLargeI, except that byte 5 stays 0.
	 */
	public static boolean sendLowI(){
		byte[] clearFont = new byte[20];
		clearFont[0] = (byte) 0x80;
		clearFont[1] = (byte) 0x11;	//命令
		clearFont[2] = (byte) 0xC9;
		
		clearFont[3] = (byte) 1;
		clearFont[4] = (byte) 1;
		clearFont[6] = (byte) 1;

		boolean isSuccess = false;
		if (BTLinkerUtils.m_btsBluetoothLeService != null) {
			BTLinkerUtils.m_btsBluetoothLeService.mWriteCharacteristic.setValue(clearFont);
			isSuccess = BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(
					BTLinkerUtils.m_btsBluetoothLeService.mWriteCharacteristic);
		}
		return isSuccess;
	}
	
	/**
	 * 将输入的内容转成byte[]发送过去
	 * @param word  用户输入的内容
	 * @param id 	对应的字符串的位置(id)
	 */
	public static void analysisFont(String word, int id){
		useFlash = true;
		fontId = id;
		pendingBytes.clear();//清空

		//先转换成unicode编码
		String strUnicode = toUnicode(word);
		// The list is replaced rather than refilled, and its size is always even because toUnicode
		// gives four hex digits, and so two bytes, for each character.
		pendingBytes = HexString2Bytes(strUnicode);
		// Adding 11 rounds the page count up, e.g. "ab" becomes 00610062, which is 4 bytes, and (4
		// + 11) / 12 = 1 page. An empty word leaves nothing to send.
		int page = (pendingBytes.size() + 11)/ 12;//计算文字总页数
		setSendFont(page,0,id);
	}

	public static void analysisFontWithoutFlash(String word, int id){
		Log.i("xju","analysisFontWithoutFlash");
		useFlash = false;
		fontId = id;
		pendingBytes.clear();//清空

		for(int i = 0;i< word.length();i++){
			// The cast keeps only the low 8 bits of each char.
			pendingBytes.add((byte) word.charAt(i));
		}
		// Pages hold 13 bytes here, e.g. 20 characters give (20 + 12) / 13 = 2 pages.
		int page = (pendingBytes.size() + 12)/ 13;//计算文字总页数
		setSendFontWithoutFlash(page,0,id);
	}

	/**
	 * Frame layout: bytes 0-2 are a fixed header, 3 is the total page count, 4 is this page's
	 * position, 5-17 carry up to 13 payload bytes, 18 is the id and 19 is the payload count. Page,
	 * position and id are cast to byte, so values above 255 wrap.
	 */
	public static void setSendFontWithoutFlash(int page, int pageposition, int id){
		int len = pendingBytes.size();
		if(len == 0){
			return;
		}
		byte[] sendDataByte = new byte[20];
		sendDataByte[0] = (byte) 0x80;
		sendDataByte[1] = (byte) 0x11;
		sendDataByte[2] = (byte) 0xCD;
		sendDataByte[3] = (byte) page;
		sendDataByte[4] = (byte) pageposition;
		// With 20 bytes pending, the first call removes and sends 13 and leaves 7, and the next
		// call takes the short branch. Unused slots stay 0 from the new array.
		if(len>=13){
			for(int i = 0; i<13;i++){
				sendDataByte[5+i] = pendingBytes.get(0);
				pendingBytes.remove(0);
			}
			sendDataByte[18] = (byte) id;
			sendDataByte[19] = 13;
			
		}else{
			for(int i = 0; i<len;i++){
				sendDataByte[5+i] = pendingBytes.get(0);
				pendingBytes.remove(0);
			}
			sendDataByte[18] = (byte) id;
			sendDataByte[19] = (byte) len;
			pendingBytes.clear();
		}
		
		BTLinkerUtils.writeToDevices(sendDataByte);
	}


	/**
	 * 设置要发送文字的位置和页
	 * @param page
	 * @param pageposition
	 * @param id
	 */
	public static void setSendFont(int page, int pageposition, int id){
		// Same layout as setSendFontWithoutFlash, but with 12-byte pages in slots 5-16 and byte 17
		// held at zero.
		int len = pendingBytes.size();
		Log.i("xju",len+"--unicode--len");
		if(len == 0){
			return;
		}
		byte[] sendDataByte = new byte[20];
		sendDataByte[0] = (byte) 0x80;
		sendDataByte[1] = (byte) 0x11;
		sendDataByte[2] = (byte) 0xCD;
		sendDataByte[3] = (byte) page;
		sendDataByte[4] = (byte) pageposition;
		if(len>=12){
			for(int i = 0; i<12;i++){
				sendDataByte[5+i] = pendingBytes.get(0);
				pendingBytes.remove(0);
			}
			sendDataByte[17] = (byte) 0x0;
			sendDataByte[18] = (byte) id;
			sendDataByte[19] = 12;
			
		}else{
			// On the analysisFont path the remainder is always even, so only 2, 4, 6, 8 or 10 can
			// occur. For example, 10 remaining bytes fill slots 5-14 and put 10 in byte 19.
			switch(len){
			case 2:
				sendDataByte[5] = pendingBytes.get(0);
				sendDataByte[6] = pendingBytes.get(1);
				
				for(int i=0;i<11;i++){
					sendDataByte[7+i] = 0x0;
				}
				sendDataByte[18] = (byte) id;
				sendDataByte[19] = (byte) len;
				break;
				
			case 4:
				sendDataByte[5] = pendingBytes.get(0);
				sendDataByte[6] = pendingBytes.get(1);
				sendDataByte[7] = pendingBytes.get(2);
				sendDataByte[8] = pendingBytes.get(3);
				
				for(int i=0;i<9;i++){
					sendDataByte[9+i] = 0x0;
				}
				sendDataByte[18] = (byte) id;
				sendDataByte[19] = (byte) len;
				break;
			case 6:
				sendDataByte[5] = pendingBytes.get(0);
				sendDataByte[6] = pendingBytes.get(1);
				sendDataByte[7] = pendingBytes.get(2);
				sendDataByte[8] = pendingBytes.get(3);
				sendDataByte[9] = pendingBytes.get(4);
				sendDataByte[10] = pendingBytes.get(5);
				
				for(int i=0;i<7;i++){
					sendDataByte[11+i] = 0x0;
				}
				sendDataByte[18] = (byte) id;
				sendDataByte[19] = (byte) len;
				break;
			case 8:
				sendDataByte[5] = pendingBytes.get(0);
				sendDataByte[6] = pendingBytes.get(1);
				sendDataByte[7] = pendingBytes.get(2);
				sendDataByte[8] = pendingBytes.get(3);
				sendDataByte[9] = pendingBytes.get(4);
				sendDataByte[10] = pendingBytes.get(5);
				sendDataByte[11] = pendingBytes.get(6);
				sendDataByte[12] = pendingBytes.get(7);
				
				for(int i=0;i<5;i++){
					sendDataByte[13+i] = 0x0;
				}
				sendDataByte[18] = (byte) id;
				sendDataByte[19] = (byte) len;
				break;
			case 10:
				sendDataByte[5] = pendingBytes.get(0);
				sendDataByte[6] = pendingBytes.get(1);
				sendDataByte[7] = pendingBytes.get(2);
				sendDataByte[8] = pendingBytes.get(3);
				sendDataByte[9] = pendingBytes.get(4);
				sendDataByte[10] = pendingBytes.get(5);
				sendDataByte[11] = pendingBytes.get(6);
				sendDataByte[12] = pendingBytes.get(7);
				sendDataByte[13] = pendingBytes.get(8);
				sendDataByte[14] = pendingBytes.get(9);
				
				for(int i=0;i<3;i++){
					sendDataByte[15+i] = 0x0;
				}
				sendDataByte[18] = (byte) id;
				sendDataByte[19] = 10;
				break;
			default:
				break;
			}
			pendingBytes.clear();
		}
		
		BTLinkerUtils.writeToDevices(sendDataByte);
	}
	
	/**
	 * 两个字符转转成1个字节
	 * 
	 * Translate a pair of hex characters to one byte which ranges from 0 to 255.
	 * 
	 * @param src0
	 *            byte
	 * @param src1
	 *            byte
	 * @return byte
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		// Each argument is one ASCII hex digit, which decodes to 0-15. The first is shifted into
		// the high nibble and XOR merges in the second, e.g. '6','1' gives 0x60 ^ 0x01 = 0x61. A
		// non-hex digit makes Byte.decode throw NumberFormatException.
		byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		return (byte) (b0 ^ b1);
	}

	/**
	 * 将十六进制字符串转成对应的BYTE值
	 * 
	 * @param src
	 * @return
	 */
	public static ArrayList<Byte> HexString2Bytes(String src) {
		// Each pair of characters becomes one byte. An odd trailing character is dropped, and an
		// empty string gives an empty list.
		int len = src.length() / 2;
		ArrayList<Byte> ret = new ArrayList<Byte>();
		byte[] tmp = src.getBytes();
		for (int i = 0; i < len; i++) {
			ret.add(uniteBytes(tmp[i * 2], tmp[i * 2 + 1]));
		}
		return ret;
	}

	/**
	 * 中文转成unicode编码
	 * @param gbString
	 * @return
	 */
	public static String toUnicode( String gbString ) {   
		String[] as = new String[gbString.length()]; 
	    String s1 = ""; 
	    for( int i = 0; i < gbString.length(); i ++ ) { 
	    	// The char's UTF-16 value is padded to exactly four lowercase hex digits, e.g. 'A'
	    	// becomes 0041. A character outside the BMP gives two groups.
	    	as[i] = Integer.toHexString( gbString.charAt( i ) & 0xffff );
	    	// 每个字符补齐为4位十六进制
	    	while(as[i].length() < 4){
	    		as[i] = "0"+as[i];
	    	}
	    	Log.i("xju",as[i]+"------as[i]");
	    	s1 = s1+(as[i]);
	    } 
	    return s1; 
	}
	
	public static String convert(String utfString){  
	    StringBuilder sb = new StringBuilder();  
	    int i = -1;  
	    int pos = 0;  
	       
	    while((i=utfString.indexOf("\\u", pos)) != -1){  
	        sb.append(utfString.substring(pos, i));  
	        // An escape needs six characters starting at the backslash. A shorter tail is appended
	        // as it is, and non-hex digits make parseInt throw.
	        if(i+5 < utfString.length()){  
	            pos = i+6;  
	            sb.append((char)Integer.parseInt(utfString.substring(i+2, i+6), 16));  
	        } else {
	            // 末尾不完整的转义原样保留
	            pos = i;
	            break;
	        }
	    }  
	    sb.append(utfString.substring(pos));
	       
	    return sb.toString();  
	}
}
