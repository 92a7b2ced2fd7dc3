/*
 * Runs Bluetooth Low Energy work for callers that bind to it and reports outcomes back as
 * broadcast intents, using the action and extra names declared at the top. A caller binds, gets
 * the instance through LocalBinder and calls initialize() to obtain the adapter and handler. It
 * can then scan for devices named BD_DEFAULT_NAME, connect an MTBTPeripheral, and send GATT
 * requests through that peripheral's stored BluetoothGatt. After a connection, the GATT callback
 * starts service discovery, finds the matching service and characteristic, saves them on
 * peripherals.curPeripheral() and enables indications. The peripherals field is assigned from
 * outside and is shared by that callback and close().
 */
package com.melmenex.iconeluce;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

public class BluetoothLeService extends Service {
	
	// Intent messages to calling activity
	public final static String ACTION_START_SCAN = "com.melmenex.BlueDimmer.ACTION_START_SCAN";
	public final static String ACTION_STOP_SCAN = "com.melmenex.BlueDimmer.ACTION_STOP_SCAN";
	public final static String ACTION_DEVICE_DISCOVERED = "com.melmenex.BlueDimmer.ACTION_DEVICE_DISCOVERED";
	public final static String ACTION_GATT_CONNECTED = "com.melmenex.BlueDimmer.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.melmenex.BlueDimmer.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_CONNECTION_STATE_ERROR = "com.melmenex.BlueDimmer.ACTION_GATT_CONNECTION_STATE_ERROR";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.melmenex.BlueDimmer.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.melmenex.BlueDimmer.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_WRITE = "com.melmenex.BlueDimmer.ACTION_DATA_WRITE";
	public final static String ACTION_DESCRIPTOR_WRITE = "com.melmenex.BlueDimmer.ACTION_DESCRIPTOR_WRITE";
    public final static String ACTION_READ_REMOTE_RSSI = "com.melmenex.BlueDimmer.ACTION_READ_REMOTE_RSSI";
	// Intent extras
	public final static String DISCOVERED_DEVICE = "discoveredDevice";
	public final static String RSSI = "rssi";
	public final static String GATT_STATUS = "gattStatus";
    public final static String UUID_CHARACTERISTIC = "uuidCharacteristic";
    public final static String UUID_DESCRIPTOR = "uuidDescriptor";
    public final static String DATA_CHARACTERISTIC = "dataCharacteristic";
	public final static String DEVICE_ADDRESS = "deviceAddress";
	
