/*
 * A mutable two-float point. set copies another point's coordinates, and distanceTo widens the
 * floats and computes in double.
 */
package yl.demo.rock.lbs.datatype;

/**
 * A point on the area map, in map units.
 */
public final class PointF {
	public float x;
	public float y;

	public PointF() {
	}

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void set(PointF p) {
		this.x = p.x;
		this.y = p.y;
	}

	/**
	 * Euclidean distance to another point.
	 */
	public final double distanceTo(PointF p) {
		double dx = p.x - x;
		double dy = p.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
