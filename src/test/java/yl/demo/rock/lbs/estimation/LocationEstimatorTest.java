/*
 * Checks LocationEstimator. The plain estimate is a similarity-weighted mean of fingerprint
 * points. The constrained estimate moves from a previous point toward the new one but stops at the
 * first region edge and after 50 map units. Helpers build fingerprints, sorted scans and square
 * region maps from flat argument lists.
 */
package yl.demo.rock.lbs.estimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yl.demo.rock.lbs.datatype.FingerprintIndex;
import yl.demo.rock.lbs.datatype.FingerprintNode;
import yl.demo.rock.lbs.datatype.NeighborLink;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.fingerprint.EntryMap;
import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;
import yl.demo.rock.lbs.datatype.fingerprint.FingerprintEntry;
import yl.demo.rock.lbs.datatype.scan.ScanFingerprint;

@RunWith(RobolectricTestRunner.class)
public class LocationEstimatorTest {

	/** levels: mac, level, mac, level... */
	static Fingerprint fingerprint(float x, float y, Object... levels) {
		Fingerprint f = new Fingerprint();
		f.point = new PointF(x, y);
		f.entries = new EntryMap();
		for (int i = 0; i < levels.length; i += 2) {
			FingerprintEntry e = new FingerprintEntry((String) levels[i]);
			e.level = (Integer) levels[i + 1];
			f.entries.put(e.address, e);
		}
		return f;
	}

	static ScanFingerprint scan(Object... levels) {
		ScanFingerprint s = new ScanFingerprint();
		for (int i = 0; i < levels.length; i += 2)
			s.insert((String) levels[i]).level = (Integer) levels[i + 1];
		return s;
	}

	static ArrayList<Fingerprint> database(Fingerprint... prints) {
		ArrayList<Fingerprint> list = new ArrayList<>();
		for (Fingerprint f : prints)
			list.add(f);
		return list;
	}

	/** Squares given by their lower-left corner and side, region ids from 1. */
	static FingerprintIndex squares(float side, float... corners) {
		FingerprintIndex index = new FingerprintIndex();
		for (int i = 0; i < corners.length; i += 2) {
			FingerprintNode node = new FingerprintNode(i / 2 + 1);
			float x = corners[i], y = corners[i + 1];
			node.neighbors.add(new NeighborLink(node, x, y));
			node.neighbors.add(new NeighborLink(node, x + side, y));
			node.neighbors.add(new NeighborLink(node, x + side, y + side));
			node.neighbors.add(new NeighborLink(node, x, y + side));
			index.append(node.id, node);
		}
		return index;
	}

	@Test
	public void estimateIsTheWeightedMeanOfSimilarFingerprints() {
		// similarity 3/√10 and 0.8, weighted 1/(1 - similarity)², and one with no shared mac
		ArrayList<Fingerprint> db = database(fingerprint(0, 0, "aa", -50, "bb", -50),
				fingerprint(10, 0, "aa", -60, "bb", -50), fingerprint(100, 100, "cc", -50));
		PointF p = LocationEstimator.estimate(scan("aa", -50, "bb", -60), db);
		// The expected similarities equal the cosine between the 2^(level/10) vectors: scan (2^-5,
		// 2^-6) against (2^-5, 2^-5) gives 3/√10 ≈ 0.949, and against (2^-6, 2^-5) gives 0.8. With
		// w1 ≈ 380 and w2 = 25, x comes out near 0.62.
		double w1 = 1 / Math.pow(1 - 3 / Math.sqrt(10), 2), w2 = 1 / 0.04;
		assertEquals(10 * w2 / (w1 + w2), p.x, 1e-4);
		assertEquals(0, p.y, 0);

		// a similarity of about 0.25 is not above the threshold 0.7
		assertNull(LocationEstimator.estimate(scan("aa", -50, "bb", -80),
				database(fingerprint(10, 0, "aa", -80, "bb", -50))));
		// dd appears in no fingerprint, so nothing is similar and the result is null.
		assertNull(LocationEstimator.estimate(scan("dd", -50), db));
	}

	@Test
	public void constrainedMoveStopsAtTheFirstRegionEdge() {
		// Two 10-unit squares side by side, spanning 0 to 10 and 10 to 20 in x.
		FingerprintIndex index = squares(10, 0, 0, 10, 0);
		ArrayList<Fingerprint> db = database(fingerprint(15, 5, "aa", -50));
		PointF p = LocationEstimator.estimateConstrained(scan("aa", -50), db, new PointF(5, 5), index);
		// The move from (5,5) toward (15,5) stops at x = 10, the first region edge it crosses,
		// even though the second square continues beyond it.
		assertEquals(10, p.x, 1e-4);
		assertEquals(5, p.y, 1e-4);

		// an estimate outside the map is moved onto its outline first
		db = database(fingerprint(25, 5, "aa", -50));
		// The estimate (25,5) lies outside both squares, so it becomes (20,5) on the outline,
		// which the move from (15,5) then reaches.
		p = LocationEstimator.estimateConstrained(scan("aa", -50), db, new PointF(15, 5), index);
		assertEquals(20, p.x, 1e-4);
		assertEquals(5, p.y, 1e-4);

		// Without a previous point there is nothing to move from, so null comes back.
		assertNull(LocationEstimator.estimateConstrained(scan("aa", -50), db, null, index));
	}

	@Test
	public void constrainedMoveIsCappedAtFiftyWithOrWithoutAMap() {
		ArrayList<Fingerprint> db = database(fingerprint(70, 90, "aa", -50));
		for (FingerprintIndex index : new FingerprintIndex[] { squares(200, 0, 0), null }) {
			// (10,10) to (70,90) is 100 long (60 by 80), so the 50-unit cap stops halfway at
			// (40,50), the same inside a 200-unit square as with no map.
			PointF p = LocationEstimator.estimateConstrained(scan("aa", -50), db, new PointF(10, 10), index);
			assertEquals(40, p.x, 1e-4);
			assertEquals(50, p.y, 1e-4);
		}
	}
}
