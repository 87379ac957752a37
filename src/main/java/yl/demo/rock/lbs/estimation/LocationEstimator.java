package yl.demo.rock.lbs.estimation;

import java.util.ArrayList;

import yl.demo.rock.lbs.datatype.FingerprintIndex;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.WeightedPoint;
import yl.demo.rock.lbs.datatype.fingerprint.EntryMap;
import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;
import yl.demo.rock.lbs.datatype.fingerprint.FingerprintEntry;
import yl.demo.rock.lbs.datatype.scan.ScanEntry;
import yl.demo.rock.lbs.datatype.scan.ScanFingerprint;

/**
 * This class estimates the location using a fingerprint.
 */
public final class LocationEstimator {
	private static int neighborCount = 20;
	private static double priorWeight = 0.0;
	private static double threshold = 0.7;
	private static int step = 1;
	private static PointF lastLocation = null;

	/**
	 * Params: 1 The fingerprint to be estimated 2 The database. Returns: The
	 * estimation result, or null if no weight was found.
	 */
	public static PointF estimate(ScanFingerprint fingerprint,
			ArrayList<Fingerprint> database) {
		NearestSelector selector = new NearestSelector();

		// cosine similarity between the scan and each stored fingerprint.
		for (Fingerprint f : database) {
			EntryMap sampleData = f.entries;
			double dot = 0;
			double sampleNorm = 0;
			double scanNorm = 0;
			for (ScanEntry e : fingerprint) {
				FingerprintEntry e2 = sampleData.get(e.bssid);
				// A BSSID missing from the stored fingerprint still adds to the scan norm, so
				// unmatched access points lower the similarity. Stored-only ones are ignored.
				if (e2 == null) {
					double p = SignalConverter.convert(e.level);
					scanNorm += p * p;
					continue;
				}
				double s = SignalConverter.convert(e2.level);
				double p = SignalConverter.convert(e.level);
				dot += s * p;
				sampleNorm += s * s;
				scanNorm += p * p;
			}
			// With no shared BSSID the weight is 0, avoiding a division by zero.
			f.weight = sampleNorm > 0 ? dot / Math.sqrt(sampleNorm * scanNorm) : 0;
		}

		ArrayList<WeightedPoint> nearest = selector.select(neighborCount, threshold,
				database);

		// calculate the weight
		for (WeightedPoint r : nearest) {
			// The net effect is 1 / (1 - w)², with w capped at 0.9999 so an exact match does not
			// divide by zero. For example, w = 0.8 gives 25.
			double sim = 1.0 - Math.min(r.weight, 0.9999);
			r.weight = 1 / sim / sim;
		}

		// weighted average.
		double weight = 0;
		PointF fp = new PointF(0, 0);
		for (WeightedPoint r : nearest) {
			fp.x += r.point.x * r.weight;
			fp.y += r.point.y * r.weight;
			weight += r.weight;
		}

		// An empty selection leaves weight at 0 and yields null.
		if (weight > 0) {
			fp.x /= weight;
			fp.y /= weight;
		} else
			fp = null;

		return fp;
	}

	private static int[][] offsets = { { 0, 0 }, { step, 0 }, { 0, step },
			{ -step, 0 }, { -step, 0 }, { 0, -step }, { 0, -step },
			{ step, 0 }, { step, 0 } };

	/**
	 * Params: 1 The fingerprint to be estimated 2 The database. 3 The last
	 * estimated location. 4 The index of the valid area, may be null.
	 * Returns: The estimation result, or null if there is no estimation or no
	 * last location.
	 */
	public static PointF estimateConstrained(ScanFingerprint newFingerprint,
			ArrayList<Fingerprint> database, PointF lastLocation,
			FingerprintIndex index) {
		PointF estimatedLocation = estimate(newFingerprint, database);
		if (estimatedLocation == null)
			return null;
		if (lastLocation == null)
			return null;
		// last location is found.
		estimatedLocation.x = (float) (priorWeight * lastLocation.x + (1.0 - priorWeight) * estimatedLocation.x);
		estimatedLocation.y = (float) (priorWeight * lastLocation.y + (1.0 - priorWeight) * estimatedLocation.y);

		// adjust estimated location to make it in the valid area.
		if (index != null) {
			if (!index.contains(estimatedLocation))
				estimatedLocation.set(index.closestInside(estimatedLocation));
			// re-search a free space.
			int ofs = 0;
			step = 1;
			do {
				// The first offset is {0, 0}, so a point already inside the index stays where it
				// is.
				estimatedLocation.x += offsets[ofs][0];
				estimatedLocation.y += offsets[ofs][1];
				ofs++;
				if (ofs >= offsets.length) {
					ofs = 0;
					estimatedLocation.x -= step;
					estimatedLocation.y += step;
					step++;
				}
			} while (!index.contains(estimatedLocation));

			// If lastLocation is outside the valid area, the distance limit is skipped.
			if (!index.contains(lastLocation))
				return estimatedLocation;

			// limit the distance from the last location.
			ArrayList<PointF> points = index.intersections(lastLocation, estimatedLocation);
			PointF intersection = points.get(1);
			float dis = (float) intersection.distanceTo(lastLocation);
			// Moves are capped at 50 units along the line from lastLocation. For example, from
			// (0,0) toward (60,80), at distance 100, the result is (30,40).
			if (dis > 50) {
				estimatedLocation.x = lastLocation.x + (intersection.x - lastLocation.x)
						* 50.0F / dis;
				estimatedLocation.y = lastLocation.y + (intersection.y - lastLocation.y)
						* 50.0F / dis;
			} else
				estimatedLocation.set(intersection);
		} else {
			float dis = (float) estimatedLocation.distanceTo(lastLocation);
			// Same 50-unit cap as above, measured straight to the estimate.
			if (dis > 50) {
				estimatedLocation.x = lastLocation.x + (estimatedLocation.x - lastLocation.x)
						* 50.0F / dis;
				estimatedLocation.y = lastLocation.y + (estimatedLocation.y - lastLocation.y)
						* 50.0F / dis;
			}
		}

		return estimatedLocation;
	}
}
