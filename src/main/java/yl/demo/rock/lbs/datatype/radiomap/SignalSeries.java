/*
 * A list of samples for one MAC. It relies on callers keeping the samples sorted by descending
 * rssi, because findIndex searches that order and gives wrong answers for an unsorted list.
 */
package yl.demo.rock.lbs.datatype.radiomap;

import java.util.ArrayList;

/**
 * The rssi samples recorded for one MAC, strongest first.
 */
public final class SignalSeries extends ArrayList<SignalSample> {
	public String mac;

	public SignalSeries(String mac) {
		this.mac = mac;
	}

	/**
	 * Binary search over the samples, which are ordered strongest first. Returns the index of the
	 * rssi, else -(insertion point) - 1.
	 */
	public int findIndex(int rssi) {
		int low = 0, high = size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int value = get(mid).rssi;
			// The order is descending, so the usual test is flipped: a larger value at mid means
			// the target lies further right.
			if (value > rssi)
				low = mid + 1;
			else if (value < rssi)
				high = mid - 1;
			else
				return mid;
		}
		// low is where the rssi would be inserted. Example: -55 in -40, -50, -60 moves low to 2
		// and returns -3.
		return -low - 1;
	}
}
