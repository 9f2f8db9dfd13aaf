package com.cyrotia;

/**
 * One-dimensional Kalman smoother of a position, applied to latitude and longitude alike. The
 * process noise grows with the time between fixes (qMetresPerSecond), the measurement noise is the
 * fix's accuracy in metres.
 */
public class KalmanLatLong {
	private static final float MIN_ACCURACY = 1;

	private final float qMetresPerSecond;
	private long timeStampMs;
	private double lat;
	private double lng;
	/** Variance of the estimate in square metres; negative until the first fix. */
	private float variance = -1;

	public KalmanLatLong(float qMetresPerSecond) {
		this.qMetresPerSecond = qMetresPerSecond;
	}

	public double get_lat() {
		return lat;
	}

	public double get_lng() {
		return lng;
	}

	/**
	 * Folds one fix into the estimate. timeStampMs must grow between calls; an older or equal time
	 * adds no process noise.
	 */
	public void Process(double latMeasurement, double lngMeasurement, float accuracy, long timeStampMs) {
		if (accuracy < MIN_ACCURACY || Float.isNaN(accuracy)) {
			accuracy = MIN_ACCURACY;
		}
		if (variance < 0) {
			lat = latMeasurement;
			lng = lngMeasurement;
			variance = accuracy * accuracy;
			this.timeStampMs = timeStampMs;
			return;
		}
		long dt = timeStampMs - this.timeStampMs;
		if (dt > 0) {
			// the position may have moved by q metres per second since the last fix
			variance += dt * qMetresPerSecond * qMetresPerSecond / 1000f;
			this.timeStampMs = timeStampMs;
		}
		float k = variance / (variance + accuracy * accuracy);
		lat += k * (latMeasurement - lat);
		lng += k * (lngMeasurement - lng);
		variance = (1 - k) * variance;
	}
}
