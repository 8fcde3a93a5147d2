/*
 * Eviction uses LinkedHashMap's access order and its removeEldestEntry hook; a few methods add
 * locking on top. maxSize is fixed when the cache is built.
 */
package com.selrovik.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries: putting one more drops the entry least recently read or
 * written. get, put, clear and getAll lock on the cache itself, so callers may also synchronize on
 * it to iterate entrySet.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(int maxSize) {
        // The third argument, true, orders entries by access, so every read or write moves the
        // entry to the end and the head is the least recently used.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insert: with maxSize 2, putting a third key drops the head.
        return size() > maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        // Synchronized because, in access order, even a get relinks the entry.
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    /**
     * A snapshot of the entries, least recently used first; later changes to the cache do not
     * show in it.
     */
    public synchronized Collection<Map.Entry<K, V>> getAll() {
        return new ArrayList<Map.Entry<K, V>>(entrySet());
    }
}
