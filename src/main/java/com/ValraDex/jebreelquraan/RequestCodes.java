package com.ValraDex.jebreelquraan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent the app creates is a distinct one.
 */
final class RequestCodes {

	/**
	 * Atomic, so calls from different threads never receive the same code. The first code handed
	 * out is 1001.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	static int next() {

		return (lastCode.incrementAndGet());

	}

}
