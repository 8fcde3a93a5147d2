/*
 * Carries the discovery events: finders raise, screens listen. A listener stays registered until
 * RemoveAllListeners, and the same handler added twice is called twice.
 */
package com.selrovik.common.base.devicediscovery.events;

import java.util.ArrayList;
import java.util.List;

/**
 * An event that listeners subscribe to. RaiseEvent hands the argument to every listener, in the
 * order they were added, on the raising thread.
 */
public class EventBase<T> {
	/**
	 * Guarded by this; RaiseEvent reads it only while holding the lock.
	 */
	private final List<EventHandler<T>> listeners = new ArrayList<EventHandler<T>>();

	public synchronized void AddListener(EventHandler<T> listener) {
		listeners.add(listener);
	}

	public synchronized void RemoveAllListeners() {
		listeners.clear();
	}

	public void RaiseEvent(T arg) {
		// A copy is walked, so a listener may add or remove listeners while the event runs.
		List<EventHandler<T>> copy;
		synchronized (this) {
			copy = new ArrayList<EventHandler<T>>(listeners);
		}
		for (EventHandler<T> listener : copy) {
			// A listener that throws stops the remaining listeners, and the exception goes to the
			// raising thread.
			listener.run(arg);
		}
	}
}
