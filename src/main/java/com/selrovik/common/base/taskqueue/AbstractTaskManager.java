/*
 * Runs queued tasks on one background worker thread and passes each one through the subclass's
 * hooks, with retries. addTask pushes onto the front of a capped deque, addTaskToLast appends to
 * the back, and both wake the waiting worker and start it if it is not alive. The worker pops a
 * task, records it in a running map keyed by UUID, and runs it inline or on the shared ThreadPool
 * under a fair semaphore. The deque's monitor guards both the deque and the running map, while
 * stop and stopDoingTask end the worker or detach the tasks now running.
 */
package com.selrovik.common.base.taskqueue;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;
import com.selrovik.common.utils.ThreadPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Equality of T decides duplicates inside the pending deque through contains and remove, while
 * getTaskUUID decides identity in the running and stopped maps, so the two can disagree for the
 * same task.
 */
public abstract class AbstractTaskManager<T> {
    private static final String TAG = "AbstractTaskManager";
    private static final boolean DEBUG = Log.DEBUG.get();
    /**
     * Caps the pending deque: addTask trims from the tail past this size and addTaskToLast refuses
     * at it. Lowering it trims nothing until the next addTask.
     */
    private int maxTaskCount = 128;
    /**
     * Checked before every attempt in runTask; while it stays true, each attempt sleeps 2 seconds
     * and tries again instead of calling doProcess.
     */
    public AtomicBoolean mAppBusy = new AtomicBoolean(false);

    protected abstract String getTaskUUID(T task);

    protected abstract String getTaskThreadName();

    // 线程优先级
    protected abstract int getThreadPriority();

    // 任务重试间隔(秒)
    protected abstract int getIntervalSeconds();

    // 重试次数
    protected abstract int getRetryTimes();

    // 任务超时时间（秒）
    protected abstract int getTimeoutSeconds();

    // 是否运行任务
    protected abstract boolean isRunTask();

    // 任务执行过程
    protected abstract void doProcess(T task) throws OrionException;

    // 任务执行前
    protected abstract void onBeforeRun(T task);

    // 任务执行结束
    protected abstract void onAfterRun(T task);

    // 任务执行异常
    protected abstract boolean onException(T task, Exception e);

    // 任务执行超次
    protected abstract void onOverRetryTimes(T task);

    // 任务执行失败
    protected abstract void onTaskFailure(T task);

    // 任务执行终止
    protected abstract void onInterrupt(T task);

    // 任务执行成功
    protected abstract void onTaskSuccess(T task);

    // 是否需要忽略此任务
    protected abstract boolean needIgnore(T task);

    // 初始化
    protected abstract void initialize();

    // 添加的任务已在运行时调用
    protected abstract boolean onAddRunningTask(T newTask, T runningTask);

    /**
     * Written only inside the synchronized start and stop, but addTask and addTaskToLast read it
     * without that lock to decide whether to restart.
     */
    private Thread taskThread;
    /**
     * Read once when the worker starts to size the semaphore. Later it is read only to choose
     * between the ThreadPool path and the inline path.
     */
    private int maxConcurrentTaskCount = 1;
    private Semaphore conCurrentTaskSemaphore = null;

    /**
     * Pending tasks with the front as the next to run; its monitor also guards
     * downloadingTaskStack and is the object the worker waits on.
     */
    private final LinkedList<T> downloadTaskStack = new LinkedList<T>();
    /**
     * Tasks handed to the worker, by UUID. An entry is added when the worker dequeues it and
     * removed after the run, or when the run is skipped.
     */
    private final HashMap<String, T> downloadingTaskStack = new HashMap<String, T>();
    /**
     * Holds tasks detached by stopDoingTask; runTask drops a task's entry when it starts again,
     * and isTaskExist counts entries here as existing.
     */
    protected final HashMap<String, T> stopDownloadingTaskStack = new HashMap<String, T>();

