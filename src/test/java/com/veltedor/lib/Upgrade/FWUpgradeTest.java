/*
 * Tests firmware upload over OAD. setUp serves a version XML and an encrypted image B from a
 * temporary folder through OtaServer. It points XrzServer.Servletpath there and connects a band
 * offering only the OAD block and identify characteristics. The first test drives FWUpgrade step
 * by step, from the image query through the fetch to every block write. The second checks the
 * model filter of the version list and that an unlisted model or an unreachable version file
 * starts no upload.
 */
package com.veltedor.lib.Upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.veltedor.lib.bluetooth.BTLinkerUtils;
import com.veltedor.lib.bluetooth.BluetoothLeService;
import com.veltedor.lib.bluetooth.ReceiveDeviceDataService;
import com.veltedor.lib.bluetooth.SampleGattAttributes;
import com.veltedor.lib.bluetooth.BandHost;
import com.veltedor.lib.network.XrzServer;
import com.veltedor.lib.util.EncryptUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import ota.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firmware over the air, against the OTA stand-in in stubs/ota. */
@RunWith(RobolectricTestRunner.class)
public class FWUpgradeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private HttpServer server;
	private BandHost band;
	private byte[] imageB;

	@Before
	public void setUp() throws Exception {
		Path folder = temp.getRoot().toPath();
		Files.copy(Paths.get("stubs/ota/data/FirmwareVersion-FirmwareUpdate.xml"), folder.resolve("FirmwareVersion-FirmwareUpdate.xml"));
		// Image B: 157,696 bytes below 0x80, version 7 (odd: type B) at bytes 4-5, UID at 8-11.
		imageB = new byte[157696];
		// Seed 8 makes the image identical on every run; values stay below 0x80 because the image
		// passes through a US-ASCII String before encryption, and only such bytes survive that
		// conversion.
		Random random = new Random(8);
		for (int i = 0; i < imageB.length; i++) {
			imageB[i] = (byte) random.nextInt(0x80);
		}
		imageB[4] = 7;
		imageB[5] = 0;
		System.arraycopy("UID7".getBytes(), 0, imageB, 8, 4);
		String encrypted = EncryptUtils.encrypt(new String(imageB, "US-ASCII"));
		// encrypt yields Base64 text; the MIME decoder, which also accepts line-broken Base64,
		// turns it into the bytes written as the served file.
		Files.write(folder.resolve("BAND01-B.bin"), Base64.getMimeDecoder().decode(encrypted));
		// Port 0 takes a free port, read back below to build the servlet path.
		server = OtaServer.start(0, folder);
		XrzServer.Servletpath = "http://127.0.0.1:" + server.getAddress().getPort() + "/ota";
		band = new BandHost().connect(SampleGattAttributes.OAD_CHARACTERISTIC_BLOCK_UUID, SampleGattAttributes.OAD_CHARACTERISTIC_UUID1);
	}

	@After
	public void tearDown() {
		band.stop();
		server.stop(0);
	}

	@Test
	public void theOtherSlotsImageIsFetchedAndWrittenBlockByBlock() {
		FWUpgrade upgrade = new FWUpgrade(RuntimeEnvironment.getApplication());
		upgrade.mCharIdentify = BluetoothLeService.OADWriteCharacteristic1;
		upgrade.mCharBlock = BluetoothLeService.OADWriteCharacteristicBlock;
		// The image query writes the single byte 1 to the identify characteristic.
		upgrade.getTargetImageInfo();
		assertArrayEquals(new byte[] {1}, band.written());
		// Marking the band's current image as A makes the runnable fetch the other slot's file,
		// BAND01-B.bin.
		upgrade.mTargImgHdr.imgType = 'A';

		upgrade.runnable.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The identify frame takes the fetched header: version 7, 0; then 0x00, 0x9A, which
		// matches 157,696 / 4 = 39,424 = 0x9A00 low byte first; then UID7 and four zeros.
		assertArrayEquals(new byte[] {7, 0, 0x00, (byte) 0x9A, 'U', 'I', 'D', '7', 0, 0, 0, 0}, band.written());
		assertTrue(upgrade.mProgramming);

		int blocks = 0;
		// Each block() writes one block until the upload clears mProgramming; 157,696 / 16 = 9,856
		// blocks.
		while (upgrade.mProgramming) {
			upgrade.block();
			blocks++;
		}
		assertEquals(9856, blocks);
		assertEquals(100, upgrade.mprogress);
		assertEquals(2, ReceiveDeviceDataService.OADState);
		byte[] last = band.written();
		// The last frame carries block index 9,855 low byte first in bytes 0-1 and the image's
		// final 16 bytes in bytes 2-17.
		assertEquals(9855, (last[0] & 0xFF) | (last[1] & 0xFF) << 8);
		assertArrayEquals(Arrays.copyOfRange(imageB, imageB.length - 16, imageB.length), Arrays.copyOfRange(last, 2, 18));
	}

	@Test
	public void theVersionListIsForTheConnectedModelOnly() throws Exception {
		// The first list matches the BAND01-test device connected in setUp; another deviceName
		// empties the list and makes downFile return null.
		assertEquals(Arrays.asList("BAND01-A.bin", "BAND01-B.bin", "3", "1.2"), FirmwareData.getUpgrade());
		BTLinkerUtils.deviceName = "WATCH9-x";
		assertTrue(FirmwareData.getUpgrade().isEmpty());
		assertNull(FirmwareData.downFile("BAND01-A.bin"));
		// An unlisted model, then a version file that can't be fetched: the download is skipped.
		FWUpgrade upgrade = new FWUpgrade(RuntimeEnvironment.getApplication());
		// First run: deviceName is still WATCH9-x, an unlisted model; second run: the path no
		// longer reaches the version file; neither starts an upload.
		upgrade.mTargImgHdr.imgType = 'A';
		upgrade.runnable.run();
		XrzServer.Servletpath += "/missing";
		upgrade.runnable.run();
		assertFalse(upgrade.mProgramming);
	}
}
