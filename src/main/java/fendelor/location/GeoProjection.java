package fendelor.location;

public class GeoProjection extends MapProjectionBase {

	public double mCelSize;//cellsize
	
	/**
	 * Creates a projection
	 * @param projParams the projecton parameters
	 * @param refsections the reference sections
	 */
	public GeoProjection(String[] projParams, ReferenceSection[] refsections) throws Exception{
		super(refsections);
		// Exactly three parameters are required, but only the third, the cell size in degrees, is
		// used.
		if( projParams == null || projParams.length != 3) throw new Exception("GeoProjection requires 3 parameters!");
		mCelSize = Double.parseDouble(projParams[2]);
	}

	public int[] toXyPoint(Coordinate gpsPos) {
		return toXyPoint( gpsPos,null,1 );
	}

	public int[] toXyPoint(Coordinate gpsPos, int[] buffer) {
		return toXyPoint( gpsPos, buffer,1);
	}
	
	public int[] toXyPoint(Coordinate gpsPos, int[] buffer, int imgscalefactor) {
		ReferencePoint rp=mRefsection.mRefPoints[0];
		// Offsets are in cells from the first reference point, signed with X eastward and Y southward. With a
		// cell size of 0.001, an offset of 0.01 degrees and imgscalefactor 2, the result is 20.
		double horCel=(gpsPos.getLongitude() - rp.mWorldCoordinate.getLongitude()) / (mCelSize / imgscalefactor);
		double verCel=(rp.mWorldCoordinate.getLatitude() - gpsPos.getLatitude()) / (mCelSize / imgscalefactor);
		if ( buffer == null ){
			return new int[]{round(horCel), round(verCel)};
		}
		else {
			buffer[0] = round(horCel);
			buffer[1] = round(verCel);
			return buffer;
		}
	}

	public Coordinate toCoordinate(int pixelX, int pixelY) {
		ReferencePoint ref=mRefsection.mRefPoints[0];
		// X grows eastward and Y southward from the reference point. Unlike toXyPoint, no scale
		// factor applies here.
		return new Coordinate(ref.mWorldCoordinate.getLatitude() - pixelY * mCelSize, ref.mWorldCoordinate.getLongitude()+pixelX*mCelSize,0);
	}

	protected double[] ll2xy(double latitude, double longitude){
		return null;
	}

	protected double[] xy2ll(double pixelX, double pixelY){
		return null;
	}
}
