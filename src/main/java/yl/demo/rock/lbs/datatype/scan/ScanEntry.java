/*
 * A mutable record of one access point; level starts at zero until the caller sets it.
 */
package yl.demo.rock.lbs.datatype.scan;

/**
 * One access point of a scan: BSSID without colons and its level in dBm.
 */
public final class ScanEntry {
	public String bssid;
	public int level = 0;

	public ScanEntry(String bssid) {
		this.bssid = bssid;
	}
}
