package yl.demo.rock.lbs.estimation;

/**
 * The device heading, shared between the sensor listeners and their readers.
 */
public final class HeadingState {
	/** Orientation azimuth plus the area's north orientation, in degrees. */
	public static float heading = 0;
	/** Heading turned by the gyroscope, 0-360 degrees; 361 means unset. */
	public static float smoothed = 361;
	/** Whether a first gyroscope event has set lastTime. */
	public static boolean gyroReady = false;
	/** Time of the last gyroscope event, in milliseconds. */
	public static long lastTime = 0;
}
