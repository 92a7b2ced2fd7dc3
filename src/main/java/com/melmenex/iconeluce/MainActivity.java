/*
 * The activity and its service share one MTBTPeripherals object, so entries changed on either side
 * are the rows the adapter draws, redrawn with notifyDataSetChanged. A tap selects a row and asks
 * the service to connect. The service answers with broadcasts that the receiver turns into link
 * and com states, saving the paired set. Levels travel both ways: indications move the knob, and
 * user turns are written to the light characteristic. The service is bound asynchronously, so it
 * is null until onServiceConnected, and bluetoothReady gates scanning on a successful initialize.
 */
package com.melmenex.iconeluce;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Launcher activity: lists the dimmers, binds BluetoothLeService and turns its broadcasts, the
 * list, the knob and the alerts into calls on the peripherals and the service.
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, RotaryView.RotaryViewListener, DialogInterface.OnClickListener {

	/**
	 * Kept in MTAlert.source so the shared dialog click handler knows whether a button should
	 * rename, remove or only close.
	 */
	public enum BD_ALERT_VIEWS {
		AVT_NULL,
		AVT_RENAME,
		AVT_NO_BLUETOOTH
	}

	public static final int SCAN_PERIOD = 10000;

	private MTBTPeripherals peripherals;
	private MTBTScanListAdapter listAdapter;
	private RotaryView knob;
	private BluetoothLeService service;
	private boolean bluetoothReady = false;
	/**
	 * Only the latest alert is held; the dialog click handler reads its source and tag.
	 */
	private MTAlert alert;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((BluetoothLeService.LocalBinder) binder).getService();
			// False keeps the scan button inert and raises the alert below.
			bluetoothReady = service.initialize();
			// The service then updates the very objects the list shows.
			service.peripherals = peripherals;
			if (!bluetoothReady) {
				alert = new MTAlert(MainActivity.this);
				alert.source = BD_ALERT_VIEWS.AVT_NO_BLUETOOTH;
				alert.setMessage(R.string.bluetooth_not_available);
				alert.setPositiveButton(R.string.ok, MainActivity.this);
				alert.create().show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bluetoothReady = false;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// May be null; the discovery case looks the peripheral up again by the discovered
			// device's own address.
			MTBTPeripheral per = peripherals.peripheralWithAddress(intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS));
			switch (intent.getAction()) {
			case BluetoothLeService.ACTION_DEVICE_DISCOVERED:
				BluetoothDevice device = intent.getParcelableExtra(BluetoothLeService.DISCOVERED_DEVICE);
				int rssi = intent.getIntExtra(BluetoothLeService.RSSI, 0);
				per = peripherals.peripheralWithAddress(device.getAddress());
				// A new address is added as online. A known one, such as a paired dimmer loaded
				// from the file, gets its device handle back so that a tap can connect it.
				if (per == null) {
					peripherals.addPeripheralWith(device, rssi, MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_ONLINE);
				} else {
					per.peripheral = device;
					per.rssi = rssi;
					per.comState = MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_ONLINE;
				}
				listAdapter.notifyDataSetChanged();
				break;
			case BluetoothLeService.ACTION_STOP_SCAN:
				// Redraws only when isComStateChanged finds a difference from the snapshot onClick
				// took with comStateCopy.
				if (peripherals.isComStateChanged())
					listAdapter.notifyDataSetChanged();
				break;
			case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
				// This broadcast comes even when the light characteristic was not found; only a
				// set bluetoothCar pairs the dimmer and saves it.
				if (per != null && per.bluetoothCar != null) {
					per.linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
					per.comState = MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_ONLINE;
					peripherals.savePaired();
					listAdapter.notifyDataSetChanged();
				}
				break;
			case BluetoothLeService.ACTION_GATT_DISCONNECTED:
			case BluetoothLeService.ACTION_GATT_CONNECTION_STATE_ERROR:
				// Applied to the selected peripheral, not to the address in the intent.
				per = peripherals.curPeripheral();
				if (per != null)
					per.comState = MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;
				listAdapter.notifyDataSetChanged();
				break;
			case BluetoothLeService.ACTION_DATA_AVAILABLE:
				// An indication from the dimmer: its first byte is the level 0..100.
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_CHARACTERISTIC);
				if (per != null && data != null && data.length > 0) {
					// The mask reads the byte as 0..255, never negative.
					per.onDimmVal = data[0] & 0xff;
					// Only the selected dimmer moves the knob; level 60 gives 216 degrees in the
					// tests. setAngle reports with fromUser false, so the level is not written
					// back.
					if (per == peripherals.curPeripheral())
						knob.setAngle(per.onDimmVal * RotaryView.ANGLE_MAX / 100);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		peripherals = new MTBTPeripherals(this);
		peripherals.load();
		listAdapter = new MTBTScanListAdapter(this, R.layout.scan_list_item, peripherals.peripherals);
		ListView listView = findViewById(R.id.listViewScan);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		findViewById(R.id.buttonScan).setOnClickListener(this);
		knob = findViewById(R.id.rotaryKnob);
		knob.setKnobListener(this);

		// API 31 and later ask for Bluetooth scan and connect, 23 to 30 for fine location, and
		// older versions for nothing; the answer is not read here.
		if (Build.VERSION.SDK_INT >= 31)
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 0);
		else if (Build.VERSION.SDK_INT >= 23)
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);

		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothLeService.ACTION_DEVICE_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_STOP_SCAN);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTION_STATE_ERROR);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.restore_demo);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		peripherals.restoreDemoDevices();
		listAdapter.notifyDataSetChanged();
		return true;
	}

	// Scan button
	@Override
	public void onClick(View v) {
		// The com states are copied before the scan so the stop-scan broadcast can tell whether
		// any changed.
		if (bluetoothReady && !service.isScanning()) {
			peripherals.comStateCopy();
			service.startScanning(SCAN_PERIOD);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		peripherals.selectedPeripheral = position;
		if (bluetoothReady && service.isScanning())
			service.stopScanning();
		knob.setAngle(peripherals.peripheralAtIndex(position).onDimmVal * RotaryView.ANGLE_MAX / 100);
		MTBTPeripheral per = peripherals.curPeripheral();
		// Rows without a Bluetooth device, such as the demo, are selected but not connected.
		if (per != null && per.peripheral != null)
			service.connect(per);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		alert = new MTAlert(this);
		alert.source = BD_ALERT_VIEWS.AVT_RENAME;
		alert.tag = position;
		alert.setTitle(R.string.rename_title);
		alert.addInputBox();
		alert.inputBox.setText(peripherals.peripheralAtIndex(position).alias);
		alert.setPositiveButton(R.string.ok, this);
		alert.setNeutralButton(R.string.remove, this);
		alert.setNegativeButton(R.string.cancel, this);
		alert.create().show();
		return true;
	}

	// Alert buttons
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel only dismisses. OK stores the typed alias, even an empty one. Remove disconnects
		// an open GATT before dropping the row at the tag's position. Both then save the paired
		// set.
		if (alert.source == BD_ALERT_VIEWS.AVT_RENAME && which != DialogInterface.BUTTON_NEGATIVE) {
			MTBTPeripheral per = peripherals.peripheralAtIndex(alert.tag);
			if (which == DialogInterface.BUTTON_POSITIVE) {
				per.alias = alert.inputBox.getText().toString();
			} else {
				if (per.bluetoothGatt != null)
					service.disconnect(per);
				peripherals.removePeripheralAtIndex(alert.tag);
			}
			peripherals.savePaired();
			listAdapter.notifyDataSetChanged();
		}
		alert.dismiss();
	}

	@Override
	public void onKnobChanged(float angleDegrees, boolean fromUser) {
		MTBTPeripheral per = peripherals.curPeripheral();
		if (fromUser && per != null) {
			// Degrees become a level 0..100: 90 degrees with ANGLE_MAX 360 gives round(25.0) = 25.
			per.onDimmVal = Math.round(angleDegrees * 100 / RotaryView.ANGLE_MAX);
			if (per.bluetoothCar != null) {
				// Writing waits for the light characteristic; 0..100 fits in one signed byte
				// unchanged.
				per.bluetoothCar.setValue(new byte[] { (byte) per.onDimmVal });
				service.writeCharacteristic(per, per.bluetoothCar);
			}
		}
	}
}
