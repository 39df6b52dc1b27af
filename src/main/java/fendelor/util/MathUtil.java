/*
 * Computes arctangent, atan2, asin and acos from a polynomial ratio (mxatan) with range reduction,
 * and adds rounding, squared distance, copying of VectorNS entries, hand-written decimal parsing
 * and a stable merge sort driven by an IComparator. asin and acos reduce to atan, and atan reduces
 * to msatan on non-negative input. The merge sort swaps the roles of its two arrays, source and
 * scratch, at each recursion level.
 */
package fendelor.util;

public class MathUtil
{
	static final double sq2p1 = 2.414213562373095;
	static final double sq2m1 = 0.41421356237309503;
	static final double p4 = 16.15364129822302;
	static final double p3 = 268.42548195503974;
	static final double p2 = 1153.029351540485;
	static final double p1 = 1780.406316433197;
	static final double p0 = 896.7859740366387;
	static final double q4 = 58.95697050844462;
	static final double q3 = 536.2653740312153;
	static final double q2 = 1666.7838148816338;
	static final double q1 = 2079.33497444541;
	static final double q0 = 896.7859740366387;
	
	static final double PIO2 = 1.5707963267948966;

	static final double nan = 0.0/0.0;


	/**
	 * Evaluates the fixed ratio of polynomials in arg squared in Horner form, then multiplies by
	 * arg. It only receives arguments that msatan has already brought into a small range.
	 */
	private static double mxatan(double arg)
	{
		double argsq, value;
		argsq = arg*arg;
		value = ((((p4*argsq + p3)*argsq + p2)*argsq + p1)*argsq + p0);
		value = value/(((((argsq + q4)*argsq + q3)*argsq + q2)*argsq + q1)*argsq + q0);
		return value*arg;
	}

	/**
	 * Expects arg >= 0. Small values go straight to mxatan and large ones use PIO2 - atan(1/arg).
	 * The middle band uses PIO2/2 + atan((arg-1)/(arg+1)), so arg = 1 gives PIO2/2 + mxatan(0).
	 */
	private static double msatan(double arg)
	{
		if (arg < sq2m1)
			return mxatan(arg);
		else if (arg > sq2p1)
			return PIO2 - mxatan(1/arg);
		else
			return PIO2/2 + mxatan((arg-1)/(arg+1));
	}

	/**
	 * Odd symmetry means msatan only sees non-negative input. 0 takes the negative branch and
	 * yields -mxatan(-0.0), still zero.
	 */
	public static double atan(double arg)
	{
		return arg > 0 ? msatan(arg) : -msatan(-arg);
	}

	public static double atan2(double arg1, double arg2)
	{
		// True when arg2 is zero or too small to change arg1, giving ±PIO2; (0, 0) gives PIO2.
		if (arg1 + arg2 == arg1)	
			return arg1 >= 0 ? PIO2 : -PIO2;
		arg1 = atan(arg1/arg2);
		// For arg2 < 0 the result is shifted by PI into the left half-plane: atan2(1, -1) takes
		// atan(-1) = -PIO2/2 and adds PI.
		if (arg2 < 0)
		{
			if (arg1 <= 0)
				return arg1 + Math.PI;
			else 
				return arg1 - Math.PI;
		}	
		return arg1;
	}

	/**
	 * Magnitudes above 1 give NaN. Near ±1, temp approaches 0, so the complementary form PIO2 -
	 * atan(temp/arg) avoids dividing by it; arg = 1 gives PIO2 - atan(0) = PIO2.
	 */
	public static double asin(double arg)
	{
		int sign = 0;
		if (arg < 0)
		{
			arg = -arg;
			sign++;
		}
		if (arg > 1) return Double.NaN;
		double temp = Math.sqrt(1 - arg*arg);
		if (arg > 0.7)
			temp = PIO2 - atan(temp/arg);
		else
			temp = atan(arg/temp);
		if (sign > 0)
			temp = -temp;
		return temp;
	}

	/**
	 * acos(1) gives PIO2 - asin(1) = 0.
	 */
	public static double acos(double arg)
	{
		if (arg > 1 || arg < -1)
			return Double.NaN;
		return PIO2 - asin(arg);
	}
	
	//
	// runden nicht gleich abschneiden
	//
	public static int toInt(final double val)
	{
		// Rounds halves upward: 2.5 gives 3, -2.5 gives -2 (floor -3, remainder 0.5), and -2.6
		// gives -3.
		final double floorVal = Math.floor(val);
		
		if (val - floorVal >= 0.5)
		{
			return (int) Math.ceil(val);
		}
		else
		{
			return (int) floorVal;
		}
	}	
	
	/**
	 * Returns the squared distance with no square root, capped at 2000000000 so the int cast fits;
	 * (0,0) to (3,4) gives 25.
	 */
	public static int calcDis(int x1, int y1, int x2, int y2)
	{
		long dx = x1 - x2;
		long dy = y1 - y2;
		long tmp = (dx*dx) + (dy*dy);
		
		if (tmp > 2000000000)
			return 2000000000;
		
		return (int) tmp;
	}
	
