/*
 * Checks the bytes of band commands and their resend timing. Each test connects a BandHost, and
 * frame builds the expected 20-byte frame with header 0x80 0x11. setConnectShow is written as a
 * marker, so a later resend shows up as the latest write.
 */
package com.veltedor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Band commands and their resend. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	private static final byte[] VERSION = frame(0xAE, 1, 1);
	private static final byte[] CONNECT_SHOW = frame(0xE7, 1, 1);
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Fields start at byte 2; the rest stay zero.
	 */
	static byte[] frame(int... bytes) {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0x80;
		frame[1] = 0x11;
		for (int i = 0; i < bytes.length; i++) {
			frame[2 + i] = (byte) bytes[i];
		}
		return frame;
	}

	@Test
	public void framesCarryTheirFields() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendPersonInfoCommand(170, 65, 75, 1, 1, 30, 10000);
		// The step goal 10,000 is sent high byte first: 39 × 256 + 16.
		assertArrayEquals(frame(0xA2, 1, 1, 170, 65, 75, 1, 1, 30, 39, 16), host.written());

		ReceiveDeviceDataService.sendCurTimeCommand();
		byte[] time = host.written();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The year is split the same way, year / 256 then year % 256, and the month follows
		// counted from 1.
		assertArrayEquals(new byte[] {(byte) 0x80, 0x11, (byte) 0xA7, 1, 1, (byte) (year / 256), (byte) (year % 256)}, Arrays.copyOf(time, 7));
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, time[7]);

		BTLinkerUtils.BLECommandAlarm(true, (byte) 7, (byte) 30, (byte) 0x7F, false, (byte) 8, (byte) 0, (byte) 1, true, (byte) 9, (byte) 15, (byte) 2, 0);
		// The on flags true, false, true pack into bits 0 and 2, giving 0x05; each alarm's three
		// bytes follow.
		assertArrayEquals(frame(0xAB, 1, 1, 0x05, 7, 30, 0x7F, 8, 0, 1, 9, 15, 2), host.written());

		ReceiveDeviceDataService.setCallOrMsg(1, "13800");
		// The number fills bytes 3 on and its length goes in byte 19; a 15-digit number is cut to
		// 14 and byte 18 stays zero.
		assertArrayEquals(frame(0xAC, 1, '1', '3', '8', '0', '0', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5), host.written());
		ReceiveDeviceDataService.setCallOrMsg(1, "008613800138000");
		assertArrayEquals("14 characters fit", frame(0xAC, 1, '0', '0', '8', '6', '1', '3', '8', '0', '0', '1', '3', '8', '0', '0', 0, 14), host.written());
		BTLinkerUtils.BLECommandDeviceName("BAND-NAME-LONGER-THAN-15");
		// The name is cut to the 15 bytes left after the command bytes.
		assertArrayEquals(frame(0xC6, 1, 1, 'B', 'A', 'N', 'D', '-', 'N', 'A', 'M', 'E', '-', 'L', 'O', 'N', 'G', 'E'), host.written());
		BTLinkerUtils.SetSwitchState(1, 0, 1);
		assertArrayEquals(frame(0xE1, 1, 1, 1, 0, 1), host.written());
		ReceiveDeviceDataService.SendHeartRate(72);
		assertArrayEquals(frame(0xE9, 1, 1, 72), host.written());
	}

	@Test
	public void aFrameIsResentAfter5sThenEvery3sUntilTheFifthRun() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendVersionAndBatteryCommand();
		assertArrayEquals(VERSION, host.written());
		// The first resend comes 5 s after the send and the next three 3 s apart; one ms before
		// each, the marker is still the latest write.
		long[] waits = {5000, 3000, 3000, 3000};
		for (long wait : waits) {
			ReceiveDeviceDataService.setConnectShow();
			BandHost.advance(wait - 1);
			assertArrayEquals(CONNECT_SHOW, host.written());
			BandHost.advance(1);
			assertArrayEquals(VERSION, host.written());
		}
		ReceiveDeviceDataService.setConnectShow();
		BandHost.advance(3000);
		assertArrayEquals("no resend at the fifth run", CONNECT_SHOW, host.written());
		// The fifth run sends nothing and leaves writeCount at 0.
		assertEquals(0, BTLinkerUtils.writeCount);
	}

	@Test
	public void aReplyCancelsTheResendAndNothingIsSentWhileDisconnected() {
		host = new BandHost().connect();
		ReceiveDeviceDataService.sendVersionAndBatteryCommand();
		// 0x5A is 90; the reply stops the resend, so 20 s later the marker is still the latest
		// write.
		host.reply20("81 11 B1 01 5A");
		assertEquals("90", host.last().get("battery"));
		ReceiveDeviceDataService.setConnectShow();
		BandHost.advance(20000);
		assertArrayEquals(CONNECT_SHOW, host.written());

		// With m_bConnected false, commands write nothing.
		ReceiveDeviceDataService.m_bConnected = false;
		ReceiveDeviceDataService.sendSleepCommand();
		BTLinkerUtils.GetSwitchState();
		assertArrayEquals(CONNECT_SHOW, host.written());
	}
}