	/**
	 * Set by initialize(). Scanning needs it, and connect() returns false while it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private boolean mScanning;
	/**
	 * Created in initialize() on the calling thread's Looper, so the scan timeout runs on that
	 * thread. startScanning() needs initialize() to have run first.
	 */
	private Handler mHandler;
	public static final String BD_DEFAULT_NAME = "Icone Dimmer";
	public static final String BD_SERVICE_UUID = "0bd51666-e7cb-469b-8e4d-2742f1ba77cc";
	public static final String BD_CHARACTERISTIC_UUID = "e7add780-b042-4876-aae1-112855353cc1";
	public static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Assigned by the caller. It must be non-null before any device finishes service discovery,
	 * because onServicesDiscovered() writes into its current peripheral; close() skips it when
	 * null.
	 */
	public MTBTPeripherals peripherals;
	// Binder for caller access
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Gives a caller in the same process a direct reference to this instance after binding, so the
	 * public methods are called in-process.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}
	
	/**
	 * Passes on only devices whose advertised name equals BD_DEFAULT_NAME exactly; unnamed devices
	 * are dropped before the comparison. Each match is broadcast together with its RSSI.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			if (device != null && device.getName() != null && device.getName().equals(BD_DEFAULT_NAME)) {
				// OK, a Bd has been discovered
				// Notify caller
				Intent broadcastIntent = new Intent(ACTION_DEVICE_DISCOVERED);
				broadcastIntent.putExtra(DISCOVERED_DEVICE, device);
				broadcastIntent.putExtra(RSSI, rssi);
				sendBroadcast(broadcastIntent);
				Log.i("MT", "onLeScan - device: " + device.getAddress() + " " + device.getName() + " - rssi: " + rssi);
			}
		}
	};
	
	/**
	 * SCAN_PERIOD is in milliseconds: with 10000, the posted runnable calls stopScanning() ten
	 * seconds after the scan starts. If startScanning() is called twice, the first timer to fire
	 * runs stopScanning(), which also clears the second timer.
	 */
	public void startScanning(int SCAN_PERIOD) {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopScanning();
			}
		}, SCAN_PERIOD);
		
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	
	/**
	 * ACTION_STOP_SCAN is broadcast both when the timer fires and when a caller stops the scan.
	 * Stopping cancels the pending timer, so it cannot end a later scan early.
	 */
	public void stopScanning() {
		mHandler.removeCallbacksAndMessages(null);
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		Intent broadcastIntent = new Intent(ACTION_STOP_SCAN);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close() is called 
		// such that resources are cleaned up properly.
		close();
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns false when the system has no Bluetooth manager or adapter, leaving scanning and
	 * connecting unusable. The manager is looked up once and kept, while the handler and adapter
	 * are replaced on each call.
	 */
	public boolean initialize() {
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		mHandler = new Handler();
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e("MT", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e("MT", "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            String intentAction;
            // A non-success status is broadcast as ACTION_GATT_CONNECTION_STATE_ERROR whatever
            // newState is. On success, only the connected and disconnected states are broadcast;
            // other states are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;
                    sendBroadcast(new Intent(intentAction));
                    // Starting discovery here makes onServicesDiscovered() follow each successful
                    // connection; until it runs, no characteristic is stored for the device.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    intentAction = ACTION_GATT_DISCONNECTED;
                    sendBroadcast(new Intent(intentAction));
                }
            }
            else {
                intentAction = ACTION_GATT_CONNECTION_STATE_ERROR;
                sendBroadcast(new Intent(intentAction));
            }
            Log.i("MT", "onConnectionStateChange - status: " + status + " - new state: " + newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                 // Cercare servizio e caratteristica GATT per l'interfaccia Luce
                BluetoothGattService gSer = null;
                BluetoothGattCharacteristic gCar = null;
               // Every characteristic of every service is checked, and the last pair matching both
               // UUIDs wins. A characteristic with the right UUID under another service is
               // ignored.
               for (BluetoothGattService ser : gatt.getServices()) {
                    for (BluetoothGattCharacteristic caratt : ser.getCharacteristics()) {
                        if (ser.getUuid().equals(UUID.fromString(BD_SERVICE_UUID)) && caratt.getUuid().equals(UUID.fromString(BD_CHARACTERISTIC_UUID))) {
                            gSer = ser;
                            gCar = caratt;
                        }
                    }
               }
                // Se trovato, abilita la notifica sulla caratteristica
                if (gSer != null && gCar != null) {
                    Log.i("MT", "gatt service: " + gSer.getUuid() + " char: " + gCar.getUuid());
                    // Salva in device periferica
                    peripherals.curPeripheral().bluetoothGatt = gatt;
                    peripherals.curPeripheral().bluetoothCar = gCar;
                    // Enables local delivery to onCharacteristicChanged(); indications only start
                    // arriving after the descriptor write below completes.
                    gatt.setCharacteristicNotification(gCar, true);
                    for(BluetoothGattDescriptor desc : gCar.getDescriptors()) {
                        // Per la caratteristica viene usata l'indicazione e non la notifica
                        // Only the configuration descriptor takes it, in a single write.
                        if (desc.getUuid().equals(UUID.fromString(CCC_DESCRIPTOR_UUID))) {
                            desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt.writeDescriptor(desc);
                        }
                    }
                }
                // Sent after every successful discovery, even when no matching pair was found. It
                // can arrive before the descriptor write finishes, which ACTION_DESCRIPTOR_WRITE
                // reports separately.
                Intent broadcastIntent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
                broadcastIntent.putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress());
                sendBroadcast(broadcastIntent);
            }
            Log.i("MT", "onServicesDiscovered - status: " + status);
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Notify caller
            Intent broadcastIntent = new Intent(ACTION_DATA_AVAILABLE);
            // Only the UUID and the status go with this broadcast; the value read stays in the
            // characteristic object.
            broadcastIntent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
            broadcastIntent.putExtra(GATT_STATUS, status);
            sendBroadcast(broadcastIntent);
            Log.i("MT", "onCharacteristicRead - status: " + status + "  - UUID: " + characteristic.getUuid());
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Notify caller
            Intent broadcastIntent = new Intent(ACTION_DATA_WRITE);
            broadcastIntent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
            broadcastIntent.putExtra(GATT_STATUS, status);
            sendBroadcast(broadcastIntent);
            Log.i("MT", "onCharacteristicWrite - status: " + status + "  - UUID: " + characteristic.getUuid());
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi,
                int status) {
            Log.i("MT", "onReadRemoteRssi - status: " + status);
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status) {
            // Notify caller
            Intent broadcastIntent = new Intent(ACTION_DESCRIPTOR_WRITE);
            broadcastIntent.putExtra(GATT_STATUS, status);
            // The descriptor UUID is added as a UUID object (Serializable), while characteristic
            // UUIDs are sent as strings, so receivers must read the two differently.
            broadcastIntent.putExtra(UUID_DESCRIPTOR, descriptor.getUuid());
            sendBroadcast(broadcastIntent);
            Log.i("MT", "onDescriptorWrite - status: " + status + "  - UUID: " + descriptor.getUuid());
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notify caller
            Intent broadcastIntent = new Intent(ACTION_DATA_AVAILABLE);
            // This shares ACTION_DATA_AVAILABLE with onCharacteristicRead(). Only this version
            // carries DEVICE_ADDRESS and the value bytes, so receivers can tell the two apart by
            // their extras.
            broadcastIntent.putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress());
            broadcastIntent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
            broadcastIntent.putExtra(DATA_CHARACTERISTIC, characteristic.getValue());
            sendBroadcast(broadcastIntent);
            Log.i("MT", "onCharacteristicChanged - status: " + "  - UUID: " + characteristic.getUuid());
        }
    };
    
    /**
     * Returns true once the request is issued, not when the link is up; the result arrives later
     * as a connection broadcast. An existing BluetoothGatt is reused. A device without one,
     * including one cleared by close(), gets a new one with autoConnect false.
     */
    public boolean connect(MTBTPeripheral device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w("MT", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (device.bluetoothGatt == null) {
            // Get Gatt by device
            device.bluetoothGatt = device.peripheral.connectGatt(this, false, mGattCallback);
        }
        else {
            // Previously connected device.  Try to reconnect.
            device.bluetoothGatt.connect();
        }
        return true;
    }
    
    /**
     * This method and the wrappers below need device.bluetoothGatt to have been set by connect().
     * The boolean ones return whether the request was started; the actual answer comes through the
     * matching callback.
     */
    public void disconnect(MTBTPeripheral device) {
        device.bluetoothGatt.disconnect();
    }
    
    public void readCharacteristic(MTBTPeripheral device, BluetoothGattCharacteristic charact) {
        device.bluetoothGatt.readCharacteristic(charact);
    }
    
    public boolean writeCharacteristic(MTBTPeripheral device, BluetoothGattCharacteristic charact) {
        return device.bluetoothGatt.writeCharacteristic(charact);
    }
    
    public boolean setCharacteristicNotification(MTBTPeripheral device, BluetoothGattCharacteristic charact, boolean enabled) {
        return device.bluetoothGatt.setCharacteristicNotification(charact, enabled); 
    }
    
    public boolean writeDescriptor(MTBTPeripheral device, BluetoothGattDescriptor descriptor) {
        return device.bluetoothGatt.writeDescriptor(descriptor);
    }
    
    public boolean readRemoteRssi(MTBTPeripheral device) {
        return device.bluetoothGatt.readRemoteRssi();
    }
    
    /**
     * Setting each gatt to null after closing it makes the next connect() create a fresh
     * connection instead of calling connect() on a closed one.
     */
    public void close() {
        if (peripherals != null) {
            for (MTBTPeripheral device : peripherals.peripherals) {
                if (device.bluetoothGatt != null) {
                    device.bluetoothGatt.close();
                    device.bluetoothGatt = null;
                }
            }
        }
    }
    
    public boolean isScanning() {
        return this.mScanning;
    }
}
