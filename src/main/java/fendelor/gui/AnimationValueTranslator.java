/*
 * Maps progress 0..1 linearly between start and end, rounded: 10→20 at 0.25 gives 13.
 */
package fendelor.gui;

public class AnimationValueTranslator
{
	private int mStart;
	private int mEnd;
	
	public AnimationValueTranslator(int start, int end)
	{
		mStart = start;
		mEnd = end;
	}
	
	public int getValue(double progress)
	{
		return (int) ((mEnd-mStart)*progress + mStart + 0.5);
	}
}
