/*
 * Checks how SendCommandToDevice splits text for the band's screen into pages and writes each next
 * page only after the band acknowledges the one before. Each test connects a BandHost, starts a
 * send, reads the last written frame through written() and feeds band notifications with reply20.
 * tearDown then stops the host. analysisFont sends every char as two big-endian bytes, six chars
 * per page. analysisFontWithoutFlash sends one byte per char, thirteen per page. The icon commands
 * and the hex and escape helpers are checked as well.
 */
package com.veltedor.lib.bluetooth;

import static com.veltedor.lib.bluetooth.CommandTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text on the band's screen. */
@RunWith(RobolectricTestRunner.class)
public class FontTest {
	/**
	 * Each test sets this when it connects, so tearDown can stop it.
	 */
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void textIsSentPageByPageAsTheBandAsks() {
		host = new BandHost().connect();
		// The eight chars are two CJK chars, AB, two CJK chars and CD, each sent as two big-endian
		// UTF-16 bytes: page 0 carries six chars (12 bytes) and page 1 the last two (4 bytes),
		// zero-padded to the same length.
		SendCommandToDevice.analysisFont("\u4f60\u597dAB\u4e16\u754cCD", 7);
		// The 2 and 0 ahead of the payload are the page count and page index; after it come the
		// size argument 7 and the 12 payload bytes used on this page.
		assertArrayEquals(frame(0xCD, 2, 0, 0x4f, 0x60, 0x59, 0x7d, 0, 'A', 0, 'B', 0x4e, 0x16, 0x75, 0x4c, 0, 7, 12), host.written());
		// The band acknowledges page 0 of 2, and only then is page 1 written.
		host.reply20("81 11 DD 02 00");
		assertArrayEquals(frame(0xCD, 2, 1, 0, 'C', 0, 'D', 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 4), host.written());
		// No further write is left pending after the last page.
		assertTrue(host.data.isEmpty());
	}

	@Test
	public void withoutFlashEachReplyAsksForTheNextPageUntilTheCount() {
		host = new BandHost().connect();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			text.append((char) ('a' + i % 26));
		}
		// 150 one-byte chars at 13 per page need 12 pages: 11 full ones and a last page of 7.
		SendCommandToDevice.analysisFontWithoutFlash(text.toString(), 3);
		byte[] first = host.written();
		// Index 3 is the page count, 4 the page index, 5 to 17 the 13 chars, 18 the passed value
		// and 19 the number of chars on this page.
		assertEquals(12, first[3]);
		assertEquals(0, first[4]);
		assertEquals('a', first[5]);
		assertEquals(3, first[18]);
		assertEquals(13, first[19]);
		for (int page = 0; page < 11; page++) {
			host.reply20(String.format("81 11 DD 0C %02X", page));
			byte[] next = host.written();
			assertEquals(page + 1, next[4]);
			// Page p+1 starts at char 13(p+1), so its first letter repeats every 26 chars; page 1,
			// for example, starts at char 13, which is 'n'.
			assertEquals('a' + (page + 1) * 13 % 26, next[5]);
			assertEquals("150 = 11 * 13 + 7", page < 10 ? 13 : 7, next[19]);
		}
		// Acknowledging page 11, the last, writes nothing new, so written() still returns that
		// page.
		host.reply20("81 11 DD 0C 0B");
		assertEquals("no page after the count", 11, host.written()[4]);
	}

	@Test
	public void iconsAndEscapes() {
		host = new BandHost().connect();
		assertTrue(SendCommandToDevice.sendLargeI());
		// The large and low frames differ only in the fourth payload byte, 1 versus 0.
		assertArrayEquals(frame(0xC9, 1, 1, 1, 1), host.written());
		assertTrue(SendCommandToDevice.sendLowI());
		assertArrayEquals(frame(0xC9, 1, 1, 0, 1), host.written());
		// Each char becomes four zero-padded lowercase hex digits, so A gives 0041.
		assertEquals("4f600041", SendCommandToDevice.toUnicode("\u4f60A"));
		assertEquals("\u4f60\u597dA\\u4f", SendCommandToDevice.convert("\\u4f60\\u597dA\\u4f"));
	}
}
