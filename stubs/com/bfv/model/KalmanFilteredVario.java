// Stand-in for the BlueFlyVario vario value, written from its callers (MainActivity): a vertical speed in m/s, smoothed
// exponentially with factor varDamp per sample (1 = raw).
package com.bfv.model;

public class KalmanFilteredVario {
	private double varDamp;
	private volatile double value = 0.0;
	private boolean first = true;

	public KalmanFilteredVario(double varDamp) {
		this.varDamp = varDamp;
	}

	public synchronized void setVarDamp(double varDamp) {
		this.varDamp = Math.max(0.0, Math.min(1.0, varDamp));
	}

	public synchronized void update(double vario) {
		if (Double.isNaN(vario) || Double.isInfinite(vario)) {
			return;
		}
		value = first ? vario : value + varDamp * (vario - value);
		first = false;
	}

	public double getValue() {
		return value;
	}
}
