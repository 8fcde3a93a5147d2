/*
 * Runs a background worker that drains a blocking queue and passes each element to the subclass's
 * process method. add enqueues an element and starts a new worker thread when none exists, the
 * current one was interrupted, or it has ended. The worker then blocks on the queue until elements
 * arrive. A nonzero capacity makes the worker drop head elements before each take, and stop
 * interrupts the worker so that its loop ends.
 */
package com.selrovik.common.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 自动处理的数据列队。它会维护一个处理线程
 * 
 */
public abstract class AutoProcesser<E> {
	private static final String tag = "AutoProcesser";
	private BlockingQueue<E> queue = new LinkedBlockingQueue<E>();
	private int maxProcessingCapacity = 0;

	public Thread processThread = null;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				doProcess();
			} catch (Exception e) {
				Log.e(tag, "runnable", e);
			}
		}
	};

	public AutoProcesser() {

	}

	/**
	 * 带数据处理绑定的列队
	 * 
	 * @param queue
	 *            列队
	 * @param maxProcessingCapacity
	 *            列队最大处理能力。0表示不做处理。如20表示只保留最新的20个，其它老旧的移除掉 。
	 */
	public AutoProcesser(BlockingQueue<E> queue, int maxProcessingCapacity) {
		this.queue = queue;
		this.maxProcessingCapacity = maxProcessingCapacity;
	}

	public synchronized BlockingQueue<E> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<E> queue) {
		this.queue = queue;
	}

	public void add(E e) {
		queue.offer(e);
		launchThreadIfNeeded();
	}

	// 处理线程不存在或已停止时重新启动。
	private synchronized void launchThreadIfNeeded() {
		// A worker that has ended is replaced here on the next add, for example one whose process
		// call threw and whose runnable logged the exception.
		if (processThread == null || processThread.isInterrupted() || !processThread.isAlive()) {
			processThread = new Thread(runnable);
			processThread.setName(tag);
			processThread.start();
		}
	}

	private void doProcess() {
		E e = null;
		while (Thread.currentThread().isInterrupted() == false) {
			try {
				// 超出最大处理能力时丢弃最旧的元素。
				if (maxProcessingCapacity != 0) {
					// With a capacity of 20 and 25 elements queued, five head elements are taken
					// and discarded before the next one is processed.
					while (queue.size() > maxProcessingCapacity) {
						queue.take();
					}
				}
				e = queue.take();
				if (e == null) {
					break;
				}
			} catch (InterruptedException ex) {
				break;
			}
			process(e);
		}
	}

	public void stop() {
		if (processThread != null) {
			processThread.interrupt();
		}
	}

	public boolean remove(E e) {
		return queue.remove(e);
	}

	protected abstract void process(E e);

	public void clear() {
		queue.clear();
	}
}
