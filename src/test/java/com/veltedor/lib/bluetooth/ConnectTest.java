/*
 * Checks the connect lifecycle: the bind on start, the connect report with notifications enabled,
 * RSSI reports and unbinding on destroy. It also covers one retry after an error status, the
 * watchdog when discovery never happens, OAD-only bands and ANCS bonding with its pairing PIN.
 * Tests of failed connects call BTLinkerUtils.connect themselves instead of BandHost.connect, so
 * no service is discoverable.
 */
package com.veltedor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and stop, connect a band. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private BandHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startBindsTheServiceAndConnectsTheBand() {
		host = new BandHost();
		assertNotNull("bound service published", host.ble());
		assertNotNull("adapter initialised", host.ble().mBluetoothAdapter);

		host.connect();
		assertEquals(Arrays.asList(true), host.states);
		assertTrue(ReceiveDeviceDataService.m_bConnected);
		assertFalse(ReceiveDeviceDataService.isOAD);
		// The latest write after connecting is the descriptor value that enables notifications.
		assertArrayEquals("notifications switched on", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, host.written());
		// The name comes from the shadow device named in BandHost.
		assertEquals("BAND01-test", BTLinkerUtils.deviceName);

		BluetoothGatt gatt = host.gatt();
		shadowOf(gatt).setRssi(-61);
		// The RSSI read reaches the listener through getBluetoothRSSI.
		gatt.readRemoteRssi();
		assertEquals(Arrays.asList(-61), host.rssi);
	}

	@Test
	public void stopUnregistersTheReceiverAndUnbinds() {
		host = new BandHost().connect();
		BluetoothGatt gatt = host.gatt();
		host.controller.destroy();
		// destroy unbinds BTLinkerUtils.serviceConnection, and a battery notification afterwards
		// yields no data.
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(BTLinkerUtils.serviceConnection));
		host.notify.setValue(new byte[] {(byte) 0x81, 0x11, (byte) 0xB1, 1, 0x5A});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, host.notify);
		BandHost.idle();
		assertTrue("no receiver after onDestroy", host.data.isEmpty());
	}

	@Test
	public void anErrorStatusRetriesOnceThenStops() {
		host = new BandHost();
		BTLinkerUtils.connect(BandHost.ADDRESS);
		BluetoothGatt first = host.gatt();
		// Status 133 with a disconnect closes the first GATT object and opens a new one.
		host.changeState(133, BluetoothProfile.STATE_DISCONNECTED);
		BluetoothGatt second = host.gatt();
		assertTrue(shadowOf(first).isClosed());
		assertNotNull("one retry", second);
		assertNotSame(first, second);

		// A second failure closes that one too, leaves no GATT object and resets
		// connectRetryCount, so only one retry is made.
		host.changeState(133, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(second).isClosed());
		assertNull("no second retry", host.gatt());
		assertEquals(0, host.ble().connectRetryCount);
	}

	@Test
	public void withoutDiscoveryTheWatchdogClosesAndReportsTheDisconnection() {
		host = new BandHost();
		BTLinkerUtils.connect(BandHost.ADDRESS);
		BluetoothGatt gatt = host.gatt();
		// Presetting timeoutCount to 14 lets the watchdog finish inside the 4 s wait; it closes
		// the GATT object, drops its timer and reports false.
		host.ble().timeoutCount = 14;
		assertTrue(BandHost.await(() -> host.states.contains(false), 4000));
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(host.ble().timeoutTimer);
		assertFalse(ReceiveDeviceDataService.m_bConnected);
	}

	@Test
	public void onlyOadCharacteristicsMeanUpdateMode() {
		// When only the OAD characteristics are found, the connection counts as update mode and
		// the static OAD characteristics are set.
		host = new BandHost().connect(SampleGattAttributes.OAD_CHARACTERISTIC_BLOCK_UUID, SampleGattAttributes.OAD_CHARACTERISTIC_UUID1);
		assertTrue(ReceiveDeviceDataService.isOAD);
		assertTrue(ReceiveDeviceDataService.m_bConnected);
		assertNotNull(BluetoothLeService.OADWriteCharacteristic1);
		assertNotNull(BluetoothLeService.OADWriteCharacteristicBlock);
	}

	@Test
	public void anAncsBandIsBondedAndItsPairingRequestGetsPin0000() {
		host = new BandHost();
		// Second digit '4' sets funAncs and ancsExit, which makes connect bond the band;
		// setCreatedBond lets the shadow's bond succeed.
		assertEquals(1, BTLinkerUtils.getDeviceFuntion("12345678" + "14" + "00").get("funAncs"));
		assertTrue(BTLinkerUtils.ancsExit);
		shadowOf(host.device).setCreatedBond(true);
		host.connect();
		assertEquals(BluetoothDevice.BOND_BONDED, host.device.getBondState());

		BluetoothDevice other = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
		// A pairing request for another device is ignored; only the band's request gets the PIN
		// 0000.
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		BandHost.idle();
		assertNull(shadowOf(host.device).getPin());
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, host.device));
		BandHost.idle();
		assertArrayEquals("0000".getBytes(), shadowOf(host.device).getPin());
	}
}
