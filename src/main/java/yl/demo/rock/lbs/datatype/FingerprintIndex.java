/*
 * Answers geometric questions over region polygons keyed by id: whether a point is inside any
 * region, the nearest outline point to a point outside, and where a straight move crosses region
 * edges. All three walk each outline as vertex pairs (j, i), with j starting at the last vertex so
 * that the closing edge is included. They share nearestOnSegment for projecting a point onto an
 * edge, and a point within EPSILON of an edge counts as on it.
 */
package yl.demo.rock.lbs.datatype;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The regions of an area map by id. A region's outline is the closed polygon through its
 * neighbour link points, in the order given.
 */
public final class FingerprintIndex extends SparseArray<FingerprintNode> {
	/** How far from an outline a point still counts as on it, in map units. */
	private static final double EPSILON = 1e-3;

	/**
	 * Whether p lies inside or on the outline of some region.
	 */
	public boolean contains(PointF p) {
		for (int r = 0; r < size(); r++) {
			ArrayList<NeighborLink> outline = valueAt(r).neighbors;
			int n = outline.size();
			boolean inside = false;
			// j trails i by one, so the first pair is (last, first) and the polygon is closed; an
			// outline with no points has no edges and contains nothing.
			for (int i = 0, j = n - 1; i < n; j = i++) {
				NeighborLink a = outline.get(i), b = outline.get(j);
				// A point on an edge returns at once, because the ray-casting parity below can go
				// either way for boundary points.
				if (nearestOnSegment(p, a, b).distanceTo(p) <= EPSILON)
					return true;
				// ray casting along +x
				if ((a.y > p.y) != (b.y > p.y)
						&& p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
					inside = !inside;
			}
			// An odd number of edges crossed by the ray means inside; each region is tested on its
			// own, so overlapping regions do not cancel each other out.
			if (inside)
				return true;
		}
		return false;
	}

	/**
	 * p when it is contained, else the nearest point on any region's outline; null without
	 * regions.
	 */
	public PointF nearestPoint(PointF p) {
		if (contains(p))
			return p;
		PointF best = null;
		for (int r = 0; r < size(); r++) {
			ArrayList<NeighborLink> outline = valueAt(r).neighbors;
			int n = outline.size();
			for (int i = 0, j = n - 1; i < n; j = i++) {
				PointF q = nearestOnSegment(p, outline.get(j), outline.get(i));
				// Strict less-than keeps the first edge found when distances tie.
				if (best == null || q.distanceTo(p) < best.distanceTo(p))
					best = q;
			}
		}
		return best;
	}

	/**
	 * Gives the same result as nearestPoint.
	 */
	public PointF closestInside(PointF p) {
		return nearestPoint(p);
	}

	/**
	 * from, then every point where the segment from-to crosses a region's outline edge, nearest
	 * first (a crossing at from itself is left out), then to.
	 */
	public ArrayList<PointF> intersections(final PointF from, PointF to) {
		ArrayList<PointF> crossings = new ArrayList<PointF>();
		double dx = to.x - from.x, dy = to.y - from.y;
		for (int r = 0; r < size(); r++) {
			ArrayList<NeighborLink> outline = valueAt(r).neighbors;
			int n = outline.size();
			for (int i = 0, j = n - 1; i < n; j = i++) {
				NeighborLink a = outline.get(j), b = outline.get(i);
				double ex = b.x - a.x, ey = b.y - a.y;
				double denominator = dx * ey - dy * ex;
				// A zero denominator means the move and the edge are parallel, or one of them has
				// zero length, so no single crossing point exists and collinear overlaps add
				// nothing.
				if (denominator == 0)
					continue; // parallel
				// t is the crossing's fraction along from-to and u its fraction along the edge;
				// both must lie in [0,1]. Example: from (5,15) to (25,5) against the edge
				// (10,10)-(10,20) gives denominator 200, t = 0.25 and u = 0.25, so the crossing is
				// (10,12.5).
				double t = ((a.x - from.x) * ey - (a.y - from.y) * ex) / denominator;
				double u = ((a.x - from.x) * dy - (a.y - from.y) * dx) / denominator;
				if (t < 0 || t > 1 || u < 0 || u > 1)
					continue;
				PointF q = new PointF((float) (from.x + t * dx), (float) (from.y + t * dy));
				if (q.distanceTo(from) > EPSILON)
					crossings.add(q);
			}
		}
		Collections.sort(crossings, new Comparator<PointF>() {
			@Override
			public int compare(PointF p, PointF q) {
				return Double.compare(p.distanceTo(from), q.distanceTo(from));
			}
		});
		// from and to are added after sorting, so they stay first and last whatever their
		// distances.
		crossings.add(0, from);
		crossings.add(to);
		return crossings;
	}

	private static PointF nearestOnSegment(PointF p, NeighborLink a, NeighborLink b) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double lengthSquared = ex * ex + ey * ey;
		// A zero-length edge projects to its single point; otherwise t is the projection's
		// fraction along a-b, clamped to [0,1] so the result stays on the segment. Example: p
		// (13,16) on the edge (10,10)-(10,20) gives t = 0.6 and the point (10,16).
		double t = lengthSquared == 0 ? 0
				: ((p.x - a.x) * ex + (p.y - a.y) * ey) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return new PointF((float) (a.x + t * ex), (float) (a.y + t * ey));
	}
}
