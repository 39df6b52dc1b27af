/*
 * Pairs a pixel position in a map image with its geographic coordinate and, unless told otherwise,
 * that coordinate's UTM position, and measures pixel or UTM distances to another such pair.
 */
package fendelor.location;

public class ReferencePoint{
	public int mImageX, mImageY;
	public Coordinate mWorldCoordinate;
	public UTMPoint mWorldCoordinateUtm;

	public ReferencePoint(int imageX, int imageY, Coordinate worldCoordinate){
		this(imageX, imageY, worldCoordinate, true);
	}
	
	/**
	 * With toUtm false, mWorldCoordinateUtm stays null and distanceWorld cannot be used on this
	 * point.
	 */
	public ReferencePoint(int imageX, int imageY, Coordinate worldCoordinate, boolean toUtm){
		mImageX = imageX;
		mImageY = imageY;
		mWorldCoordinate = worldCoordinate;
		if(toUtm){
			mWorldCoordinateUtm = UTMUtils.LLtoUTM(0, (float)worldCoordinate.getLatitude(), (float)worldCoordinate.getLongitude());
		}
	}
	
	public double distanceWorld(ReferencePoint p){
		return this.mWorldCoordinateUtm.distance(p.mWorldCoordinateUtm);
	}
	
	public double distanceImage(ReferencePoint p){
		int dx = p.mImageX - this.mImageX;
		int dy = p.mImageY - this.mImageY;
		// Example: dx=3, dy=4 gives 5.0.
		return Math.sqrt(dx*dx+dy*dy);
	}
	
	public String toString(){
		if(mWorldCoordinate==null){
			return "mWorldCoordinate==null";
		}else{
			return new StringBuffer().append(mImageX).append(',').append(mImageY).append(',').append(mWorldCoordinate.toString(3)).toString();
		}
	}

}
