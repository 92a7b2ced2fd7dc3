/*
 * Runs the whole app on Robolectric. StartApp.launch binds the real service and DimmerStub plays a
 * dimmer on the Bluetooth shadows. The tests press the scan button, tap and long-press rows, turn
 * the knob and pick the menu item. Rows are compared as name plus signal icon, and reload reads
 * the saved file back to check what was persisted. Broadcasts and timers run only when the main
 * looper is idled, hence idle() after each step.
 */
package com.melmenex.iconeluce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scan(MainActivity activity) {
		activity.findViewById(R.id.buttonScan).performClick();
		idle();
	}

	/** Scans, finds the dimmer (row 1, after the demo), taps it and lets it answer. */
	private static DimmerStub connect(MainActivity activity) {
		// RSSI -75 shows as signal_80.
		DimmerStub dimmer = new DimmerStub(ADDRESS, -75);
		scan(activity);
		dimmer.advertise();
		idle();
		ListView list = activity.findViewById(R.id.listViewScan);
		// Row 1, since a fresh install lists the demo at row 0.
		shadowOf(list).performItemClick(1);
		// accept needs the GATT that the tap opened, so it comes after the click.
		dimmer.accept();
		idle();
		return dimmer;
	}

	private static MTBTPeripherals reload() {
		MTBTPeripherals peripherals = new MTBTPeripherals(RuntimeEnvironment.getApplication());
		peripherals.load();
		return peripherals;
	}

	/** Long-presses a row and clicks one of the rename alert's buttons. */
	private static void renameAlert(MainActivity activity, int row, String alias, int button) {
		ListView list = activity.findViewById(R.id.listViewScan);
		// The activity ignores the row view, so null is passed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the input box the alert added.
		if (alias != null)
			((EditText) shadowOf(dialog).getView()).setText(alias);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void startListsTheDemoOnAFreshInstallAndPairedDimmersByAlias() {
		assertEquals(Arrays.asList("Demo - CAVEAU signal_0"), StartApp.rows(StartApp.launch()));
		// Launch also writes the file on a fresh install.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("BlueDimmerDB").exists());

		MTBTPeripherals saved = new MTBTPeripherals(RuntimeEnvironment.getApplication());
		MTBTPeripheral kitchen = new MTBTPeripheral();
		kitchen.address = ADDRESS;
		kitchen.alias = "Kitchen";
		kitchen.linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
		saved.peripherals.add(kitchen);
		// Saved as paired with an alias and no device, Kitchen replaces the demo and shows
		// signal_0.
		saved.savePaired();
		assertEquals(Arrays.asList("Kitchen signal_0"), StartApp.rows(StartApp.launch()));
	}

	@Test
	public void scanListsFoundDimmersAndDropsUnpairedOnesNotSeenAgain() {
		MainActivity activity = StartApp.launch();
		DimmerStub dimmer = new DimmerStub(ADDRESS, -75);
		DimmerStub other = new DimmerStub("00:11:22:33:44:66", -50);
		shadowOf(other.device).setName("Other");
		scan(activity);
		dimmer.advertise();
		other.advertise();
		idle();
		// Other, with a different name, is not listed; the dimmer gets a row after the demo.
		assertEquals(Arrays.asList("Demo - CAVEAU signal_0", "Icone Dimmer signal_80"), StartApp.rows(activity));

		// The first scan ends. A second finds nothing, and once it ends the unpaired dimmer is
		// dropped while the demo stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD));
		scan(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD));
		assertEquals(Arrays.asList("Demo - CAVEAU signal_0"), StartApp.rows(activity));
	}

	@Test
	public void tappingAFoundDimmerConnectsAndPairsIt() {
		MainActivity activity = StartApp.launch();
		DimmerStub dimmer = connect(activity);
		BluetoothGattDescriptor ccc = dimmer.characteristic.getDescriptor(DimmerStub.CCC_DESCRIPTOR_UUID);
		// Pairing enabled indications through the configuration descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, ccc.getValue());
		// only the configuration descriptor is written
		assertNull(dimmer.characteristic.getDescriptor(DimmerStub.USER_DESCRIPTION_UUID).getValue());
		assertEquals("Icone Dimmer signal_80", StartApp.rows(activity).get(1));
		// The pairing also reached the file.
		MTBTPeripheral paired = reload().peripheralWithAddress(ADDRESS);
		assertEquals(MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED, paired.linkState);
	}

	@Test
	public void turningTheKnobWritesTheLevel() {
		MainActivity activity = StartApp.launch();
		DimmerStub dimmer = connect(activity);
		RotaryView knob = activity.findViewById(R.id.rotaryKnob);
		// left of the centre: 90 degrees, a quarter of the turn
		long now = SystemClock.uptimeMillis();
		// A quarter turn becomes level 25 on the dimmer's GATT.
		knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, knob.getWidth() / 2f - 10, knob.getHeight() / 2f, 0));
		assertArrayEquals(new byte[] { 25 }, shadowOf(dimmer.gatt()).getLatestWrittenBytes());
	}

	@Test
	public void theDimmersLevelMovesTheKnobAndIsNotWrittenBack() {
		final MainActivity activity = StartApp.launch();
		DimmerStub dimmer = connect(activity);
		RotaryView knob = activity.findViewById(R.id.rotaryKnob);
		final List<Float> turns = new ArrayList<>();
		// The wrapper records each reported angle and still passes it to the activity.
		knob.setKnobListener(new RotaryView.RotaryViewListener() {
			public void onKnobChanged(float angleDegrees, boolean fromUser) {
				turns.add(angleDegrees);
				activity.onKnobChanged(angleDegrees, fromUser);
			}
		});
		// Level 60 should turn the knob to 216 degrees, reported once.
		dimmer.indicate(60);
		idle();
		assertEquals(Arrays.asList(216f), turns);
		// the last write is still the descriptor's
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(dimmer.gatt()).getLatestWrittenBytes());
	}

	@Test
	public void renameListsAndSavesTheAliasAndAnEmptyOneListsTheBluetoothName() {
		MainActivity activity = StartApp.launch();
		renameAlert(activity, 0, "Cellar", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Cellar signal_0", StartApp.rows(activity).get(0));
		assertEquals("Cellar", reload().peripherals.get(0).alias);

		connect(activity);
		// An empty alias falls back to the Bluetooth name, at row 1 after the connect.
		renameAlert(activity, 1, "", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Icone Dimmer signal_80", StartApp.rows(activity).get(1));
	}

	@Test
	public void removeDropsTheRowForGood() {
		MainActivity activity = StartApp.launch();
		// Remove on the demo row empties both the list and the saved file.
		renameAlert(activity, 0, null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, StartApp.rows(activity).size());
		assertEquals(0, reload().count());
	}

	@Test
	public void restoreDemoBringsTheDemoBackOnce() {
		MainActivity activity = StartApp.launch();
		renameAlert(activity, 0, null, AlertDialog.BUTTON_NEUTRAL);
		RoboMenuItem restore = new RoboMenuItem(R.string.restore_demo);
		activity.onOptionsItemSelected(restore);
		// The second restore adds nothing: one demo row, one saved entry.
		activity.onOptionsItemSelected(restore);
		assertEquals(Arrays.asList("Demo - CAVEAU signal_0"), StartApp.rows(activity));
		assertEquals(1, reload().count());
	}

	@Test
	public void withoutBluetoothAnAlertShowsAndScanStartsNothing() {
		// Without Bluetooth support the alert appears and the scan button starts nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = StartApp.launch();
		assertEquals(activity.getString(R.string.bluetooth_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		scan(activity);
		assertFalse(StartApp.service.isScanning());
	}
}