	/**
	 * Appends the first size() entries of src to the end of dest, in order.
	 */
	public static void transferEntries(VectorNS src, VectorNS dest)
	{
		int n = src.size();
		Object[] elems = src.getAllElements();
		
		for (int i = 0; i < n; i++)
		{
			dest.addElement(elems[i]);
		}		
	}
	
	/**
	 * Text without a dot must be a plain int. Otherwise the integer part and up to nine fraction
	 * digits are parsed as ints, and the fraction is divided by 10 to the number of digits taken,
	 * so leading zeros survive: "1.05" gives 1 + 5/100. Further digits are dropped, and a dot with
	 * no digits on one side throws NumberFormatException.
	 */
	public static double parseDouble(String s)
	{
		int ppos = s.indexOf('.');
		double f;

		if (ppos < 0)
		{
			return Integer.parseInt(s);
		}
		
		/* 
		 * 1.0
		 * 0123
		 */
		int l        = s.length() - ppos;
		
		double val = Integer.parseInt(s.substring(0, ppos));

		// l counts the dot too, so l > 9 means nine or more fraction digits.
		if (l > 9)
		{
			f = Integer.parseInt(s.substring(ppos + 1, ppos + 10));
			l = 9;
		}
		else
		{
			f = Integer.parseInt(s.substring(ppos + 1));
			l--;
		}
		
		int div = 1;
		
		while (l > 0)
		{
			div *= 10;
			l--;
		}
		
		// "-0.x" has an integer part of 0, so the sign comes from the text
		if (val < 0 || s.startsWith("-"))
			val -= f / div;
		else
			val += f / div;
			
		return val;
	}

	/**
	 * Same digit handling as parseDouble, with float arithmetic.
	 */
	public static float parseFloat(String s)
	{
		int ppos = s.indexOf('.');
		float f;

		if (ppos < 0)
		{
			return Integer.parseInt(s);
		}
		
        /* 
         * 1.0
         * 0123
         */
		int l        = s.length() - ppos;

		float val = Integer.parseInt(s.substring(0, ppos));

		if (l > 9)
		{
			f = Integer.parseInt(s.substring(ppos + 1, ppos + 10));
			l = 9;
		}
		else
		{
			f = Integer.parseInt(s.substring(ppos + 1));
			l--;
		}

		int div = 1;

		while (l > 0)
		{
			div *= 10;
			l--;
		}

		// "-0.x" has an integer part of 0, so the sign comes from the text
		if (val < 0 || s.startsWith("-"))
			val -= f / div;
		else
			val += f / div;
			
		return val;
	}	
	
	/**
	 * dest ends sorted. src is used as scratch and is reordered too, and dest must be at least as
	 * long as src.
	 */
	public static void mergeSort(Object[] src, Object[] dest, IComparator c) {
        System.arraycopy(src, 0, dest, 0, src.length);
        mergeSort(src, dest, 0, src.length, 0, c);
    }
    
	/**
	 * Sorts only the range from firstNElemntsAlreadySorted to the end; the leading elements keep
	 * their places and are not merged with the rest. A count at or beyond the length is cut to
	 * length - 1, leaving one element in the range, so nothing moves.
	 */
	public static void mergeSort(Object[] src, Object[] dest, int firstNElemntsAlreadySorted, IComparator c) 
	{
        System.arraycopy(src, 0, dest, 0, src.length);
        
        if (firstNElemntsAlreadySorted >= src.length)
        	firstNElemntsAlreadySorted = src.length - 1;
        
        for (int j = 0; j < firstNElemntsAlreadySorted; j++)
        {
         	dest[j] = src[j];
        }
        mergeSort(src, dest, firstNElemntsAlreadySorted, src.length, 0, c);
    }	
	
    private static final int INSERTIONSORT_THRESHOLD = 7;

    /**
     * Sorts dest[low, high), and src must hold the same elements on entry. Runs shorter than seven
     * are insertion-sorted by adjacent swaps; longer runs are split and merged.
     */
    private static void mergeSort(Object[] src, Object[] dest,
 	    int low, int high, int off, IComparator c) 
    {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < INSERTIONSORT_THRESHOLD) 
        {
        	for (int i=low; i<high; i++)
        	{
        		for (int j=i; j>low && c.compare(dest[j-1], dest[j]) > 0; j--)
        		{
                    /*
                     * Swap the two elements at index I and J(I - 1) only if we really
                     * have to.
                     */
                    swap(dest, j, j - 1);
                }
        	}
            return;
        }

        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        low  += off;
        high += off;
        int mid = (low + high) >>> 1;
        mergeSort(dest, src, low, mid, -off, c);
        mergeSort(dest, src, mid, high, -off, c);

        // Merge sorted halves (now in src) into dest
        int p = low;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) 
        {
            // Taking the left run on ties (<= 0) keeps equal elements in their input order.
            if (q >= high || p < mid && c.compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(Object[] x, int a, int b) 
    {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }    
}
