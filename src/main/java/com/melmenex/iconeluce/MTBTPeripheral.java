/*
 * Plain data holder for one Bluetooth device: the platform device with its GATT connection and
 * characteristic, scan data, alias and state enums, plus properties filled from received packets.
 * It holds no behaviour, so callers set every state change.
 */
package com.melmenex.iconeluce;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class MTBTPeripheral {
	public BluetoothDevice peripheral = null;
	public BluetoothGatt bluetoothGatt = null;
    public BluetoothGattCharacteristic bluetoothCar = null;
	public String address = "";
	public int rssi = 0;
	public String alias = "";
	public int serialNum = 0;
	public MTBTLinkStateTypes linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
	public MTBTComStateTypes comState = MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;
	public MTBTConnStateTypes connState = MTBTConnStateTypes.MTBT_CONNSTATE_NOT_CONNECTED;
	// Caratterisrtiche acquisizione buffer
    public int onDimmVal = 100;
	// Flag di cambiamento comstate utilizzata dal timer di comunicazione (BLE)
	public MTBTComStateTypes lastComState = comState;
    // Proprietà Packet Received
    public int modelType = MODEL_TYPE_DLB;
    public int outChannels = 0;
    public int hwVersion = 0;
    public int pressTime = 0;
    public int UIDL = 0;
    public int UIDH = 0;
    public int dimmingCurve = 0;
    public int footprint = 0;

	/**
	 * Reassigns the same values the field initializers have already set.
	 */
	public MTBTPeripheral() {
		peripheral = null;
        bluetoothGatt = null;
        bluetoothCar = null;
		address = "";
		rssi = 0;
		serialNum = 0;
	}
	
	/**
	 * Field initializers run first, so lastComState stays MTBT_COMSTATE_OFFLINE even when
	 * iComState is ONLINE. nPeripheral must be non-null because its address is read.
	 */
	public MTBTPeripheral(BluetoothDevice nPeripheral, int iRssi, MTBTComStateTypes iComState) {
		peripheral = nPeripheral;
		address = nPeripheral.getAddress();
		rssi = iRssi;
		comState = iComState;
	}
	
	/**
	 * Copies references, so the copy and the original share one BluetoothGatt and characteristic;
	 * disconnecting or closing through either affects both.
	 */
	public MTBTPeripheral(MTBTPeripheral ps) {
		peripheral = ps.peripheral;
        bluetoothGatt = ps.bluetoothGatt;
        bluetoothCar = ps.bluetoothCar;
		address = ps.address;
		rssi = ps.rssi;
		alias = ps.alias;
		serialNum = ps.serialNum;
		linkState = ps.linkState;
		comState = ps.comState;
		connState = ps.connState;
        onDimmVal = ps.onDimmVal;
        lastComState = ps.lastComState;
        modelType = ps.modelType;
        outChannels = ps.outChannels;
        hwVersion = ps.hwVersion;
        pressTime = ps.pressTime;
        UIDL = ps.UIDL;
        UIDH = ps.UIDH;
        dimmingCurve = ps.dimmingCurve;
        footprint = ps.footprint;
	}

    public static final int CAVEAU_FOOTPRINT = 0;

    // DimLabel Box Device Model Type
    public static final int MODEL_TYPE_DLB = 0;              // Basic
    public static final int MODEL_TYPE_DLD = 1;              // Full
    public static final int MODEL_TYPE_ICONE = 17;           // Icone

	public enum MTBTComStateTypes {
		MTBT_COMSTATE_OFFLINE,
		MTBT_COMSTATE_ONLINE
	}
	
	public enum MTBTLinkStateTypes {
		MTBT_LINKSTATE_NOTPAIRED,
		MTBT_LINKSTATE_PAIRED
	}

	/**
	 * CONNECTED_ONCE is the only state besides not connected; nothing in this class moves between
	 * the two.
	 */
	public enum MTBTConnStateTypes {
		MTBT_CONNSTATE_NOT_CONNECTED,
		MTBT_CONNSTATE_CONNECTED_ONCE
	}
}
