/*
 * A set of allowed addresses. apply filters each fingerprint in place, and removing keys through
 * the key-set view also drops their entries from the map.
 */
package yl.demo.rock.lbs.datatype;

import java.util.ArrayList;
import java.util.HashSet;

import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;

/**
 * The MACs that may be used in an area.
 */
public final class IdWhitelist extends HashSet<String> {

	public boolean containsKey(String mac) {
		return contains(mac);
	}

	/**
	 * Removes from each fingerprint every entry whose address is not in the list.
	 */
	public void apply(ArrayList<Fingerprint> fingerprints) {
		for (Fingerprint f : fingerprints)
			f.entries.keySet().retainAll(this);
	}
}
