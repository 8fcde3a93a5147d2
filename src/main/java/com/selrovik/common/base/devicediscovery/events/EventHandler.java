/*
 * Callback contract: one method that receives a single argument of type T.
 */
package com.selrovik.common.base.devicediscovery.events;

public interface EventHandler<T> {
	void run(T arg);
}
