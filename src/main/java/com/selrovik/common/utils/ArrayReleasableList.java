/*
 * An ArrayList that also holds the folder path it was read from, its creation time, a dirty flag
 * and a use count. Callers pair each acquire with a release. isExpired weighs the flag and the
 * list's age together, so one call covers both ways a listing goes stale.
 */
package com.selrovik.common.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The listing of one folder. It expires once marked dirty or when older than the timeout asked
 * about, and counts the users holding it through acquire and release.
 */
public class ArrayReleasableList<E> extends ArrayList<E> implements ReleasableList<E> {
    private static final long serialVersionUID = 1L;

    private final String fullPath;
    /**
     * Set once when the list is built; isExpired measures the list's age in milliseconds from this
     * value.
     */
    private final long createdTime = System.currentTimeMillis();
    /**
     * It is volatile because setDirty and isExpired are not synchronized, so a flag set on one
     * thread is seen by the next check on another thread.
     */
    private volatile boolean dirty;
    /**
     * Guarded by the instance lock; acquire, release and getSemaphore are the only methods that
     * touch it.
     */
    private int semaphore;

    public ArrayReleasableList(String fullPath) {
        this.fullPath = fullPath;
    }

    public ArrayReleasableList(String fullPath, Collection<? extends E> items) {
        super(items);
        this.fullPath = fullPath;
    }

    @Override
    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public synchronized void acquire() {
        semaphore++;
    }

    /**
     * The count never drops below 0.
     */
    @Override
    public synchronized void release() {
        if (semaphore > 0) {
            semaphore--;
        }
    }

    @Override
    public synchronized int getSemaphore() {
        return semaphore;
    }

    /**
     * True when dirty, or when the list was made more than timeout milliseconds ago.
     */
    @Override
    public boolean isExpired(long timeout) {
        // A list made 5000 ms ago is expired for a timeout of 3000 but not for 10000, unless it is
        // dirty.
        return dirty || System.currentTimeMillis() - createdTime > timeout;
    }

    /**
     * The folder path and the item count, e.g. "/Public (12 items)".
     */
    @Override
    public String toString() {
        return fullPath + " (" + size() + " items)";
    }
}
