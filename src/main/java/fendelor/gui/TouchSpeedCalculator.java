/*
 * Estimates how fast a pointer was moving when it was released, in pixels per millisecond. Call
 * pointerPressed first to reset the state, then pointerDragged for each move, which stores
 * accepted steps in a ring of six slots, and finally pointerReleased, which averages the stored
 * steps into the speeds returned by the two getters.
 */
package fendelor.gui;

import javax.microedition.lcdui.Canvas;

public class TouchSpeedCalculator
{
	private int mCount = 0;
	private static final int mDiv = 6;
	private long[] mTimePath;
	private float[] mXPath;
	private float[] mYPath;
	private float mYLast, mXLast;
	private long mTimeLast;
	private float mXSpeed, mYSpeed;

	public TouchSpeedCalculator(Canvas pCanvas)
	{
		mTimePath = new long[mDiv];
		mXPath = new float[mDiv];
		mYPath = new float[mDiv];
	}
	public float pointerXSpeed()
	{
		return mXSpeed;
	}
	public float pointerYSpeed()
	{
		return mYSpeed;
	}
	public void pointerPressed(int pX, int pY)
	{
		mXSpeed = mYSpeed = 0;
		mCount = 0;
		mTimeLast = System.currentTimeMillis();
		mXLast = pX;
		mYLast = pY;
		for (int a = 0; a < mDiv; a++)
			mTimePath[a] = 0;
	}
	public void pointerReleased(int pX, int pY)
	{
		// At least three accepted steps are needed; shorter gestures give speed 0.
		if (mCount > 2)
		{
			int count = 0;
			for (int a = 0; a < mDiv; a++)
			{
				long t = mTimePath[a];
				if (t > 0)
				{
					// Each slot adds its own step speed, e.g. dx 30 over 10 ms adds 3.0, and the
					// sum is divided by the number of filled slots.
					mXSpeed += mXPath[a] / t;
					mYSpeed += mYPath[a] / t;
					count++;
				}
			}
			if (count > 0)
			{
				mXSpeed /= count;
				mYSpeed /= count;
			}
			else mXSpeed = mYSpeed = 0;
		}
		else mXSpeed = mYSpeed = 0;
	}
	public void pointerDragged(int pX, int pY)
	{
		long t = System.currentTimeMillis();
		long d = t - mTimeLast;
		float dy = pY - mYLast;
		float dx = pX - mXLast;
		// A step counts only after more than 4 ms and more than 2 pixels of movement; otherwise
		// the last point stays, so small moves add up.
		if (d > 4 && dy * dy + dx * dx > 4)
		{
			int index = mCount % mDiv;
			mTimePath[index] = d;
			mXPath[index] = dx;
			mYPath[index] = dy;
			mCount++;
			mTimeLast = t;
			mYLast = pY;
			mXLast = pX;
		}
	}
}
