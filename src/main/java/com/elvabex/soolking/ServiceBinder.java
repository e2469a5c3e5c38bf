package com.elvabex.soolking;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The service is held for as long as a client keeps this binder.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
