// Stand-in for the BlueFlyVario altitude filter, written from its callers (MainActivity, BFVService): turns pressure
// samples (Pa) into altitude against QNH (Pa, standard atmosphere) and runs a 2-state (altitude, vertical speed) Kalman
// filter with constant-velocity model; feeds the raw Kalman vario and a damped vario.
package com.bfv.model;

public class KalmanFilteredAltitude {
	private static final double ACCEL_VARIANCE = 1.0; // (m/s^2)^2, process noise

	private final String name;
	private double qnh;
	private double altDamp = 0.05;
	private double positionNoise = 0.2;

	private final KalmanFilteredVario kalmanVario = new KalmanFilteredVario(1.0);
	private final KalmanFilteredVario dampedVario = new KalmanFilteredVario(0.05);

	private double pressure = 0.0;
	private double lastTime;
	private boolean started = false;
	private double h, v, p00, p01, p11;
	private double dampedAlt;

	public KalmanFilteredAltitude(double qnh, String name) {
		this.qnh = qnh;
		this.name = name;
	}

	public void setAltDamp(double altDamp) {
		this.altDamp = Math.max(0.0, Math.min(1.0, altDamp));
	}

	public void setPositionNoise(double positionNoise) {
		this.positionNoise = positionNoise;
	}

	public KalmanFilteredVario getKalmanVario() {
		return kalmanVario;
	}

	public KalmanFilteredVario getDampedVario() {
		return dampedVario;
	}

	public synchronized boolean hasPressure() {
		return pressure > 0;
	}

	/** Damped altitude in m (smoothed with altDamp per sample). */
	public synchronized double getAltitude() {
		return dampedAlt;
	}

	private double altitudeOf(double p) {
		return 44330.77 * (1.0 - Math.pow(p / qnh, 0.190263));
	}

	/** Adds a pressure sample in Pa taken at time (seconds). */
	public synchronized void addPressure(double pa, double time) {
		if (pa <= 0) {
			return;
		}
		pressure = pa;
		double z = altitudeOf(pa);
		double r = positionNoise * positionNoise;
		if (!started) {
			h = z;
			v = 0;
			p00 = r;
			p01 = 0;
			p11 = 1.0;
			dampedAlt = z;
			lastTime = time;
			started = true;
			return;
		}
		double dt = time - lastTime;
		if (dt <= 0) {
			return;
		}
		lastTime = time;
		// predict
		double dt2 = dt * dt;
		h += v * dt;
		p00 += 2 * dt * p01 + dt2 * p11 + ACCEL_VARIANCE * dt2 * dt2 / 4;
		p01 += dt * p11 + ACCEL_VARIANCE * dt2 * dt / 2;
		p11 += ACCEL_VARIANCE * dt2;
		// update with the measured altitude
		double s = p00 + r;
		double k0 = p00 / s, k1 = p01 / s;
		double y = z - h;
		h += k0 * y;
		v += k1 * y;
		p11 -= k1 * p01;
		p01 -= k0 * p01;
		p00 -= k0 * p00;
		dampedAlt += altDamp * (h - dampedAlt);
		kalmanVario.update(v);
		dampedVario.update(v);
	}

	/**
	 * Sets QNH so that the last pressure reads as the given altitude (m) and returns the new QNH in Pa; without a
	 * pressure sample QNH stays as it is.
	 */
	public synchronized double setAltitude(int altitude) {
		if (pressure > 0) {
			qnh = pressure / Math.pow(1.0 - altitude / 44330.77, 1.0 / 0.190263);
			double shift = altitude - h;
			h += shift;
			dampedAlt += shift;
		}
		return qnh;
	}

	@Override
	public String toString() {
		return name + ": " + getAltitude();
	}
}
