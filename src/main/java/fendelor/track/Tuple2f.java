package fendelor.track;

/**
 * A 2D point (x = track length in m, y = altitude in m) for the altitude profile and the
 * track simplification. The operations return new points and leave this one unchanged.
 */
public class Tuple2f
{
	public float x;
	public float y;

	public Tuple2f(float _x, float _y) {
		x = _x;
		y = _y;
	}

	/** @return this - _o as a new point */
	public Tuple2f minus(Tuple2f _o) {
		return new Tuple2f(x - _o.x, y - _o.y);
	}

	/** @return this * _f as a new point */
	public Tuple2f times(float _f) {
		return new Tuple2f(x * _f, y * _f);
	}

	public float dot(Tuple2f _o) {
		return x * _o.x + y * _o.y;
	}

	public float distanceSquared(Tuple2f _o) {
		float dx = x - _o.x;
		float dy = y - _o.y;
		return dx * dx + dy * dy;
	}
}
