/*
 * Checks FingerprintIndex on one L-shaped region whose notch, the square from 10 to 20 in both x
 * and y, lies outside it. This shape covers inside, outside, boundary and concave cases.
 */
package yl.demo.rock.lbs.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintIndexTest {

	/** An L-shaped region: (0,0) (20,0) (20,10) (10,10) (10,20) (0,20). */
	static FingerprintIndex lShape() {
		FingerprintIndex index = new FingerprintIndex();
		FingerprintNode node = new FingerprintNode(1);
		float[] xy = { 0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20 };
		for (int i = 0; i < xy.length; i += 2)
			node.neighbors.add(new NeighborLink(node, xy[i], xy[i + 1]));
		index.append(1, node);
		return index;
	}

	static void assertPoint(float x, float y, PointF p) {
		assertEquals(x, p.x, 1e-4);
		assertEquals(y, p.y, 1e-4);
	}

	@Test
	public void containsInsideAndOnTheOutlineOnly() {
		FingerprintIndex index = lShape();
		assertTrue(index.contains(new PointF(5, 15)));
		assertTrue(index.contains(new PointF(15, 5)));
		// (15,10) lies on the notch's lower edge, so the EPSILON test accepts it before ray
		// casting runs.
		assertTrue(index.contains(new PointF(15, 10)));
		assertTrue(index.contains(new PointF(0, 0)));
		// (15,15) is inside the notch, which is outside the polygon.
		assertFalse(index.contains(new PointF(15, 15)));
		assertFalse(index.contains(new PointF(-1, 5)));
		// An index with no regions contains nothing.
		assertFalse(new FingerprintIndex().contains(new PointF(0, 0)));
	}

	@Test
	public void nearestPointKeepsContainedPointsAndElseFindsTheOutline() {
		FingerprintIndex index = lShape();
		PointF inside = new PointF(5, 5);
		assertSame(inside, index.nearestPoint(inside));
		// (13,16) is in the notch; the nearest outline point is on the edge x = 10, at (10,16).
		assertPoint(10, 16, index.nearestPoint(new PointF(13, 16)));
		// (25,-3) lies beyond the corner (20,0), so both edges that meet there clamp to that
		// vertex.
		assertPoint(20, 0, index.closestInside(new PointF(25, -3)));
	}

	@Test
	public void intersectionsAreOrderedFromTheStart() {
		FingerprintIndex index = lShape();
		// from (5,15) across the notch to (25,5): leaves at (10,12.5), enters at (15,10)
		ArrayList<PointF> points = index.intersections(new PointF(5, 15), new PointF(25, 5));
		assertEquals(5, points.size());
		assertPoint(5, 15, points.get(0));
		assertPoint(10, 12.5f, points.get(1));
		assertPoint(15, 10, points.get(2));
		// (20,7.5) is where the path leaves through the right edge x = 20.
		assertPoint(20, 7.5f, points.get(3));
		assertPoint(25, 5, points.get(4));
		// a start on the outline is not a crossing
		points = index.intersections(new PointF(10, 15), new PointF(5, 15));
		assertEquals(2, points.size());
		assertPoint(5, 15, points.get(1));
	}
}
