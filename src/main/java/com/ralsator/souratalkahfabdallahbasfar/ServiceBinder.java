/*
 * Clients read the service through serviceReference.get(), which returns null once the service is
 * garbage-collected, so every use must check for null.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly so a bound client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
