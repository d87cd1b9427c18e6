/*
 * Checks that band notifications are parsed into the listener's map. Multi-part replies make the
 * service request the next part itself until the last one, and only then deliver one merged map.
 * Each test connects a BandHost, sends a command and compares the written frame with
 * CommandTest.frame or oneHour. It then feeds the band's replies as hex.
 */
package com.veltedor.lib.bluetooth;

import static com.veltedor.lib.bluetooth.CommandTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Band data, single replies and the exchanges the service continues itself. */
@RunWith(RobolectricTestRunner.class)
public class BandDataTest {
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Builds a 20-byte request without the 0x80 0x11 header that CommandTest.frame adds, as the
	 * one-hour sport command is laid out.
	 */
	private static byte[] oneHour(int... bytes) {
		byte[] frame = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		return frame;
	}

	@Test
	public void aStepsReplyReachesTheListener() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendTodaySoportCetegoryCommand();
		assertArrayEquals(frame(0xA5, 1, 1), host.written());
		// Values come as byte pairs in hex text: steps from bytes 3-4, distance from 5-6, rest
		// from 17-18.
		host.reply("81 11 B5 00 10 00 20 00 30 00 40 00 50 00 60 00 70 00 80 00");
		assertEquals("8111B5", host.last().get("head"));
		assertEquals("0010", host.last().get("steps"));
		assertEquals("0020", host.last().get("distance"));
		assertEquals("0080", host.last().get("rest"));
		// Byte 5 gives HRSwitch, and 0x48 = 72 gives the HRData list with a trailing comma.
		host.reply20("81 11 F9 00 00 01 00 48");
		assertEquals("1", host.last().get("HRSwitch"));
		assertEquals("72,", host.last().get("HRData"));
	}

	@Test
	public void sleepComesInTwoPackagesAndTheServiceAsksForTheSecond() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendSleepCommand();
		assertArrayEquals(frame(0xA9, 1, 1), host.written());
		host.reply("81 11 B9 00 01 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
		// Part 1 delivers nothing; the service answers it by requesting part 2.
		assertTrue(host.data.isEmpty());
		assertArrayEquals("package 2 asked", frame(0xA9, 2, 1), host.written());
		// sleep from 01:00 (slot 4) to 07:00 (slot 28)
		host.reply("81 11 B9 00 02 FF FF FF FF FF FF FF FF FF 01 00 07 00 00 00");
		// Slots 4 through 27 read 03 and the slots either side 04; those 24 slots from 01:00 are
		// quarter hours up to 07:00.
		String[] slots = host.last().get("SleepAnalize").split(" ");
		assertEquals(97, slots.length);
		assertEquals("04", slots[3]);
		assertEquals("03", slots[4]);
		assertEquals("03", slots[27]);
		assertEquals("04", slots[28]);

		ReceiveDeviceDataService.sendSleepByDayCommand(1, 1, 3);
		assertArrayEquals(frame(0xC3, 1, 1, 3), host.written());
		// The by-day variant repeats the two-part exchange with command C3 and reply D3, and here
		// leaves slot 4 at 00.
		host.reply("81 11 D3 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		assertArrayEquals(frame(0xC3, 2, 1, 3), host.written());
		host.reply("81 11 D3 00 02 00 00 00 00 00 00 00 00 00 01 00 07 00 00 00");
		assertEquals("00", host.last().get("SleepAnalize").split(" ")[4]);
	}

	@Test
	public void sportExchangesContinueUntilTheLastPart() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendSport15TimeCommand(0, 0, 2);
		assertArrayEquals(frame(0xE0, 0, 0, 2), host.written());
		// Byte 3 gives 2 parts and byte 4 the part number; after part 1 the service requests again
		// with E0 2, 1, 2.
		host.reply("81 11 F0 02 01 11 11 11 11 11 11 11 11 11 11 11 11 11 11 99");
		assertArrayEquals("asks again", frame(0xE0, 2, 1, 2), host.written());
		host.reply("81 11 F0 02 02 22 22 22 22 22 22 22 22 22 22 22 22 22 22 99");
		assertEquals(1, host.data.size());
		// Bytes 5-18 of each part, 28 hex characters, are joined and delivered as a single map.
		assertEquals("1111111111111111111111111111" + "2222222222222222222222222222", host.last().get("Sport15Time"));

		ReceiveDeviceDataService.sendOneHourSport(5, 3, 0);
		assertArrayEquals(oneHour(0xE3, 3, 0, 5), host.written());
		// Hours come as big-endian pairs from byte 4: 01 2C is 300, then 1 to 7; three parts of 8
		// make 24 values, while the request's fourth byte counts 0, 1, 2.
		host.reply("F3 03 01 00 01 2C 00 01 00 02 00 03 00 04 00 05 00 06 00 07");
		assertArrayEquals(oneHour(0xE3, 3, 1, 5), host.written());
		host.reply("F3 03 02 00 00 08 00 09 00 0A 00 0B 00 0C 00 0D 00 0E 00 0F");
		assertArrayEquals(oneHour(0xE3, 3, 2, 5), host.written());
		host.reply("F3 03 03 00 00 10 00 11 00 12 00 13 00 14 00 15 00 16 00 17");
		String[] hours = host.last().get("OneHourSport").split(",");
		assertEquals(24, hours.length);
		assertEquals(Arrays.asList("300", "1", "2"), Arrays.asList(hours).subList(0, 3));
		assertEquals("23", hours[23]);
	}
}
