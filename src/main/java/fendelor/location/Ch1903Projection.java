/*
 * Converts between latitude/longitude in degrees and Swiss CH1903 east/north grid values using
 * fixed polynomial series in both directions. The static helpers lazily create one shared instance
 * through the private constructor, which skips init(), and pass through its ll2xy or xy2ll. The
 * public constructor instead hands the datum sections to the base class and then calls init().
 * ll2ch1903String formats the forward result as text.
 */
package fendelor.location;

public class Ch1903Projection extends MapProjectionBase
{
	private static Ch1903Projection mTmProjection;

	public Ch1903Projection(String[] args, ReferenceSection[] datumSections)
		throws Exception
	{
		super(datumSections);
		init();
	}
	
	private Ch1903Projection()
	{
		
	}
	
	/**
	 * Produces "E <east> N <north>", with each value cut toward zero by the int cast, so 600072.9
	 * prints as 600072.
	 */
	public static String ll2ch1903String(double L, double l)
		throws Exception
	{
		double[] ch1903 = ll2ch1903(L, l);
		StringBuffer buf = new StringBuffer();
		buf.append("E ");
		buf.append(String.valueOf((int)ch1903[0]));
		buf.append(' ');
		buf.append("N ");
		buf.append(String.valueOf((int)ch1903[1]));
		return buf.toString();
	}
	
	public static double[] ll2ch1903(double L, double l)
		throws Exception
	{
		// The first call creates the shared instance and later calls reuse it.
		if (mTmProjection == null) 
		{
			mTmProjection = new Ch1903Projection();
		}
		return mTmProjection.ll2xy(L, l);
	}
	
	public static double[] ch19032ll(double East, double North)
		throws Exception
	{
		if (mTmProjection == null) 
		{
			mTmProjection = new Ch1903Projection();
		}
		return mTmProjection.xy2ll(East, North);
	}

	/**
	 * Shifts each degree value to arc seconds relative to fixed origin offsets and scales by
	 * 10000. Input L=46.952405, l=7.439583 gives both auxiliary values near 0, so the result is
	 * about [600072.37, 200147.07]. Index 0 is east and index 1 is north.
	 */
	protected double[] ll2xy(double L, double l)
	{
		// degrees to auxiliary values (10000 arc seconds relative to the projection origin)
		L = (L * 3600. - 169028.66)/10000.;
		l = (l * 3600. - 26782.5)/10000.;
		
		double[] ch1903 = new double[2];
		ch1903[0] = 600072.37 + 211455.93 * l - 10938.51 * l * L
				- 0.36 * l * L * L  - 44.54 * l * l * l;
		ch1903[1] = 200147.07 + 308807.95 * L + 3745.25 * l * l
				+ 76.63 * L * L + 119.79 * L * L * L
				- 194.56 * l * l * L;
		return ch1903;
	}

	/**
	 * Moves E and N to the grid origin in units of 1000 km. Factor 100/36 turns units of 10000 arc
	 * seconds into degrees. E=600000, N=200000 gives about [46.951081, 7.438637].
	 */
	protected double[] xy2ll(double E, double N)
	{
		double[] ll = new double[2];
		
		N = (N - 200000.)/1000000.;
		E = (E - 600000.)/1000000.;
		
		// result in 10000 arc seconds, converted to degrees
		ll[0] = (16.9023892 + 3.238272 * N - 0.270978 *
			E * E - 0.002528 * N * N - 0.0447 * 
			E * E * N  -  0.0140 * N * N * N) * 100.0 / 36.0;
		ll[1] = (2.6779094 + 4.728982 * E + 0.791484 *
			E * N + 0.1306 * E * N * N - 0.0436 * 
			E * E * E) * 100.0 / 36.0;
		return ll;
	}
}
