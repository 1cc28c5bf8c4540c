package com.ValraDex.jebreelquraan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part that Robolectric leaves out, for the start and the tests: creates each
 * started service once, hands it each started intent through onStartCommand, registers the bound
 * services' binders, waits for IntentService workers, destroys services that stopped themselves,
 * and idles the main looper until nothing is left. It holds none of the app's own work.
 */
public final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so repeated starts reach the same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id most recently handed to each service, matched against its stopSelf(startId).
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private final List<Thread> endingWorkers = new ArrayList<>();
	/**
	 * Shared by all services and only ever increased; the first delivered intent gets 1.
	 */
	private int startId;

	/**
	 * A new process: the app's static state starts empty, and the services that the screens bind
	 * are created and their binders registered.
	 */
	public ServiceHost() {

		// Static singletons outlive a test's activities, so a second ServiceHost in one test
		// starts as a fresh process.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(Podcast13587_PlaylistManager.class, "currentPlaylist", null);
		// AsyncTasks run at once on the calling thread; their results still arrive on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Creates these services now, so their binders exist before any screen binds.
		registerBinder(AudioService.class, "com.ValraDex.jebreelquraan.audio.action.START", "com.ValraDex.jebreelquraan.audio.action.PLAY");
		registerBinder(AudioCacheService.class, "com.ValraDex.jebreelquraan.AudioCache.action.START");

	}

	/**
	 * Binding with an intent of one of these actions connects to the service's binder.
	 */
	private void registerBinder(Class<? extends Service> serviceClass, String... actions) {

		Service service = service(serviceClass);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
		}

	}

	/**
	 * The running instance of a service, created when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {

		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
		}
		return ((T) controller.get());

	}

	/**
	 * Destroys a running service, as the system does when it is stopped.
	 */
	public void stop(Class<? extends Service> serviceClass) {

		ServiceController<? extends Service> controller = running.remove(serviceClass);
		if (controller == null)
			return;
		if (controller.get() instanceof IntentService)
			endingWorkers.add(((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).getThread());
		controller.destroy();

	}

	/**
	 * Runs everything that is pending: started intents, IntentService workers and main looper
	 * tasks, until none is left.
	 */
	public void drain() {

		// The cap keeps work that always schedules more work from looping forever.
		for (int round = 0; round < 10000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				deliver(intent);
				// Another round idles the main looper again for what this start posted.
				continue;
			}
			if (!finishWorkers() && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new IllegalStateException("The app's work does not settle.");

	}

	/**
	 * Hands each started intent to its service without waiting for the services' workers.
	 */
	public void deliverStarted() {

		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			deliver(intent);

	}

	/**
	 * A service that calls stopSelf() while it starts is destroyed at once, dropping the intents
	 * still queued for its worker, as the system does.
	 */
	private void deliver(Intent intent) {

		try {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			int id = ++startId;
			lastStartIds.put(serviceClass, id);
			Service service = service(serviceClass);
			int stopIdBefore = shadowOf(service).getStopSelfId();
			// Cleared so that only a stop made during this onStartCommand counts. An unchanged
			// stop id then means plain stopSelf(), not stopSelf(startId).
			ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
			service.onStartCommand(intent, 0, id);
			if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == stopIdBefore)
				stop(serviceClass);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Waits for the workers of destroyed IntentServices to end, and until each running
	 * IntentService's worker has handled its queue; one that stopped itself on its last start is
	 * destroyed. Returns whether any worker ended or service was destroyed.
	 */
	private boolean finishWorkers() {

		boolean changed = !endingWorkers.isEmpty();
		for (Thread worker : endingWorkers) {
			try {
				// Waits at most 30 seconds per worker; a worker still running after that is left
				// as it is.
				worker.join(30000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		endingWorkers.clear();
		// A copy, because stop removes entries from running.
		for (Class<?> serviceClass : new ArrayList<>(running.keySet())) {
			Service service = running.get(serviceClass).get();
			if (!(service instanceof IntentService))
				continue;
			// Idling the worker's looper runs its queued intents, each of which ends with
			// stopSelf(startId).
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			// As the system does, stopSelf(startId) stops the service only when startId is its
			// latest start; an older id leaves it running.
			if (shadowOf(service).isStoppedBySelf() && Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(serviceClass))) {
				stop(serviceClass.asSubclass(Service.class));
				changed = true;
			}
		}
		return (changed);

	}

}
