package fendelor.util;

/**
 * A 2D affine transform (a 2x3 matrix) with the meaning of the java.awt.geom methods of the same
 * names, which CLDC lacks.
 */
public class AffineTransform
{
	private double m00 = 1, m01, m02, m10, m11 = 1, m12;

	public void setToRotation(double theta, double anchorX, double anchorY)
	{
		double sin = Math.sin(theta);
		double cos = Math.cos(theta);
		m00 = cos;
		m01 = -sin;
		m10 = sin;
		m11 = cos;
		m02 = anchorX - anchorX * cos + anchorY * sin;
		m12 = anchorY - anchorX * sin - anchorY * cos;
	}

	public void setToScale(double sx, double sy)
	{
		m00 = sx;
		m01 = 0;
		m02 = 0;
		m10 = 0;
		m11 = sy;
		m12 = 0;
	}

	public void setToTranslation(double tx, double ty)
	{
		m00 = 1;
		m01 = 0;
		m02 = tx;
		m10 = 0;
		m11 = 1;
		m12 = ty;
	}

	public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts)
	{
		for (int i = 0; i < numPts; i++)
		{
			double x = src[srcOff + 2 * i];
			double y = src[srcOff + 2 * i + 1];
			dst[dstOff + 2 * i] = m00 * x + m01 * y + m02;
			dst[dstOff + 2 * i + 1] = m10 * x + m11 * y + m12;
		}
	}
}
