/*
 * Drives the real BluetoothLeService over Robolectric's Bluetooth shadows. connect() gives it a
 * one-entry peripherals list and opens a GATT to a dimmer. Each test then plays the remote side on
 * the shadow GATT and checks the last broadcast action or the GATT objects.
 */
package com.melmenex.iconeluce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh service and dimmer.
	 */
	private final BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
	private final DimmerStub dimmer = new DimmerStub("00:11:22:33:44:55", -60);
	private final MTBTPeripheral per = new MTBTPeripheral(dimmer.device, -60, MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_ONLINE);

	/** The service, initialized, connects to the dimmer as the only peripheral. */
	private BluetoothGatt connect() {
		service.initialize();
		// Set before connect, as MainActivity does once the service is bound.
		service.peripherals = new MTBTPeripherals(service);
		service.peripherals.peripherals.add(per);
		service.connect(per);
		return per.bluetoothGatt;
	}

	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void anotherServiceOrCharacteristicUuidLeavesTheCharacteristicUnset() {
		// Each pair keeps one of the light UUIDs and swaps the other. Both must match for
		// bluetoothCar to be set, yet the discovery broadcast still goes out. close() lets the
		// next pass connect afresh.
		String other = "00000000-0000-0000-0000-000000000001";
		String[][] offered = { { other, BluetoothLeService.BD_CHARACTERISTIC_UUID }, { BluetoothLeService.BD_SERVICE_UUID, other } };
		for (String[] uuids : offered) {
			BluetoothGatt gatt = connect();
			BluetoothGattService light = new BluetoothGattService(UUID.fromString(uuids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			light.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids[1]), 0, 0));
			shadowOf(gatt).addDiscoverableService(light);
			shadowOf(gatt).notifyConnection(per.address);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(per.bluetoothCar);
			assertEquals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED, lastBroadcast());
			service.close();
		}
	}

	@Test
	public void aFailedConnectionIsReportedAsAnError() {
		BluetoothGatt gatt = connect();
		// Status 133 is not GATT_SUCCESS, so the connected state is reported as an error.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BluetoothLeService.ACTION_GATT_CONNECTION_STATE_ERROR, lastBroadcast());
	}

	@Test
	public void closeClosesEachGattAndTheNextConnectOpensANewOne() {
		BluetoothGatt gatt = connect();
		service.close();
		assertTrue(shadowOf(gatt).isClosed());
		// After close, connect must open a new GATT rather than reuse the closed one.
		assertNotSame(gatt, connect());
	}
}