    private Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on every fresh start of the worker, so a stop followed by a start calls it
                // again.
                initialize();
                // The permit count is fixed here; changing maxConcurrentTaskCount later takes
                // effect only when a new worker thread starts.
                conCurrentTaskSemaphore = new Semaphore(
                        getMaxConcurrentTaskCount(), true);
                // Pool tasks release this local reference, so each task returns its permit to the
                // semaphore it took it from, even if a restart replaces the field.
                final Semaphore semaphore = conCurrentTaskSemaphore;
                T task = null;
                while (!Thread.currentThread().isInterrupted()
                        && ifRun.get()) {
                    if (DEBUG) {
                        Log.i(TAG, "task manager thread ... ");
                    }
                    // 设置任务线程执行优先级
                    try {
                        // Set on each round; a failure here is logged and the round goes on at the
                        // current priority.
                        android.os.Process
                                .setThreadPriority(getThreadPriority());
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage());
                    }

                    // Everything below in this block happens under the deque's monitor, so taking
                    // a task and marking it running happen together with respect to addTask and
                    // the other locked methods.
                    synchronized (downloadTaskStack) {
                        // The interrupt flag is restored after an InterruptedException, so this
                        // loop ends once stop() clears ifRun and interrupts.
                        while (!Thread.currentThread().isInterrupted()
                                && ifRun.get()) {
                            if (downloadTaskStack.isEmpty()) {
                                try {
                                    // Releases the monitor until addTask or addTaskToLast calls
                                    // notify, or until stop interrupts this thread.
                                    downloadTaskStack.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    Log.w(TAG, Thread.currentThread().toString()
                                            + " Interrupted the wait for empty task");
                                }
                            } else {
                                break;
                            }
                            if (Thread.currentThread().isInterrupted()
                                    || !ifRun.get()) {
                                break;
                            }
                        }
                        // Leaves the outer loop as well, so a stop during the wait ends the thread
                        // without taking a task.
                        if (Thread.currentThread().isInterrupted() || !ifRun.get()) {
                            break;
                        }
                        task = null;
                        // A task whose UUID is already running is dropped, not put back. Example:
                        // if tasks A and A' share a UUID and A is running, A' is discarded here
                        // and the next task is tried.
                        while (!downloadTaskStack.isEmpty()) {
                            task = downloadTaskStack.removeFirst();
                            if (downloadingTaskStack
                                    .containsKey(getTaskUUID(task))) {
                                task = null;
                                continue;
                            }
                            break;
                        }
                        if (task != null) {
                            // Marking it running before the lock is released lets addTask route a
                            // second add of the same UUID to onAddRunningTask.
                            downloadingTaskStack.put(getTaskUUID(task), task);
                        }
                    }
                    if (DEBUG) {
                        Log.i(TAG, "get task ... "
                                + (task == null ? "Empty" : task.toString()));
                    }
                    final T fTask = task;
                    try {
                        // If any condition fails, the task falls to the else branch and is lost
                        // from the queue, including when isRunTask is false.
                        if (task != null && !Thread.currentThread().isInterrupted() && isRunTask() && ifRun.get()) {
                            // Blocks while every permit is out. On the inline path the permit
                            // comes back before the next round, so only the pool path can hold
                            // several permits at once.
                            semaphore.acquire();
                            // Only PhotoFile tasks with that exact transcode, and only when more
                            // than one task may run at once, go to the pool. The worker does not
                            // wait for them, so with a count of 3, three such tasks can run and
                            // the fourth acquire blocks.
                            if (maxConcurrentTaskCount > 1 && task instanceof PhotoFile &&
                                    "tn96s1".equals(((PhotoFile) task).getTranscode())) {
                                ThreadPool.excuteLongTask(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            Log.d(TAG,
                                                    "runTask::excuteLongTask task : task="
                                                            + fTask);
                                            // Checked again because the pool may start this task
                                            // after a stop.
                                            if (!Thread.currentThread().isInterrupted() && ifRun.get()) {
                                                runTask(fTask);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "runTask::excuteLongTask error:" + e.getMessage(), e);
                                        } finally {
                                            // Done in finally so the permit and the running entry
                                            // are released even when runTask throws.
                                            semaphore.release();
                                            if (fTask != null) {
                                                synchronized (downloadTaskStack) {
                                                    downloadingTaskStack.remove(getTaskUUID(fTask));
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Runs on the worker thread itself, so no other task is dequeued
                                // until this one finishes.
                                Log.d(TAG, "runTask::nomal task : task=" + task);
                                try {
                                    runTask(task);
                                } finally {
                                    semaphore.release();
                                    if (task != null) {
                                        synchronized (downloadTaskStack) {
                                            downloadingTaskStack
                                                    .remove(getTaskUUID(task));
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG,
                                    "condition is not true, don't run the task, remove it from downloading queue directly. task="
                                            + task);
                            // 任务执行条件不能满足，清除下载列表
                            if (task != null) {
                                synchronized (downloadTaskStack) {
                                    downloadingTaskStack
                                            .remove(getTaskUUID(task));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Restoring the flag makes the outer while condition false, so an
                        // interrupt during acquire ends the worker.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        Log.e(TAG, "task thread Exception e >> ", e);
                    } catch (Throwable e) {
                        Log.e(TAG, "task thread Throwable e >>", e);
                    }
                    // An interrupt during this pause throws out of the loop to the outer catch,
                    // which ends the thread.
                    Thread.sleep(5);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "task thread", e);
            } catch (SecurityException e) {
                Log.e(TAG, "task thread", e);
            } catch (Exception e) {
                Log.e(TAG, "task thread", e);
            } finally {
                Log.i(TAG, "stop...." + Thread.currentThread().toString());
            }
        }
    };

    /**
     * Cleared only by stop and set again by start. runTask and the pool tasks poll it so that
     * running work ends early.
     */
    protected AtomicBoolean ifRun = new AtomicBoolean(true);

    /**
     * Setting ifRun first means a call on a live, uninterrupted worker keeps it running even right
     * after the flag was cleared.
     */
    public synchronized void start(String threadName) {
        ifRun.set(true);
        if (taskThread != null && !taskThread.isInterrupted()
                && taskThread.isAlive()) {
            return;
        }
        taskThread = new Thread(taskRunnable);
        taskThread.setName("AbstractTaskManager--> task thread : " + threadName);
        taskThread.start();
        Log.w(TAG,
                "start download image thread --> " + taskThread.toString());
    }

    /**
     * Pending tasks stay in the deque. Because taskThread is nulled, the next addTask or
     * addTaskToLast starts a new worker, which picks them up.
     */
    public synchronized void stop() {
        ifRun.set(false);
        if (taskThread != null && taskThread.isAlive()
                && !taskThread.isInterrupted()) {
            Log.d(TAG, "interrupt " + taskThread.toString());
            taskThread.interrupt();
            taskThread = null;
        }
    }

    /**
     * Running tasks are not interrupted; they are only moved to the stopped map, so their UUIDs no
     * longer block duplicates, and their later removal from the running map does nothing. The call
     * does nothing unless the worker is alive, not interrupted and ifRun is set.
     */
    public synchronized void stopDoingTask() {
        if (taskThread != null && taskThread.isAlive()
                && !taskThread.isInterrupted() && ifRun.get()) {
            Log.d(TAG, "stopDoingTask " + taskThread.toString());
            synchronized (downloadTaskStack) {
                try {
                    for (String key : downloadingTaskStack.keySet()) {
                        stopDownloadingTaskStack.put(key,
                                downloadingTaskStack.get(key));
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                downloadingTaskStack.clear();
            }
        }
    }

    /**
     * Only pending tasks are dropped; tasks already running go on.
     */
    public void clearTasks() {
        if (DEBUG) {
            Log.d(TAG, "clear tasks ...");
        }
        synchronized (downloadTaskStack) {
            downloadTaskStack.clear();
        }
    }

    /**
     * Takes the two monitors one after the other, never nested, so it holds neither lock while
     * waiting for the other.
     */
    public void clearRunningTasks() {
        if (DEBUG) {
            Log.d(TAG, "clear running tasks ...");
        }
        synchronized (downloadTaskStack) {
            downloadingTaskStack.clear();
        }
        synchronized (stopDownloadingTaskStack) {
            stopDownloadingTaskStack.clear();
        }
    }

    /**
     * Uses equals for the deque and the UUID for the stopped map. A task that is running now is
     * left alone.
     */
    public void removeTask(T t) {
        synchronized (downloadTaskStack) {
            if (downloadTaskStack.contains(t)) {
                Log.d(TAG, "remove task: " + t.toString());
                downloadTaskStack.remove(t);
            }
        }
        synchronized (stopDownloadingTaskStack) {
            String key = getTaskUUID(t);
            if (stopDownloadingTaskStack.containsKey(key)) {
                stopDownloadingTaskStack.remove(key);
            }
        }
    }

    /**
     * Reads both collections without their locks and does not look at the running map, so a task
     * that is running now counts as absent.
     */
    public boolean isTaskExist(T t) {
        return downloadTaskStack.contains(t)
                || stopDownloadingTaskStack.containsKey(getTaskUUID(t));
    }

    /**
     * Always returns true, whatever onAddRunningTask returns. If a task with the same UUID is
     * running, the new one is handed to that hook and not queued.
     */
    public boolean addTask(T t) {
        if (DEBUG) {
            Log.d(TAG,
                    "addTask ::: " + (t == null ? "Empty" : t.toString())
                            + " at " + Thread.currentThread().toString());
        }
        T runningTask = findRunningTask(t);
        if (runningTask != null) {
            onAddRunningTask(t, runningTask);
        } else {
            synchronized (downloadTaskStack) {
                if (downloadTaskStack.contains(t)) {
                    downloadTaskStack.remove(t);
                }
                // Newest first: the task just added is the next one the worker takes. Example:
                // with a cap of 128, the 129th add drops the task at the back, which is the oldest
                // one added to the front.
                downloadTaskStack.addFirst(t);
                while (downloadTaskStack.size() > maxTaskCount) {
                    downloadTaskStack.removeLast();
                    if (DEBUG) {
                        Log.i(TAG,
                                "remove the last task. size="
                                        + downloadTaskStack.size());
                    }
                }
                // A single notify is enough because only the worker waits on this monitor.
                downloadTaskStack.notify();
            }
            if (taskThread == null || !taskThread.isAlive()) {
                start(getTaskThreadName());
            }
        }
        return true;
    }

    /**
     * Returns false when the deque is full, even if t is already in it. Unlike addTask, it does
     * not check the running map.
     */
    public boolean addTaskToLast(T t) {
        if (DEBUG) {
            Log.d(TAG,
                    "addTaskToLast: task = "
                            + (t == null ? "Empty" : t.toString()) + " at "
                            + Thread.currentThread().toString());
        }
        synchronized (downloadTaskStack) {
            if (downloadTaskStack.size() >= maxTaskCount) {
                Log.d(TAG,
                        "downloadTaskStack.size() >= " + maxTaskCount
                                + " addTaskToLast: "
                                + (t == null ? "Empty" : t.toString()));
                return false;
            }
            if (downloadTaskStack.contains(t)) {
                downloadTaskStack.remove(t);
            }
            downloadTaskStack.addLast(t);
            downloadTaskStack.notify();
        }
        if (taskThread == null || !taskThread.isAlive()) {
            start(getTaskThreadName());
        }
        return true;
    }

    /**
     * Because addTask always returns true, the count equals the list size.
     */
    public int addTaskList(List<T> t) {
       int result = 0;
       for (T tt : t) {
            if (addTask(tt)) {
                result++;
            }
       }
       return result;
    }

    /**
     * Reads the running map without the deque's monitor.
     */
    public T findRunningTask(T task) {
        String uuid = getTaskUUID(task);
        return downloadingTaskStack.containsKey(uuid) ? downloadingTaskStack
                .get(uuid) : null;
    }

    /**
     * Each pass of the loop below is one attempt. The finally block decides whether to retry,
     * finish or stop, and a break there overrides any return from the try, which leads to
     * onInterrupt. Example: after an interrupt, the return in the try becomes break, then
     * onInterrupt.
     */
    private void runTask(T task) {
        boolean bContinue = false, isSuccess = false;
        int runTimes = 0;
        String taskUUID = getTaskUUID(task);
        if (stopDownloadingTaskStack.containsKey(taskUUID)) {
            stopDownloadingTaskStack.remove(taskUUID);
        }
        if (!needIgnore(task)) {
            if (DEBUG) {
                Log.d(TAG,
                        ">> polled task "
                                + (task == null ? "Empty" : task.toString())
                                + " at " + Thread.currentThread().toString());
            }
            while (true) {
                // By operator precedence, isRunTask is checked only on the first attempt. Retries
                // set bContinue, so they skip it and stop only on an interrupt or a cleared ifRun.
                // This return comes before the try, so it calls no hook.
                if (!bContinue && !isRunTask() || Thread.currentThread().isInterrupted() || !ifRun.get()) {
                    return;
                }
                // 应用是否忙
                try {
                    if (mAppBusy.get()) {
                        if (DEBUG) {
                            Log.i(TAG, "App is busy, sleep 2 seconds");
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                            Log.w(TAG, e.getMessage());
                        }
                        // The finally below still runs on this continue. On a first attempt it
                        // finds bContinue false and removes the task from the running map before
                        // the next pass.
                        continue;
                    } else {
                        if (Thread.currentThread().isInterrupted() || !ifRun.get()) {
                            return;
                        }
                    }

                    // runTimes counts attempts: 1 on the first pass, then plus one on each retry
                    // flagged by bContinue.
                    if (bContinue) {
                        runTimes++;
                        bContinue = false;
                    } else {
                        runTimes = 1;
                    }
                    onBeforeRun(task);

                    StopWatch stopWatchDownloadFile = null;
                    if ("true".equals(StopWatch.appStopWatch)) {
                        stopWatchDownloadFile = new StopWatch("download_file");
                        stopWatchDownloadFile.begin();
                    }

                    if (DEBUG) {
                        Log.d(TAG, "task start times : " + runTimes
                                + " for " + (task == null ? "Empty" : task.toString())
                                + " at " + Thread.currentThread().toString());
                    }
                    if (Thread.currentThread().isInterrupted() || !ifRun.get()) {
                        return;
                    }
                    // A throw here skips isSuccess and onAfterRun, so onTaskSuccess is never
                    // called for this attempt.
                    doProcess(task);
                    isSuccess = true;
                    if (stopWatchDownloadFile != null) {
                        stopWatchDownloadFile.end(task == null ? "Empty" : task.toString());
                    }
                    onAfterRun(task);
                } catch (Exception e) {
                    // If onException returns true, the exception counts as handled. The finally
                    // then ends the task with no success or failure hook.
                    if (!onException(task, e)) {
                        Log.d(TAG,
                                "task failure times : " + runTimes
                                        + " for "
                                        + (task == null ? "Empty" : task.toString())
                                        + " at "
                                        + Thread.currentThread().toString());

                        if (!Thread.currentThread().isInterrupted() && ifRun.get()) {
                            // Example: with getRetryTimes of 3, the third failed attempt calls
                            // onOverRetryTimes. That return survives the finally, which removes
                            // the task from the running map.
                            if (runTimes >= getRetryTimes()) {
                                onOverRetryTimes(task);
                                return;
                            }

                            // Waits in steps of the interval until isRunTask is true or the
                            // timeout has passed since the failure. Example: with an interval of 5
                            // and a timeout of 60, it sleeps 5 seconds at a time for about a
                            // minute while isRunTask stays false, then calls onTaskFailure.
                            long lastTime = System.currentTimeMillis();
                            int timeout = 0;
                            int interval = 0;
                            // Leaving this loop because of an interrupt sets no retry flag, so the
                            // finally breaks out and onInterrupt follows.
                            while (!Thread.currentThread().isInterrupted()) {
                                timeout = getTimeoutSeconds() * 1000;
                                if (System.currentTimeMillis() - lastTime > timeout) {
                                    Log.d(TAG,
                                            "wait task time out (" + timeout
                                                    + "ms) for "
                                                    + (task == null ? "Empty" : task.toString())
                                                    + " at "
                                                    + Thread.currentThread().toString());
                                } else {
                                    interval = getIntervalSeconds() * 1000;
                                    try {
                                        Log.d(TAG,
                                                "wait task on " + interval + "ms for "
                                                        + (task == null ? "Empty" : task.toString())
                                                        + " at "
                                                        + Thread.currentThread().toString());
                                        Thread.sleep(interval);
                                    } catch (InterruptedException e1) {
                                        // Returning here is turned into a break by the finally,
                                        // since the flag is set again, so onInterrupt runs.
                                        Thread.currentThread().interrupt();
                                        if (Thread.currentThread().isInterrupted() || !ifRun.get()) {
                                            return;
                                        }
                                    }

                                    if (Thread.currentThread().isInterrupted() || !ifRun.get()) return;

                                    if (!isRunTask()) {
                                        continue;
                                    }
                                }
                                // Reached either right after a sleep with isRunTask true, or after
                                // the timeout. A timeout with isRunTask still false gives up
                                // through onTaskFailure.
                                if (!Thread.currentThread().isInterrupted() && ifRun.get()) {
                                    if (isRunTask()) {
                                        Log.d(TAG, "retry download task for "
                                                + (task == null ? "Empty" : task.toString())
                                                + " at "
                                                + Thread.currentThread().toString());
                                        bContinue = true;
                                    } else {
                                        onTaskFailure(task);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } finally {
                    // 线程已中断则结束；需要重试则继续下一轮
                    if (!Thread.currentThread().isInterrupted() && ifRun.get()) {
                        if (!bContinue) {
                            if (isSuccess) {
                                onTaskSuccess(task);
                            }
                            if (task != null) {
                                synchronized (downloadTaskStack) {
                                    downloadingTaskStack.remove(getTaskUUID(task));
                                }
                            }
                        } else {
                            // With bContinue set, this starts the next attempt with runTimes
                            // raised by one.
                            continue;
                        }
                    } else {
                        // Reached on an interrupt or a cleared ifRun. This leaves the loop for
                        // onInterrupt and leaves the running entry to the caller's finally.
                        break;
                    }
                }
                // Reached after success, a handled exception or a final failure; the finally has
                // already cleaned up.
                return;
            }
            onInterrupt(task);
        } else {
            if (DEBUG) {
                Log.d(TAG, ">>>>> ignore task "
                        + (task == null ? "Empty" : task.toString())
                        + " at " + Thread.currentThread().toString());
            }
        }
    }

    /**
     * The getter and setter read and write the cap without a lock. A new value applies from the
     * next add.
     */
    public int getmMaxTaskCount() {
        return maxTaskCount;
    }

    public void setmMaxTaskCount(int mMaxTaskCount) {
        this.maxTaskCount = mMaxTaskCount;
    }

    /**
     * Counts pending tasks only, not those running.
     */
    public int getDownloadTaskStackSize() {
        synchronized (downloadTaskStack) {
            return downloadTaskStack.size();
        }
    }

    /**
     * Does not resize the semaphore that exists now. The permit count changes only when a new
     * worker starts, although the ThreadPool path reads the new value at once.
     */
    public synchronized void setMaxConcurrentTaskCount(int maxConcurrentTaskCount) {
        Log.d(TAG, "setMaxConcurrentTaskCount to " + maxConcurrentTaskCount);
        this.maxConcurrentTaskCount = maxConcurrentTaskCount;
    }

    public synchronized int getMaxConcurrentTaskCount() {
        return this.maxConcurrentTaskCount;
    }

}
