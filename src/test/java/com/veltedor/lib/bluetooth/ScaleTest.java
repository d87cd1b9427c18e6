/*
 * Checks the scale commands that ReceiveDeviceDataService writes and how it parses scale
 * notifications into string maps. scale() connects a BandHost on the scale's write and
 * notification characteristics. Each test first compares host.written() after every command, then
 * pushes replies with reply() and reads the parsed map through host.last(). Times in the maps are
 * compared through date(), so the expected strings follow the JVM's default time zone.
 */
package com.veltedor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The electronic scale on FFC1 / FFC3. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	private BandHost scale() {
		// The scale uses its own write and notification characteristics instead of the band's
		// default ones.
		return new BandHost().connect(UUID.fromString(SampleGattAttributes.SCALE_WRITE_TO_DEVICE),
				UUID.fromString(SampleGattAttributes.SCALE_NOTIFICATION_FROM_DEVICE));
	}

	/**
	 * Turns epoch seconds into the local-time string that the parsed maps use for times.
	 */
	private static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
	}

	@Test
	public void commandsAndWeighingReplies() throws Exception {
		host = scale();
		// Parsed in the JVM's default time zone, so the expected bytes follow whatever zone the
		// test runs in.
		long seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-12-15 08:00:00").getTime() / 1000;
		ReceiveDeviceDataService.sendElectronicScalesInquireTime("2024-12-15 08:00:00");
		// 0x71 is followed by the epoch seconds as four bytes, lowest first.
		assertArrayEquals("time little-endian", new byte[] {0x71, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)}, host.written());
		ReceiveDeviceDataService.sendElectronicScalesDeleteRecordByWeight(1, 2, 3, 4);
		assertArrayEquals(new byte[] {0x77, 1, 2, 3, 4}, host.written());
		ReceiveDeviceDataService.sendElectronicScalesWriteSerialNumber("3071");
		// After the digit count 4, each digit of the serial is sent as its numeric value, not as
		// ASCII.
		assertArrayEquals(new byte[] {0x79, 4, 3, 0, 7, 1}, host.written());
		ReceiveDeviceDataService.sendElectronicScalesSetupParameter(5, 6, 7, 8);
		assertArrayEquals(new byte[] {(byte) 0x83, 5, 6, 7, 8}, host.written());

		// The weight bytes 10 27 arrive low byte first and are reported as the hex string 2710,
		// not converted to decimal.
		host.reply("01 10 27");
		assertEquals("2710", host.last().get("TemporaryWeight"));
		// Traced by index: bytes 1-2 (D2 1C) give LockWeight 1CD2, low byte first; bytes 4-5 give
		// FatContent 00D2 in wire order; byte 12 gives BoneWeight. With only 13 bytes, VisceralFat
		// falls back to "0".
		host.reply("02 D2 1C 01 00 D2 02 2C 01 A4 05 DC 2A");
		Map<String, String> locked = host.last();
		assertEquals("1CD2", locked.get("LockWeight"));
		assertEquals("00D2", locked.get("FatContent"));
		assertEquals("2A", locked.get("BoneWeight"));
		assertEquals("0", locked.get("VisceralFat"));
		// Two more bytes on the same reply fill VisceralFat (09) and BodyAge (1E), both as hex.
		host.reply("02 D2 1C 01 00 D2 02 2C 01 A4 05 DC 2A 09 1E");
		assertEquals("09", host.last().get("VisceralFat"));
		assertEquals("1E", host.last().get("BodyAge"));
	}

	@Test
	public void recordsAfter73AndTheOtherReplies() {
		host = scale();
		ReceiveDeviceDataService.sendElectronicScalesGetAllRecord();
		assertArrayEquals(new byte[] {0x73}, host.written());
		// The 73 answer comes first, and the following line, which starts with time bytes, is then
		// parsed as a stored record.
		host.reply("73 00");
		// Record layout: bytes 0-3 are the time, high byte first; 4-5 weight; 6 FatStatus; 9-10
		// water; 11-12 muscle; 13-14 metabolism; 15 bone. All are hex in wire order.
		host.reply("67 5E 8C 40 1C D2 01 00 D2 02 2C 01 A4 05 DC 2A");
		Map<String, String> record = host.last();
		assertEquals(date(0x675E8C40L), record.get("time"));
		assertEquals("1CD2", record.get("weight"));
		assertEquals("01", record.get("FatStatus"));
		assertEquals("022C", record.get("WaterContent"));
		assertEquals("01A4", record.get("MuscleContent"));
		assertEquals("05DC", record.get("Metabolism"));
		assertEquals("2A", record.get("BoneWeight"));

		// The 0x71 command sends its time low byte first, but this reply carries both times high
		// byte first, in bytes 1-4 and 5-8, followed by the count.
		host.reply("71 67 5E 8C 40 67 5E 00 00 03");
		assertEquals(date(0x675E8C40L), host.last().get("modeTime"));
		assertEquals(date(0x675E0000L), host.last().get("fristDeleteTime"));
		assertEquals("03", host.last().get("deleteCount"));
		// The two nibbles of 0x12 become the high and low version numbers.
		host.reply("75 12");
		assertEquals("1", host.last().get("versionH"));
		assertEquals("2", host.last().get("versionL"));
		// Here the time is low byte first: 0x05F5E100 is 100000000 seconds.
		host.reply("76 00 E1 F5 05");
		assertEquals(date(100000000L), host.last().get("modeTime"));
		// This count is given in decimal, 0x0C as 12, unlike the hex strings elsewhere.
		host.reply("78 0C");
		assertEquals("12", host.last().get("TdeleCount"));
		// After the length 03, each byte is written in decimal followed by a space, with the
		// trailing space kept.
		host.reply("79 03 01 02 0A");
		assertEquals("1 2 10 ", host.last().get("SN"));
		host.reply("82 01");
		assertEquals("1", host.last().get("status"));
	}
}
