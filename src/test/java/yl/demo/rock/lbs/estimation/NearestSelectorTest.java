/*
 * Checks NearestSelector's filter, order and cut for both kinds of value, including a value equal
 * to the threshold and NaN.
 */
package yl.demo.rock.lbs.estimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import yl.demo.rock.lbs.datatype.WeightedPoint;
import yl.demo.rock.lbs.datatype.radiomap.FingerprintGroup;

public class NearestSelectorTest {

	static WeightedPoint point(double weight) {
		WeightedPoint p = new WeightedPoint();
		p.weight = weight;
		return p;
	}

	@Test
	public void keepsValuesAboveTheThresholdHighestFirstUpToCount() {
		WeightedPoint a = point(0.8), b = point(0.7), c = point(0.95), d = point(Double.NaN), e = point(0.9);
		ArrayList<WeightedPoint> chosen = new NearestSelector<WeightedPoint>().select(2, 0.7,
				Arrays.asList(a, b, c, d, e));
		// b equals 0.7, which is not strictly above the threshold, and d is NaN; of the rest, c at
		// 0.95 and e at 0.9 lead, and a at 0.8 is cut by the count of 2.
		assertEquals(Arrays.asList(c, e), chosen);
		// With room for five, all three values above 0.7 remain.
		assertEquals(3, new NearestSelector<WeightedPoint>().select(5, 0.7, Arrays.asList(a, b, c, d, e)).size());
	}

	@Test
	public void ranksGroupsByScoreAndDropsNaN() {
		FingerprintGroup low = new FingerprintGroup(), high = new FingerprintGroup(), empty = new FingerprintGroup();
		low.score = 0.2;
		high.score = 0.6;
		// 0.0 / 0 is NaN, so this group can never be chosen.
		empty.score = 0.0 / 0;
		ArrayList<FingerprintGroup> chosen = new NearestSelector<FingerprintGroup>().select(1, 0,
				Arrays.asList(empty, low, high));
		assertEquals(1, chosen.size());
		assertSame(high, chosen.get(0));
		// With only a NaN item the result is empty; it is not padded up to count.
		assertEquals(0, new NearestSelector<FingerprintGroup>().select(1, 0, Arrays.asList(empty)).size());
	}
}
