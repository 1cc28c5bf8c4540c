package com.ValraDex.jebreelquraan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main looper between start() and stop().
 */
public class BlinkTimer {

	/**
	 * Runs are spaced by this interval, and the first run comes one interval after start(), not at
	 * once.
	 */
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;
	private final Runnable tick = new Runnable() {

		@Override
		public void run() {

			BlinkTimer.this.action.run();
			// The tick re-posts itself after each run, so the action repeats until stop() removes
			// the pending tick.
			BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);

		}

	};

	public BlinkTimer(Runnable action) {

		this.action = action;

	}

	/**
	 * Starting a running timer changes nothing.
	 */
	public void start() {

		if (!this.running) {
			this.running = true;
			this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
		}

	}

	public void stop() {

		this.running = false;
		// Removing the pending tick ends the cycle, since each run schedules the next one.
		this.handler.removeCallbacks(this.tick);

	}

}
