/*
 * Checks the angle a touch gives. In a 100 by 100 view, a point left of the centre reads as 90
 * degrees, and setting angleOfs to 30 brings the same touch down to 60.
 */
package com.melmenex.iconeluce;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotaryViewTest {
	@Test
	public void aTouchLeftOfTheCentreGives90DegreesLessTheOffset() {
		RotaryView knob = new RotaryView(RuntimeEnvironment.getApplication());
		knob.layout(0, 0, 100, 100);
		final List<Float> angles = new ArrayList<>();
		knob.setKnobListener(new RotaryView.RotaryViewListener() {
			public void onKnobChanged(float angleDegrees, boolean fromUser) {
				angles.add(angleDegrees);
			}
		});
		// (20, 50) lies on the horizontal through the centre (50, 50), to its left.
		MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 50, 0);
		knob.dispatchTouchEvent(left);
		knob.angleOfs = 30;
		knob.dispatchTouchEvent(left);
		assertEquals(Arrays.asList(90f, 60f), angles);
	}
}
