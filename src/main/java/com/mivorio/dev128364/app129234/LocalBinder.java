package com.mivorio.dev128364.app129234;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; the client reads the service from it. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		// The reference is weak so the binder doesn't keep the service alive; get() can return
		// null once it is collected.
		serviceReference = new WeakReference<T>(service);
	}
}
