/*
 * Checks helpers that need no band: feature flags and BLE version read from a product code,
 * calorie figures, the encrypt and decrypt round trip, and names looked up for GATT UUIDs.
 */
package com.veltedor.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltedor.lib.util.EncryptUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Band features, calories, text encryption, UUID names. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

	@Test
	public void featureFlagsAndVersionComeFromTheProductCode() {
		// '5' sport+temp, '7' heart+motor+ANCS, '9' screen+BLE, '2' scale, version 2.1
		Map<String, Object> f = ReceiveDeviceDataService.getDeviceFuntion("VLT-B001" + "5792" + "21");
		assertEquals(1, f.get("funSport"));
		assertEquals(0, f.get("funSleep"));
		assertEquals(1, f.get("funTemp"));
		assertEquals(1, f.get("funHeart"));
		assertEquals(1, f.get("funAncs"));
		assertEquals(0, f.get("funOTA"));
		assertEquals(1, f.get("funScreen"));
		assertEquals(1, f.get("funBle"));
		assertEquals(0, f.get("funGps"));
		assertEquals(1, f.get("funScale"));
		assertEquals("2.1", f.get("bleVersion"));
		assertTrue(BTLinkerUtils.ancsExit);

		// Without the two version characters bleVersion is "0", and '3' as the second digit clears
		// ANCS; a code one character shorter returns null.
		f = ReceiveDeviceDataService.getDeviceFuntion("VLT-B001" + "5392");
		assertEquals(0, f.get("funAncs"));
		assertEquals("0", f.get("bleVersion"));
		assertFalse(BTLinkerUtils.ancsExit);
		assertNull(ReceiveDeviceDataService.getDeviceFuntion("VLT-B001" + "539"));
	}

	@Test
	public void caloriesForMaleAndFemale() {
		assertEquals(40000, ReceiveDeviceDataService.getCalorie(true, 170, 60, 0, 0, 1000));
		// 100 in the fifth argument adds 5,200 to the male figure; female at height 160 gives
		// 36,000.
		assertEquals(45200, ReceiveDeviceDataService.getCalorie(true, 170, 60, 0, 100, 1000));
		assertEquals(36000, ReceiveDeviceDataService.getCalorie(false, 160, 60, 0, 0, 1000));
	}

	@Test
	public void encryptedTextDecryptsBack() throws Exception {
		// Repeated text with Chinese characters; the encrypted form must not show the plain word,
		// and null decrypts to null.
		String text = "band 手环 0123456789 band 手环 0123456789 band 手环 0123456789";
		String encrypted = EncryptUtils.encrypt(text);
		assertFalse(encrypted.contains("band"));
		assertEquals(text, EncryptUtils.decrypt(encrypted));
		assertNull(EncryptUtils.decrypt((String) null));
	}

	@Test
	public void uuidNames() {
		assertEquals("Write to device", SampleGattAttributes.lookup(SampleGattAttributes.WRITE_TO_DEVICE, "?"));
		assertEquals("Device Information Service", SampleGattAttributes.lookup("0000180a-0000-1000-8000-00805f9b34fb", "?"));
		// An unknown UUID returns the given default.
		assertEquals("?", SampleGattAttributes.lookup("0000fff3-0000-1000-8000-00805f9b34fb", "?"));
	}
}
