/*
 * Maps between pixel positions in a rectangular region of a map image and geographic coordinates,
 * using three reference points at its top-left, top-right and bottom-right corners. Each
 * constructor fills the points, then normalization derives scale factors from the triangle they
 * form, then calcAlpha uses those factors to find the rotation between image and UTM axes, so this
 * order is required. toCoordinate works through UTM arithmetic in the first point's zone, while
 * toXyPoint goes the other way with world distances and the law of cosines.
 */
package fendelor.location;

import fendelor.util.MathUtil;
import fendelor.util.StringHelper;

public class ReferenceSection{
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_RIGHT = 2;
	
	public int mUtmZone = 0;
	/**
	 * The math treats points 0 to 1 as the image's top edge and 1 to 2 as its right edge.
	 */
	public ReferencePoint[] mRefPoints = new ReferencePoint[3];
	
	private double mPFactor;
	private double mCFactorX;
	private double mCFactorY;
	private double mEdge;
	private double mSinAlpha;
	private double mCosAlpha;
	
	public ReferenceSection(int[] x, int[] y, Coordinate[] wc) throws Exception{
		for(int i=0;i<3;i++){
			mRefPoints[i] = new ReferencePoint(x[i], y[i], wc[i]);
		}
		normalization();
		calcAlpha();
	}
	
	/**
	 * Expects twelve comma-separated fields, x, y, latitude and longitude for each point in index
	 * order; only this constructor sets mUtmZone, from the first point.
	 */
	public ReferenceSection(String line) throws Exception{
		String[] coords = StringHelper.split(line, ',', 'c');
		if(coords.length!=12){
			throw new Exception(new StringBuffer().append("Invalid ReferenceSection \"").append(line).append("\"").toString());
		}
		for(int i=0;i<3;i++){
			int x = Integer.parseInt(coords[i*4+0].trim());
			int y = Integer.parseInt(coords[i*4+1].trim());
			double lat = Double.valueOf(coords[i*4+2].trim());
			double lon = Double.valueOf(coords[i*4+3].trim());
			mRefPoints[i] = new ReferencePoint(x, y, new Coordinate(lat,lon,0.0F));
		}
		this.mUtmZone = mRefPoints[0].mWorldCoordinateUtm.zone_number;
		normalization();
		calcAlpha();
	}

	/** Berechnet alpha und seinen Sinus und Kosinus!
	 * alpha is the angle from the West-East-line;
	 * (Winkel ungleich der Normalen)
	**/
	private void calcAlpha(){
		// The pixel vector from top-right to bottom-right, scaled to world units, is compared with
		// the UTM vector between the same points; their cross product over the squared length
		// gives the rotation's sine, and the cosine is the non-negative root, so the rotation is
		// assumed within plus or minus 90 degrees.
		int imageX = mRefPoints[2].mImageX - mRefPoints[1].mImageX;
		int imageY = mRefPoints[2].mImageY - mRefPoints[1].mImageY;
		double imageXr = (imageX / (mPFactor * mCFactorX));
		double imageYr = (imageY / (mPFactor * mCFactorY));
		
		double xUTM = mRefPoints[2].mWorldCoordinateUtm.easting - mRefPoints[1].mWorldCoordinateUtm.easting;
		double yUTM = mRefPoints[2].mWorldCoordinateUtm.northing - mRefPoints[1].mWorldCoordinateUtm.northing;
		
		mSinAlpha = (imageXr*yUTM-xUTM*imageYr)/(imageXr*imageXr+imageYr*imageYr);
		mCosAlpha = Math.sqrt(1.0-mSinAlpha*mSinAlpha);
	}
	
	/** Is the point inside this rectangle **/
	public boolean containsPoint(int x, int y) {
		// Inclusive bounds for an axis-aligned region: with top-left (10,20) and bottom-right
		// (110,220), (110,20) is inside but (111,20) is not.
		if(x >= mRefPoints[TOP_LEFT].mImageX
		&& x <= mRefPoints[BOTTOM_RIGHT].mImageX
		&& y >= mRefPoints[TOP_LEFT].mImageY
		&& y <= mRefPoints[BOTTOM_RIGHT].mImageY
		){
			return true;
		}else{
			return false;
		}
	}
	
