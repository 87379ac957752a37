/*
 * A plain mutable vertex record: x and y place the outline point in map units, and node refers to
 * a region.
 */
package yl.demo.rock.lbs.datatype;

/**
 * One outline point of a region, and the region that lies beside it.
 */
public final class NeighborLink {
	public FingerprintNode node;
	public float x;
	public float y;

	public NeighborLink(FingerprintNode node, float x, float y) {
		this.node = node;
		this.x = x;
		this.y = y;
	}
}
