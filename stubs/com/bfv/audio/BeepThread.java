// Stand-in for the BlueFlyVario beeper, written from its callers (MainActivity): a thread, started on construction,
// that plays vario tones through android.media.AudioTrack until setRunning(false). Climb gives beeps whose pitch and
// rate rise with the climb rate; strong sink gives a continuous low tone; otherwise it stays silent.
package com.bfv.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bfv.model.KalmanFilteredVario;

public class BeepThread extends Thread {
	private static final int RATE = 22050;
	private static final double LIFT = 0.1, SINK = -2.0; // m/s
	private static final long MAX_AHEAD_MS = 250;

	private final KalmanFilteredVario vario;
	private volatile boolean running = true;
	private long written = 0;
	private long startNanos;

	public BeepThread(Context context, KalmanFilteredVario vario) {
		super("BeepThread");
		this.vario = vario;
		setDaemon(true);
		start();
	}

	public void setRunning(boolean running) {
		this.running = running;
		if (!running) {
			interrupt();
		}
	}

	@Override
	public void run() {
		int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, RATE / 5 * 2), AudioTrack.MODE_STREAM);
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			return;
		}
		track.play();
		startNanos = System.nanoTime();
		try {
			while (running) {
				double v = vario.getValue();
				if (v >= LIFT) {
					double period = clamp(0.6 - 0.07 * v, 0.15, 0.6);
					write(track, tone(clamp(700 + 150 * v, 400, 2000), period / 2));
					write(track, new short[(int) (RATE * period / 2)]);
				} else if (v <= SINK) {
					write(track, tone(clamp(350 + 40 * v, 150, 350), 0.2));
				} else {
					write(track, new short[RATE / 10]);
				}
			}
		} catch (InterruptedException e) {
		} finally {
			track.stop();
			track.release();
		}
	}

	private static double clamp(double x, double lo, double hi) {
		return Math.max(lo, Math.min(hi, x));
	}

	/** Sine of freq Hz for seconds, with 5 ms fade in and out against clicks. */
	private static short[] tone(double freq, double seconds) {
		int n = (int) (RATE * seconds);
		int fade = Math.min(RATE / 200, n / 2);
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			double gain = Math.min(1.0, Math.min(i, n - 1 - i) / (double) Math.max(1, fade));
			s[i] = (short) (Math.sin(2 * Math.PI * freq * i / RATE) * 0.8 * Short.MAX_VALUE * gain);
		}
		return s;
	}

	/** Writes to the stream and keeps at most MAX_AHEAD_MS of sound queued ahead of real time. */
	private void write(AudioTrack track, short[] samples) throws InterruptedException {
		if (!running) {
			return;
		}
		track.write(samples, 0, samples.length);
		written += samples.length;
		long ahead = written * 1000 / RATE - (System.nanoTime() - startNanos) / 1000000;
		if (ahead > MAX_AHEAD_MS) {
			Thread.sleep(ahead - MAX_AHEAD_MS);
		}
	}
}