	public Coordinate toCoordinate(int x, int y){
		if(!containsPoint(x,y)){
			return null;
		}else{
			int imageX = x-mRefPoints[0].mImageX;
			int imageY = y-mRefPoints[0].mImageY;
			double imageXr = (imageX / (mPFactor * mCFactorX));
			double imageYr = (imageY / (mPFactor * mCFactorY));
			// The scaled pixel offset is rotated into UTM axes; the northing is then subtracted
			// because image y grows downward.
			double xUTM = mCosAlpha*imageXr - mSinAlpha*imageYr;
			double yUTM = mSinAlpha*imageXr + mCosAlpha*imageYr;
			
			UTMPoint u = new UTMPoint(
					(float)(mRefPoints[0].mWorldCoordinateUtm.northing-yUTM),
					(float)(mRefPoints[0].mWorldCoordinateUtm.easting+xUTM),
					mRefPoints[0].mWorldCoordinateUtm.zone_number,
					mRefPoints[0].mWorldCoordinateUtm.zone_letter);
			return UTMUtils.UTMtoLL(0,u);
		}
	}
	
	public int[] toXyPoint(Coordinate p){
		return toXyPoint(p, null);
	}
	
	/**
	 * Reuses ret if given, which must hold at least two ints. b and c are world distances from p
	 * to the first two points and a the stored top edge, giving the angle at the first point; the
	 * absolute values keep the result from lying left of or above that point.
	 */
	public int[] toXyPoint(Coordinate p, int[] ret){
		if(ret==null){ ret = new int[2]; }
		double a = mEdge;
		double b = mRefPoints[0].mWorldCoordinate.distance(p);
		double c = mRefPoints[1].mWorldCoordinate.distance(p);
		
		// law of cosines: angle at the first reference point
		double cosAlpha = (b*b+a*a-c*c)/(2*b*a);
		ret[0] = (int)(Math.abs(cosAlpha*b)*mPFactor*mCFactorX) + mRefPoints[0].mImageX;
		ret[1] = (int)(Math.abs(Math.sin(MathUtil.acos(cosAlpha))*b)*mPFactor*mCFactorY) + mRefPoints[0].mImageY;
		return ret;
	}
	
	private void normalization(){
		// Sides: b is the diagonal 0 to 2, c the top edge, a the right edge, and cosBetta the
		// angle at point 0. mPFactor is pixels per world unit along the diagonal; the correction
		// factors make the diagonal's parts along and across the top edge match the pixel lengths
		// of the top and right edges.
		double planeDistance = mRefPoints[0].mWorldCoordinate.distance(mRefPoints[2].mWorldCoordinate);
		double referenceDistance = mRefPoints[0].distanceImage(mRefPoints[2]);
		double referenceDistanceX = mRefPoints[0].distanceImage(mRefPoints[1]);
		double referenceDistanceY = mRefPoints[1].distanceImage(mRefPoints[2]);
		
		double c = mRefPoints[0].mWorldCoordinate.distance(mRefPoints[1].mWorldCoordinate);
		double a = mRefPoints[1].mWorldCoordinate.distance(mRefPoints[2].mWorldCoordinate);
		double b = planeDistance;
		double cosBetta = (b*b+c*c-a*a)/(2*b*c);
		mEdge = c;
	
		double factor1 = referenceDistance/b;
		double factor2y = referenceDistanceY/(Math.abs(Math.sin(MathUtil.acos(cosBetta))*b)*factor1);
		double factor2x = referenceDistanceX/(Math.abs(cosBetta*b)*factor1);
		
		mPFactor = factor1;
		mCFactorY = factor2y;
		mCFactorX = factor2x;
	}
	
	public String toString(){
		StringBuffer b = new StringBuffer();
		b.append(mRefPoints[0].toString());
		b.append(", ");
		b.append(mRefPoints[1].toString());
		b.append(", ");
		b.append(mRefPoints[2].toString());
		return b.toString();
	}
	
}
