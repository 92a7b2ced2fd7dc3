/*
 * Covers the saved dimmer file. loadFrom writes the text under the name BlueDimmerDB and loads it:
 * a V1.00 line, then, for each dimmer, an address line followed by RECORD's lines.
 */
package com.melmenex.iconeluce;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStreamWriter;

@RunWith(RobolectricTestRunner.class)
public class MTBTPeripheralsTest {
	/**
	 * Starts with a newline that ends the address line; Kitchen is the alias and 3 ends up in
	 * outChannels.
	 */
	private static final String RECORD = "\nKitchen\n7\nMTBT_LINKSTATE_PAIRED\n17\n3\n1\n0\n0\n0\n0\n";

	private static MTBTPeripherals loadFrom(String db) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput("BlueDimmerDB", Context.MODE_PRIVATE));
		out.write(db);
		out.close();
		MTBTPeripherals peripherals = new MTBTPeripherals(context);
		peripherals.load();
		return peripherals;
	}

	@Test
	public void loadingStopsAtAShortOrBadRecordAndKeepsTheOnesBefore() throws Exception {
		// The second record stops after its alias.
		MTBTPeripherals cut = loadFrom("V1.00\nAA:01" + RECORD + "AA:02\nHall\n");
		assertEquals(1, cut.count());
		assertEquals("Kitchen", cut.peripheralAtIndex(0).alias);
		assertEquals(3, cut.peripheralAtIndex(0).outChannels);

		// Every 7 becomes x, so the second record no longer loads, and the good third one after it
		// is lost too.
		MTBTPeripherals bad = loadFrom("V1.00\nAA:01" + RECORD + "AA:02" + RECORD.replace("7", "x") + "AA:03" + RECORD);
		assertEquals(1, bad.count());
		assertEquals("AA:01", bad.peripheralAtIndex(0).address);
	}

	@Test
	public void onlyPairedDimmersAreSaved() throws Exception {
		MTBTPeripherals peripherals = loadFrom("V1.00\nAA:01" + RECORD + "AA:02" + RECORD);
		// Unpaired before saving, so only AA:02 is written.
		peripherals.peripheralAtIndex(0).linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
		peripherals.savePaired();
		peripherals.load();
		assertEquals(1, peripherals.count());
		assertEquals("AA:02", peripherals.peripheralAtIndex(0).address);
	}
}
