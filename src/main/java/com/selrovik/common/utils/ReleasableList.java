/*
 * A List that also carries a dirty flag, acquire and release calls, an int from getSemaphore and a
 * timeout-based expiry test.
 */
package com.selrovik.common.utils;

import java.util.List;

public interface ReleasableList<E> extends List<E> {

    void setDirty(boolean isDirty);

    boolean isDirty();

    void acquire();

    void release();

    int getSemaphore();

    boolean isExpired(long timeout);
}
