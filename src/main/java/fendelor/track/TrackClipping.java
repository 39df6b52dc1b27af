package fendelor.track;

import fendelor.map.MapDescriptor;
import fendelor.util.Log;
import fendelor.util.VectorNS;

/**
 * Clips a track to a pixel window. Each instance caches its last call to skip re-clipping.
 */
public class TrackClipping {
	private static final byte EMPTY = 0x0;
	private static final byte LEFT = 0x1 << 0;
	private static final byte RIGHT = 0x1 << 1;
	private static final byte BOTTOM = 0x1 << 2;
	private static final byte TOP = 0x1 << 3;
		

	/**
	 * The window is enlarged by 15 px on each side. The cached result is reused while the min
	 * corner moves at most 15 px.
	 */
	private static final int CLIP_BORDER = 15;
	
	/**
	 * Set far out of range so the first call never matches the cache.
	 */
	private int mLastClipXmin = -999999;
	private int mLastClipYmin = -999999;

	private int mLastClipPointCount = 0;
	private Track mLastTrack = null;
	private MapDescriptor mLastMapDescriptor = null;
	
	/**
	 * A single shared marker, inserted where kept points are not consecutive so the line is broken
	 * there.
	 */
	private static final TrackPoint mClipPoint = TrackPoint.createCommandItem("#CMDClip");
	
	
	/* clip flags area */

	private int mClipFlags;

	public static final int CLIP_FLAG_NO_CLEAR = (0x1 << 0);
	
	/* clip flags area end */
	
	public void Reset() {
		this.mLastClipXmin = -999999;
		mLastClipYmin = -999999;
		mLastClipPointCount = 0;
		mLastTrack = null;
		mLastMapDescriptor = null;		
	}
	
	/**
	 * This method clips the track to the passed dimensions.
	 * 
	 * PAY ATTENTION:
	 * It assumes, that the track isn't changed INSIDE the 
	 * drawing area covered by the xxxMin, xxxMax parameters.
	 * It only detects if a track is changed at the end (appended 
	 * to the current end). It detects if the same track is displayed,
	 * but not if other points were changed from the center of the 
	 * displayed area to enlarge the loaded area.
	 * 
	 * 
	 * @param track Which track to clip
	 * @param xMin
	 * @param xMax
	 * @param yMin
	 * @param yMax
	 * @param _retVec The data structure to receive the clipped track points
	 * @param _retIndices The Indices within the source track pointing on the point that contains the actual data. <br>
	 *                    You can use this information if you want to request the data from flash again.<br>
	 *                    It's the minimum index of the first and lastest point used<br> 
	 * Furthermore this method adds the most current Track Point bound to the flash field.
	 * <b>It is the duty of all user from this class to inhence it</b> 
	 */
	
	// Aufpassen, nur Objekte hinzufügen, aber keine verändern etc, weil die Objekte vermutlich
	// 	    gleichzeitig im Besitz des Tracks sind! -> Achtung auf das Caching. Falls 2 Tracks simultan
	//		gespeichert werden, gibt es Probleme.
	public void clipTrack(Track track, int xMin, int xMax,
					      int yMin, int yMax, VectorNS _retVec, int _retIndices[]) {

		// A null or empty track leaves _retVec and the cache unchanged.
		if(null == track) return;
		int trackPointCount = track.getPointCount();
		if(0 == trackPointCount) return;
		MapDescriptor mapDescriptor = track.getMapDescriptor();

		// the following code might look a bit strange, but we will believe the efficiency ;)
		
		// Quick check if the same track is asserted
		if( (mLastTrack == track) &&
			(mLastMapDescriptor == mapDescriptor) &&
			(trackPointCount == mLastClipPointCount) && 
			(Math.abs(xMin - mLastClipXmin) <= CLIP_BORDER) &&
			(Math.abs(yMin - mLastClipYmin) <= CLIP_BORDER)
			) {
			// We now can check if we have deall with a dynamically changed 
			// track. Only then we will clip the actual point.
			if(track.isDynamicallyChangedTrack()) {
				// Check if a point was changed
				try {
					// Locks on _retVec, the same key that clipTrackInternal uses while filling it.
					track.SEM.waitForLoadingLock(_retVec);
					TrackPoint currentTPO = track.getCurrentTrackPoint();
					if(track.isDynamicallyChangedTrack() && (null != currentTPO) && (_retVec.size() > 0)) {
						// The last element is the current point that clipTrackInternal2 appended,
						// so it is replaced in place.
						_retVec.setElementAt(currentTPO,_retVec.size()-1);
					}
				}
				catch(Exception _ex) {
					Log.logErrorNoUi("Adding the current point failed!",_ex);
				}
				finally {
					track.SEM.relaseLoadingLock(_retVec);
				}
			}	
			return;
		}

		// Clips with the enlarged window. The cache stores the unenlarged xMin and yMin.
		clipTrackInternal(track,xMin-CLIP_BORDER,xMax+CLIP_BORDER,yMin-CLIP_BORDER,yMax+CLIP_BORDER,_retVec,_retIndices);
		// log these values, so we spot any changes in the future
		mLastClipXmin = xMin;
		mLastClipYmin = yMin;
		mLastClipPointCount = trackPointCount;
		mLastTrack = track;
		mLastMapDescriptor = mapDescriptor;
	}
	
	
	public static void clipTrackInternal(Track track, int xMin, int xMax,
			                          int yMin, int yMax, VectorNS _retVec, int _retIndices[]) {
		
		try{
			track.SEM.waitForLoadingLock(_retVec);
			// Cleared under the lock so readers that lock the same vector never see a half-built
			// result.
			_retVec.removeAllElements();
			// Get smart track directly (avoids compatibility checks)
			VectorNS trackVector = track.getSmartTrackPoints();
			
			clipTrackInternal2(track, trackVector, xMin, xMax, yMin, yMax, _retVec, _retIndices);
		}
		finally {
			track.SEM.relaseLoadingLock(_retVec);
		}
	}
	
