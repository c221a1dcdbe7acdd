/*
 * Clients call serviceReference.get(), which returns null once the service has been collected, so
 * every caller must check the result.
 */
package com.ixbelix.hitss.populer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients in the same process. The reference is weak,
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public LocalBinder(final S service) {
		serviceReference = new WeakReference<>(service);
	}
}
