package lanlabex.exodus.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its clients; the reference is weak so a client that keeps the binder
 * does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
