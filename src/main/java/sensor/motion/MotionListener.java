/*
 * Detects device motion from accelerometer events. Each event's vector length is compared with
 * standard gravity, and the subclass's onMoved runs whenever the two differ by more than
 * THRESHOLD.
 */
package sensor.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that calls onMoved when the acceleration's magnitude departs from
 * gravity by more than THRESHOLD.
 */
public abstract class MotionListener implements SensorEventListener {
	/** In m/s². */
	public static final float THRESHOLD = 1.5f;

	public abstract void onMoved();

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		// Example: values (0, 0, 12) give a magnitude of 12, about 2.19 above 9.80665, so onMoved
		// runs; a device at rest reads near 9.81 and does not.
		if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > THRESHOLD)
			onMoved();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
