package yl.demo.rock.lbs.datatype.fingerprint;

import android.util.SparseArray;

import yl.demo.pathHelper.utils.LogUtil;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.WeightedPoint;

public final class Fingerprint extends WeightedPoint {

	/**
	 * Fingerprint entries for this location definition.
	 */
	public EntryMap entries = null;

	/**
	 * Construct emppty location definition.
	 */
	public Fingerprint() {
	}

	/**
	 * Construct location definition according to data string.
	 * 
	 * @param str
	 *            The data string.
	 * @param addressMap
	 *            The map that maps address ID into address.
	 */
	public Fingerprint(String str, SparseArray<String> addressMap) {
		// Colons are treated like commas, so "x:y id:level:deviation" and "x,y id,level,deviation"
		// parse alike. For example, "1.5,2 3,-60,2.1" gives point (1.5, 2) and one entry for
		// address ID 3.
		str = str.replaceAll(":", ",");
		String[] tokens = str.split(" ");

		String[] tmp;
		tmp = tokens[0].split(",");
		this.point = new PointF(Float.parseFloat(tmp[0]),
				Float.parseFloat(tmp[1]));
		this.entries = new EntryMap();

		for (int i = 1; i < tokens.length; i++) {
			// Empty tokens from repeated spaces are skipped.
			if (tokens[i].length() <= 0)
				continue;

			tmp = tokens[i].split(",");

			FingerprintEntry entry = new FingerprintEntry(
					addressMap.get(Integer.parseInt(tmp[0])));

			if(tmp.length<3){
				LogUtil.verbose("encr", "error line: " + str);
				continue;
			}
			entry.level = Double.parseDouble(tmp[1]);
			entry.deviation = Double.parseDouble(tmp[2]);

			// A repeated address replaces the earlier entry.
			entries.put(entry.address, entry);
		}
	}
}
