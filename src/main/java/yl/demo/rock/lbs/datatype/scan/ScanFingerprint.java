/*
 * Keeps a scan's entries sorted by descending BSSID: insert places each new entry where find says
 * it belongs, so find's binary search stays valid.
 */
package yl.demo.rock.lbs.datatype.scan;

import java.util.ArrayList;

/**
 * The entries of one scan, kept in descending BSSID order.
 */
public final class ScanFingerprint extends ArrayList<ScanEntry> {

	/**
	 * Binary search by BSSID. Returns the index, else -(insertion point) - 1.
	 */
	public int find(String bssid) {
		int low = 0, high = size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int result = get(mid).bssid.compareTo(bssid);
			// The order is descending, so a greater BSSID at mid means the target lies to the
			// right.
			if (result > 0)
				low = mid + 1;
			else if (result < 0)
				high = mid - 1;
			else
				return mid;
		}
		return -low - 1;
	}

	/**
	 * Adds a new entry for the BSSID at its place in the order.
	 */
	public ScanEntry insert(String bssid) {
		int index = find(bssid);
		// A found index is used as it is, so a repeated BSSID gains a second entry beside the
		// first.
		if (index < 0)
			index = -index - 1;
		ScanEntry entry = new ScanEntry(bssid);
		add(index, entry);
		return entry;
	}
}
