/*
 * A mutable rssi value with an occurrence count that starts at zero.
 */
package yl.demo.rock.lbs.datatype.radiomap;

/**
 * One rssi value of a series and how often it was seen.
 */
public final class SignalSample {
	public int rssi;
	public int count = 0;

	public SignalSample(int rssi) {
		this.rssi = rssi;
	}
}