	/**
	 * Cuts the parts outside the window.<br>
	 * <b>Doesn't copy the data itself. It adds references to the points. So don't modify them
	 * in your part of the code. Only read!<b> 
	 * 
	 * @param trackVector
	 * @param xMin
	 * @param xMax
	 * @param yMin
	 * @param yMax
	 * @param _retVec
	 * @param _retIndices
	 */
	public static void clipTrackInternal2(Track _track,final VectorNS trackVector, final int xMin, final int xMax,
			                           final int yMin, final int yMax, VectorNS _retVec, int _retIndices[]) {
		
		int trackVectorSize = trackVector.size();
		if(0 == trackVectorSize) return;
		TrackPoint oldTP = (TrackPoint)trackVector.elementAt(0);
		TrackPoint lastP = null;
        byte oldRegionCode = region_code(oldTP, xMin, xMax, yMin, yMax);
        
		int lowestIndex = -1;
		int highestIndex = -1;
		int lastTrackPointNr = 0;
		
		// A single point inside the window.
		if (trackVectorSize == 1 && oldRegionCode == EMPTY) {
			// there is only one point in our vector!
			_retVec.addElement(oldTP);
		} else {
	        // Fewer than 10 points are copied without clipping. The indices stay -1 and get
	        // defaults below.
	        if(trackVectorSize < 10) {
	        	for (int k = 0; k < trackVectorSize; k++) {
	        		_retVec.addElement(trackVector.elementAt(k));
	        	}
	        }
	        else {
	    		for (int i = 1; i < trackVectorSize; i++) { // skip first point, as it was
	            // used in the pre-test
	            // check, if the point is visible
    				TrackPoint tp = (TrackPoint)trackVector.elementAt(i);
        			
        			byte newRegionCode = region_code(tp, xMin, xMax, yMin,yMax);
        			// Both ends lie outside on a common side, so the segment cannot cross the
        			// window.
        			if ((oldRegionCode != EMPTY) && (newRegionCode != EMPTY) &&
        				((oldRegionCode & newRegionCode) != EMPTY)) {
        				// both out, have common border: nothing to draw
        			} else {
        				// Adds the segment start unless it was just added as the previous end.
        				if(lastP != oldTP) {
        					// A gap of more than one index since the last kept point inserts the
        					// break marker.
        					if ((i-1) - lastTrackPointNr > 1) {
        						_retVec.addElement(mClipPoint);
        					}        					
        					_retVec.addElement(oldTP);
        					lastTrackPointNr = i-1;
        				}

        				// First and last index of a segment end that touches the window.
        				if(lowestIndex < 0) lowestIndex = i-1;
        				highestIndex = i;
        				
        				
        				if ( i - lastTrackPointNr > 1) {
        					_retVec.addElement(mClipPoint);
        				}
        				
        				_retVec.addElement(tp);
        				lastTrackPointNr = i;
                		lastP = tp;    
        			}
        			oldTP = tp;
        			oldRegionCode = newRegionCode;
	    		}
	        }
		}
		
		// get the current point of the track
		TrackPoint currentTPO = _track.getCurrentTrackPoint();
		// The current point is always appended last. The fast path in clipTrack relies on this.
		if(null != currentTPO) {
			_retVec.addElement(currentTPO);
		}
		
		if(null != _retIndices) {
			// Fill the returned values
			if(lowestIndex < 0) lowestIndex = 0;
			if(highestIndex < 0) highestIndex = trackVectorSize-1;	// last index
			
			// _retIndices needs a length of at least 2.
			_retIndices[0] = lowestIndex;
			_retIndices[1] = highestIndex;
		}

	}
	
	
	/**
	 * Recode a Track Point
	 * 
	 * @param tp The trackpoint as the name suggests
	 * @return the encoding
	 */
	private static byte region_code(TrackPoint tp, int xMin, int xMax, int yMin,
			int yMax) {
		// The x and y bits are set independently. LEFT and RIGHT exclude each other, as do BOTTOM
		// and TOP. y below yMin sets BOTTOM.
		byte code = EMPTY;
		if (tp.mPixelPosX < xMin)
			code = LEFT;
		else if (tp.mPixelPosX > xMax)
			code = RIGHT;

		if (tp.mPixelPosY < yMin)
			code |= BOTTOM;
		else if (tp.mPixelPosY > yMax)
			code |= TOP;

		return code;
	}
	
}
