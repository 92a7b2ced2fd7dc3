package com.melmenex.iconeluce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on Robolectric, Android's part and no more: creates the real BluetoothLeService,
 * registers its binder for bindService, launches MainActivity and prints the dimmer list.
 * Not a test: run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static BluetoothLeService service;

	public static MainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Each row of the dimmer list as "name signal_N". */
	public static List<String> rows(MainActivity activity) {
		ListView list = activity.findViewById(R.id.listViewScan);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView signal = row.findViewById(R.id.signalIV);
			rows.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
					+ activity.getResources().getResourceEntryName(shadowOf(signal.getDrawable()).getCreatedFromResId()));
		}
		return rows;
	}

	@Test
	public void start() {
		for (String row : rows(launch()))
			System.out.println(row);
	}
}
