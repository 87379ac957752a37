/*
 * Ranks a list by a value read through valueOf. Items whose value is strictly above the threshold
 * are copied, sorted descending and cut to count; items of any other type get NaN, fail the
 * threshold test and are never selected.
 */
package yl.demo.rock.lbs.estimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import yl.demo.rock.lbs.datatype.WeightedPoint;
import yl.demo.rock.lbs.datatype.radiomap.FingerprintGroup;

/**
 * Picks the items of highest value: the weight of a WeightedPoint, the score of a
 * FingerprintGroup.
 */
public final class NearestSelector<T> {

	/**
	 * Returns a new list of the items whose value is above the threshold, highest first, at most
	 * count of them. NaN is never above the threshold.
	 */
	public ArrayList<T> select(int count, double threshold, List<? extends T> items) {
		ArrayList<T> selected = new ArrayList<T>();
		for (T item : items)
			if (valueOf(item) > threshold)
				selected.add(item);
		Collections.sort(selected, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				// Comparing b with a gives highest first; NaN values were already filtered out, so
				// the ordering is consistent.
				return Double.compare(valueOf(b), valueOf(a));
			}
		});
		// Trimming from the end drops the lowest values; a count of zero or less leaves an empty
		// list.
		while (selected.size() > count)
			selected.remove(selected.size() - 1);
		return selected;
	}

	private static double valueOf(Object item) {
		if (item instanceof WeightedPoint)
			return ((WeightedPoint) item).weight;
		if (item instanceof FingerprintGroup)
			return ((FingerprintGroup) item).score;
		return Double.NaN;
	}
}
