package com.ValraDex.jebreelquraan;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; the service is held weakly so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {

	/**
	 * get() returns null once the service has been collected, so callers must check for that
	 * before using it.
	 */
	public final WeakReference<Service> serviceReference;

	public ServiceBinder(Service service) {

		this.serviceReference = new WeakReference<Service>(service);

	}

}
