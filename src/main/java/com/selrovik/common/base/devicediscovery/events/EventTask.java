/*
 * Abstract, stateless base for EventHandler that leaves run to its subclasses.
 */
package com.selrovik.common.base.devicediscovery.events;

public abstract class EventTask<T> implements EventHandler<T> {
	
	public EventTask() {
	}
}
