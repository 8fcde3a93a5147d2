/*
 * Queues items from any thread and drains them on one background worker. add() offers the item,
 * then hands a Runnable to WorkDistributor only when isRunning flips from false to true, so at
 * most one worker is launched at a time. The worker loops in doProcess(): it optionally discards
 * the oldest items beyond maxProcessingCapacity, blocks on take() and passes each item to the
 * subclass's process(). isInitialized is shared state: add() sets it, stop() clears it to end the
 * loop, and setQueue() is allowed only while it is false. The worker's finally block clears
 * isRunning so a later add() can launch a new worker.
 */
package com.prinetor.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Automatically start a new thread to process data enqueue when any item is in a queue.
 * Only one working thread runs at a time.
 *
 * @param <E> The type of elements that are expected to process here
 */
public abstract class AutoProcesser<E> {
    private static final String tag = "AutoProcesser";
    /**
     * Unbounded by default, so offer() in add() never lacks room; a bounded queue passed in can
     * refuse items, and offer() then drops them without an exception.
     */
    private BlockingQueue<E> queue = new LinkedBlockingQueue<E>();//default queue
    //once initialized, forbidden to change the queue e.g. setQueue()
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * True from the successful compareAndSet in launchThreadIfNeeded until the worker's finally
     * block runs, which is what keeps a second worker from starting.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Zero disables trimming; any positive value is the most items left waiting when the worker is
     * about to take the next one.
     */
    private int maxProcessingCapacity = 0;//no limitation
    
    public AutoProcesser() {}
    /**
     * @param queue  The queue used to store the items.
     * @param MaxProcessingCapacity Used to abandon the old items according to the queue
     *                              size even it's not processed. 0 means unlimited.
     */
    public AutoProcesser(BlockingQueue<E> queue, int MaxProcessingCapacity) {
        this.queue = queue;
        maxProcessingCapacity  = MaxProcessingCapacity;
    }
    
    /**
     * @return a local reference to the protected queue
     */
    synchronized public BlockingQueue<E> getQueue() {
        return queue;
    }
    
    /**
     * change the default queue
     * @param queue The one to replace the default<br>
     * NOTE: must set in the very beginning and cannot be updated after the processor
     * has being initialized(there is at least one item added to the queue).
     * @throws <code>RuntimeException</code> if has being initialized.
     */
    public void setQueue(BlockingQueue<E> queue) {
        // Once add() has run, the worker may be waiting on the current queue, so replacing it is
        // refused; after stop() the flag is false again and a new queue is accepted.
        if (isInitialized.get()) throw new RuntimeException();
        this.queue = queue;
    }
    
    /**
     * Try to add the element to the queue.
     * NOTE:launch a new thread to process the elements if there is no one.
     * @param e
     */
    public void add(E e) {
        isInitialized.compareAndSet(false,true);//now it's been initialized
        queue.offer(e);//insert data to the end of the queue
        launchThreadIfNeeded();//start a working thread if none exists
    }
    
    /**
     * Launch a working thread to take the elements from begin of the queue, 
     * then process the taken element.
     * NOTE: keep ONLY ONE thread running.
     */
    private void launchThreadIfNeeded() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    doProcess();
                } catch (Exception e) {
                    Log.e(tag, "launchThreadIfNeeded", e);
                } finally {
                    if (isRunning!=null)
                        isRunning.set(false);
                }
            }
        };
        // Only the caller that flips the flag starts a worker; concurrent add() calls that lose
        // the race leave their item for the running worker to take.
        if (isRunning.compareAndSet(false, true)) {
            WorkDistributor.getSingleton().doWork(r);
        }
    }
    
    private void doProcess() {
        // stop() is seen only here, before each take, so a worker already blocked in take() keeps
        // waiting until another item arrives.
        while (isInitialized() && !Thread.currentThread().isInterrupted()) {
            E e=null;
            try {
                // Trimming discards the oldest items: with a capacity of 3 and 5 waiting, two are
                // taken and dropped, then the third oldest is taken for processing, leaving 2
                // queued.
                if (0!=maxProcessingCapacity) {
                    while (queue.size()>maxProcessingCapacity)
                        queue.take();
                }
                e = queue.take();
                if (null == e) break;//no element taken, thread close self.
            } catch (InterruptedException ie) {
                // Interruption ends the loop; the finally block in run() then resets isRunning.
                break;
            }
            // process() runs outside the try, so a RuntimeException from it leaves doProcess, is
            // logged by run(), and ends this worker until the next add().
            process(e);
        }
    }
    
    /**
     * callback when the next data in queue is tried to be processed.
     * YOU SHOULD:<br>
     * 1. NOT call this method YOURSELF, it's designed to be called internal.<br>
     * 2. implement this method if you want to add customized process.<br>
     * @param e The item to process in the queue
     */
    abstract protected void process(E e);
    
    /**
     * @return true if the Processer has being initialized(good to start)
     */
    public boolean isInitialized() {return isInitialized.get();}
    
    /**
     * Finish all working immediately, items in the queue will be kept there.
     *  Can be enrolled again by just <code>add()</code> items.
     *  NOTE: Still Processing current item before end the current thread.
     */
    public void stop() {isInitialized.set(false);}
    /**
     * remove the designated element from the queue
     * @param e
     * @return true if the element was removed
     */
    public boolean remove(E e) {return queue.remove(e);}
}
