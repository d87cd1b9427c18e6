/*
 * Checks the reconnect loop after a disconnect. The loop starts scanning 5 s after the disconnect,
 * scans 10 s and pauses 10 s. It repeats until the band is found, the adapter turns off or
 * cleanDevice runs. scanning tells whether the service's scan callback is registered with the
 * shadow adapter.
 */
package com.veltedor.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Disconnect and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	private static boolean scanning() {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		return adapter.getLeScanCallbacks().contains(ReceiveDeviceDataService.leScanCallback);
	}

	@Test
	public void aDisconnectedBandIsScannedForAndConnectedAgain() {
		host = new BandHost().connect();
		BluetoothGatt gatt = host.gatt();
		BTLinkerUtils.disconnect();
		assertEquals(Arrays.asList(true, false), host.states);
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(ReceiveDeviceDataService.m_bConnected);

		// At 4.9 s after the disconnect nothing scans yet; at 5 s the scan is on.
		BandHost.advance(4900);
		assertFalse(scanning());
		BandHost.advance(100);
		assertTrue("scan from 5 s", scanning());
		BandHost.advance(10000);
		assertFalse("off after 10 s", scanning());
		BandHost.advance(10000);
		assertTrue("on again", scanning());

		// Finding the band stops the scan and connects with a new GATT object; the loop does not
		// resume.
		ReceiveDeviceDataService.leScanCallback.onLeScan(host.device, -50, new byte[0]);
		assertFalse(scanning());
		assertNotSame(gatt, host.gatt());
		BandHost.advance(30000);
		assertFalse("the loop ended", scanning());
	}

	@Test
	public void theBandsD9ReplyDisconnects() {
		host = new BandHost().connect();
		// A D9 reply reports a disconnect and delivers no data.
		host.reply20("81 11 D9 01 01");
		assertEquals(Arrays.asList(true, false), host.states);
		assertTrue(host.data.isEmpty());
	}

	@Test
	public void adapterOffAndCleanDeviceStopTheLoop() {
		host = new BandHost().connect();
		BTLinkerUtils.disconnect();
		BandHost.advance(5000);
		assertTrue(scanning());
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		BandHost.idle();
		assertFalse(scanning());
		BandHost.advance(30000);
		assertFalse(scanning());

		// disConnectCallBack starts the loop again, scanning 5 s later, and cleanDevice ends it at
		// once.
		ReceiveDeviceDataService.disConnectCallBack();
		BandHost.advance(5000);
		assertTrue(scanning());
		ReceiveDeviceDataService.cleanDevice();
		assertFalse(scanning());
		BandHost.advance(30000);
		assertFalse(scanning());
	}
}
