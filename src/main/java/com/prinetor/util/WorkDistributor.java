/*
 * Runs background tasks on two executors held by one lazily created instance: a two-thread
 * scheduled pool for delayed and repeating work, and a cached pool for immediate work. After
 * shutdown, every submit method returns null instead of a future, so callers must allow for null.
 */
package com.prinetor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Distribute work to the work thread
 *
 */
public class WorkDistributor {
	private static final String tag = WorkDistributor.class.getSimpleName();
	
	private static WorkDistributor workDistributorSingleton;
	
	/**
	 * Synchronized so that concurrent first callers share one instance.
	 */
	public synchronized static WorkDistributor getSingleton() {
		if(workDistributorSingleton == null) {
			workDistributorSingleton = new WorkDistributor();			
		}
		
		return workDistributorSingleton;
	}

	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final ScheduledExecutorService scheduler;
	private final ExecutorService cachedPool;

	private WorkDistributor() {
		this.scheduler = Executors.newScheduledThreadPool(2);
		cachedPool = Executors.newCachedThreadPool();
	}

	public ScheduledFuture<?> doWork(Runnable task, long delay) {
		if (closed.get())
			return null;
		return scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> doWorkAtFixedRate(Runnable task, long initialDelay, long period) {
		if (closed.get())
			return null;
		// Delays and period are in milliseconds; per ScheduledExecutorService, a run that throws
		// stops all later runs.
		return scheduler.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
	}

	public Future<?> doWork(Runnable task) {
		if (closed.get())
			return null;
		// Creates threads as needed and reuses idle ones.
		return cachedPool.submit(task);
	}

	public void shutdown() {
		// compareAndSet lets only the first call shut down; shutdownNow interrupts running tasks
		// and drops queued ones.
		if (closed.compareAndSet(false, true)) {
			synchronized (cachedPool) {
				try {
					cachedPool.shutdownNow();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
			synchronized (scheduler) {
				try {
					scheduler.shutdownNow();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
	}
	
}
