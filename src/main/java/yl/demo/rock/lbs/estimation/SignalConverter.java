/*
 * Maps a level in dBm to 2^(level/10): -50 dBm gives 2^-5 = 0.03125, and every 10 dB more doubles
 * the result.
 */
package yl.demo.rock.lbs.estimation;

/**
 * Converts a level in dBm into a linear strength, 2^(level/10), the domain in which
 * LocationUtil averages scans.
 */
public final class SignalConverter {

	public static double convert(double level) {
		return Math.pow(2, level / 10);
	}
}
