/*
 * A mutable point-weight pair; the point starts null and the weight starts at zero.
 */
package yl.demo.rock.lbs.datatype;

/**
 * A point with a weight, as ranked by NearestSelector.
 */
public class WeightedPoint {
	public PointF point = null;
	public double weight = 0;
}
