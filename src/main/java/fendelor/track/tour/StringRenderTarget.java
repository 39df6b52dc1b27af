/*
 * Collects rendered HTML text. While mEnabled is false every append is dropped, which filters use
 * to mute output.
 */
package fendelor.track.tour;

public class StringRenderTarget {
	public StringBuffer mCurrent = new StringBuffer();
	public boolean mEnabled = true;
	public StringRenderTarget append(String str){
		if (mCurrent != null && mEnabled){
			mCurrent.append(str);
		}
		return this;
	}
	public String toString(){
		return mCurrent.toString();
	}
}
