/*
 * A mutable record that pairs a group name with its signal series and a score, which starts at
 * zero.
 */
package yl.demo.rock.lbs.datatype.radiomap;

/**
 * One fingerprint group (area folder) and its score against the latest scan.
 */
public final class FingerprintGroup {
	public String name;
	public SignalSeriesList signalSeriesList;
	public double score = 0;
}
