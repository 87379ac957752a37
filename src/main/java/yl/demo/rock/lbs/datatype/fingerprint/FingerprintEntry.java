/*
 * A mutable record for one address; level and deviation both start at zero until the caller sets
 * them.
 */
package yl.demo.rock.lbs.datatype.fingerprint;

/**
 * The recorded signal of one address in a fingerprint.
 */
public final class FingerprintEntry {
	public String address;
	public double level = 0;
	public double deviation = 0;

	public FingerprintEntry(String address) {
		this.address = address;
	}
}
