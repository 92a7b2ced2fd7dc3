/*
 * Turns an image like a knob as the user drags. Each move converts the touch point into an angle
 * around the view centre, stores it, redraws the image rotated, and notifies the listener with
 * fromUser true. setAngle sets the angle from code and notifies with fromUser false. angleOfs is
 * subtracted from touch angles and added back when drawing, so the stored angle is relative to
 * that offset.
 */
package com.melmenex.iconeluce;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RotaryView extends ImageView {
	/**
	 * Degrees relative to angleOfs, set from touch or by setAngle().
	 */
	private float angle=0f;
	public float angleOfs=0.0f;
	public static final float ANGLE_MAX = 360f;

	public interface RotaryViewListener {
		// range is 0..360 degrees, clockwise, starting from pointing down
		public void onKnobChanged(float angleDegrees, boolean fromUser);
	}

	private RotaryViewListener					listener;

	public void setKnobListener(RotaryViewListener l) {
		listener = l;
	}


	/**
	 * atan2(sx, sy) measures from straight down (screen y grows downward), and the negation makes
	 * the angle grow clockwise. Below the centre gives 0, left 90, above 180, right 270. With
	 * angleOfs 30, a touch to the left gives 60, and below gives -30, which wraps to 330.
	 */
	private float getTheta(float x, float y) {
		float sx = x - (this.getWidth() / 2.0f);
		float sy = y - (this.getHeight() / 2.0f);

		float theta = (float) -Math.atan2(sx, sy); // make zero angle point down

		float thetaDeg = theta * (180.0f / (float)Math.PI);
		if (thetaDeg < 0)
			thetaDeg += 360.0f;

        thetaDeg -= angleOfs;
        if (thetaDeg < 0)
            thetaDeg += 360.0f;
        
		return thetaDeg;
	}


	public RotaryView(Context context) {
		super(context);

		initialize();
	}


	public RotaryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}


	public RotaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}


	public void initialize() {
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				float x = event.getX(0);
				float y = event.getY(0);
				
				float theta = getTheta(x, y);
				
				// Only moves turn the knob; a tap without dragging changes nothing. Returning true
				// keeps the rest of the gesture coming to this listener.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_MOVE:
					invalidate();
					RotaryView.this.angle = theta;
					notifyListener(theta, true);
					break;
				}
				
				return true;

			}
		});
	}
	
	private void notifyListener(float newAngle, boolean touchEvent)
	{
		if (listener != null)
		{
			listener.onKnobChanged(newAngle, touchEvent);
		}
		
	}
	
	protected void onDraw (Canvas c)
	{
	    // Adds the offset back for drawing. For example, angleOfs 30 and angle 340 give 370, which
	    // wraps to 10; Canvas rotates clockwise for positive degrees.
	    float destAngle = this.angleOfs+this.angle;
	    
	    if ( destAngle > 360 )
	        destAngle -= 360; 
		c.rotate(destAngle, this.getWidth()/2, this.getHeight()/2);
		super.onDraw(c);
	}
	
	/**
	 * No range check; the value is stored as given and reported with fromUser false.
	 */
	public void setAngle(float newAngle)
	{
		invalidate();
		this.angle = newAngle;
		notifyListener(this.angle, false);
	}

}
