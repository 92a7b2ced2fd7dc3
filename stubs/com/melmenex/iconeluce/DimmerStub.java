package com.melmenex.iconeluce;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for one light dimmer, which can't be had here: it plays the device on Robolectric's
 * Bluetooth shadows. It advertises BluetoothLeService.BD_DEFAULT_NAME to the running LE scan and,
 * once the app has called connectGatt, offers the light service BD_SERVICE_UUID with the
 * characteristic BD_CHARACTERISTIC_UUID with its 0x2902 and 0x2901 (user description) descriptors,
 * and sends a level as an indication.
 */
public class DimmerStub {
	public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString(BluetoothLeService.CCC_DESCRIPTOR_UUID);
	public static final UUID USER_DESCRIPTION_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	public final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
			UUID.fromString(BluetoothLeService.BD_CHARACTERISTIC_UUID),
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final int rssi;

	public DimmerStub(String address, int rssi) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(BluetoothLeService.BD_DEFAULT_NAME);
		this.rssi = rssi;
		characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		characteristic.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION_UUID, BluetoothGattDescriptor.PERMISSION_READ));
	}

	/** Reports this device to the scan the app is running. */
	public void advertise() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
	}

	/** The GATT that the app's latest connectGatt opened to this device. */
	public BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	/** Answers the app's connectGatt: offers the light service, then reports the link up. */
	public void accept() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothLeService.BD_SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		shadowOf(gatt()).addDiscoverableService(service);
		shadowOf(gatt()).notifyConnection(device.getAddress());
	}

	/** Sends the dimmer's own level (0..100) as an indication. */
	public void indicate(int level) {
		characteristic.setValue(new byte[] { (byte) level });
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
	}
}
