/*
 * A mutable region record: id is fixed at construction, label starts null, and outline points are
 * appended to neighbors afterwards.
 */
package yl.demo.rock.lbs.datatype;

import java.util.ArrayList;

/**
 * One region of the area map. Its outline is the points of its neighbour links, in order.
 */
public final class FingerprintNode {
	public int id;
	public NodeLabel label = null;
	public ArrayList<NeighborLink> neighbors = new ArrayList<NeighborLink>();

	public FingerprintNode(int id) {
		this.id = id;
	}
}
