/*
 * Reads rows through MainActivity's own list. listing swaps the demo for the given dimmers, and
 * StartApp.rows gives each row as its name plus the signal icon's resource name.
 */
package com.melmenex.iconeluce;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MTBTScanListAdapterTest {
	private static final MTBTPeripheral.MTBTComStateTypes ONLINE = MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_ONLINE;

	/** Launches the app and puts the given dimmers in its list instead of the demo. */
	@SuppressWarnings("unchecked")
	private static MainActivity listing(MTBTPeripheral... dimmers) {
		MainActivity activity = StartApp.launch();
		// ArrayAdapter's clear and addAll notify the list themselves.
		ArrayAdapter<MTBTPeripheral> adapter = (ArrayAdapter<MTBTPeripheral>) ((ListView) activity.findViewById(R.id.listViewScan)).getAdapter();
		adapter.clear();
		adapter.addAll(dimmers);
		return activity;
	}

	@Test
	public void theNameFallsBackFromAliasToBluetoothNameToBluedimm() {
		BluetoothDevice device = new DimmerStub("00:11:22:33:44:55", -60).device;
		MTBTPeripheral named = new MTBTPeripheral(device, 0, ONLINE);
		named.alias = "Hall";
		// The no-argument peripheral has neither alias nor device, so it falls back to bluedimm;
		// the second shows the name DimmerStub gives the device.
		assertEquals(Arrays.asList("Hall signal_0", "Icone Dimmer signal_0", "bluedimm signal_0"),
				StartApp.rows(listing(named, new MTBTPeripheral(device, 0, ONLINE), new MTBTPeripheral())));
	}

	@Test
	public void theRssiPicksTheIconAndAnOfflineDimmerShowsNoSignal() {
		// Values on each icon boundary: -101 gives 20, -100 and -91 give 40, -90 and -81 give 60,
		// -80 and -71 give 80, -70 gives 100, and 0 shows none.
		int[] rssis = { 0, -101, -100, -91, -90, -81, -80, -71, -70 };
		MTBTPeripheral[] dimmers = new MTBTPeripheral[rssis.length + 1];
		BluetoothDevice device = new DimmerStub("00:11:22:33:44:55", -60).device;
		for (int i = 0; i < rssis.length; i++)
			dimmers[i] = new MTBTPeripheral(device, rssis[i], ONLINE);
		// Offline shows signal_0 despite a strong -50.
		dimmers[rssis.length] = new MTBTPeripheral(device, -50, MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_OFFLINE);
		String n = "Icone Dimmer signal_";
		assertEquals(Arrays.asList(n + 0, n + 20, n + 40, n + 40, n + 60, n + 60, n + 80, n + 80, n + 100, n + 0),
				StartApp.rows(listing(dimmers)));
	}
}
