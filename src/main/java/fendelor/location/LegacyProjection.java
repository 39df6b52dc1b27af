/*
 * Maps a position to pixels by delegating to one of several reference sections; toCoordinate,
 * ll2xy and xy2ll return null.
 */
package fendelor.location;

public class LegacyProjection extends MapProjectionBase {

	public LegacyProjection(String[] projectionParams, ReferenceSection[] refsections) {
		super(refsections);
	}

	public Coordinate toCoordinate(int pixelX, int pixelY) {
		return null;
	}

	public int[] toXyPoint(Coordinate gpsPos) {
		return toXyPoint(gpsPos,null);
	}

	public int[] toXyPoint(Coordinate gpsPos, int[] buffer) {
		if( mRefsections==null ){
			return null;
		}
		if( buffer==null ){
			buffer=new int[2];
		}
		// A single section is used without scoring.
		if( mRefsections.length==1){
			return mRefsections[0].toXyPoint( gpsPos, buffer );
		}
		// Each section is scored by the summed absolute latitude and longitude differences from
		// the midpoint of its reference points 0 and 2. The lowest score wins, ties keep the
		// earlier section, and a score of 100000 or more never wins.
		double value=100000;//Suchmaß
		int index=-1;
		for( int i=0;i < mRefsections.length; i++){
			ReferenceSection sec=mRefsections[i];
			double aLatMax=(sec.mRefPoints[0].mWorldCoordinate.getLatitude()+sec.mRefPoints[2].mWorldCoordinate.getLatitude())/2;
			double aLonMax=(sec.mRefPoints[0].mWorldCoordinate.getLongitude()+sec.mRefPoints[2].mWorldCoordinate.getLongitude())/2;
			double deltaLat=gpsPos.getLatitude()-aLatMax;
			double deltaLon=gpsPos.getLongitude()-aLonMax;
			double searchVal=Math.abs(deltaLat)+Math.abs(deltaLon);
			
			if( searchVal < value ){
				value = searchVal;
				index=i;
			}
		}
		if( index>=0){
			return mRefsections[index].toXyPoint( gpsPos, buffer );
		}
		return null;
	}

	protected double[] ll2xy(double latitude, double longitude){
		return null;
	}

	protected double[] xy2ll(double pixelX, double pixelY){
		return null;
	}
}
