package com.ValraDex.jebreelquraan;

import android.app.Service;

/**
 * Typed form of ServiceBinder, as created by the services' onBind.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {

	/**
	 * T ties each binder to one service class at compile time.
	 */
	public LocalBinder(T service) {

		super(service);

	}

}
