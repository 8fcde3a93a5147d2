/*
 * Three static executors are made when the class loads and are never shut down; callers reach them
 * through excuteShortTask, excuteLongTask and schedule. Each pool gets its threads from a
 * NamedThreadFactory, which names them ThreadPool-name-n with a counter for each pool and marks
 * them as daemons so they do not keep the process alive.
 */
package com.selrovik.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background threads. Short and long tasks run in separate pools that grow as needed, so
 * a long download never holds up a quick job; delayed tasks run one after another on a single
 * timer thread. All threads are daemons.
 */
public class ThreadPool {

    /**
     * Cached pools reuse idle threads and start new ones without limit, so a burst of tasks brings
     * a burst of threads.
     */
    private static final ExecutorService SHORT_TASKS = Executors.newCachedThreadPool(new NamedThreadFactory("short"));

    private static final ExecutorService LONG_TASKS = Executors.newCachedThreadPool(new NamedThreadFactory("long"));

    /**
     * A single thread, so a delayed task that runs long pushes back every task due after it.
     */
    private static final ScheduledExecutorService SCHEDULED_TASKS = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("scheduled"));

    private ThreadPool() {
    }

    public static void excuteShortTask(Runnable task) {
        SHORT_TASKS.execute(task);
    }

    public static void excuteLongTask(Runnable task) {
        LONG_TASKS.execute(task);
    }

    /**
     * Runs the task once after the delay.
     */
    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        SCHEDULED_TASKS.schedule(task, delay, unit);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String name;
        /**
         * Each factory has its own counter, so numbering starts at 1 in every pool:
         * ThreadPool-short-1, ThreadPool-long-1.
         */
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadPool-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
