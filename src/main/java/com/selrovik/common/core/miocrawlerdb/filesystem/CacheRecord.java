/*
 * Turns a database query into a List that loads itself on first use. On first access, loadList
 * calls the subclass's doGetList, passes each row through toCache and keeps the results in an
 * in-memory ArrayList. After that, every List method works on that loaded list. Database work
 * (execute, openSQLiteDatabase) goes to the MiocrawlerDatabase given to the constructor.
 * Subclasses also get the device, the thumbnail transcode choice and the search filter from here.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.sqlite.SQLiteDatabase;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.BaseDatabaseService;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Lazily loaded list backed by a database query.
 * 
 * @param <T> element type
 */
public abstract class CacheRecord<T> extends BaseDatabaseService implements List<T> {
    private static final String tag = "CacheRecord";
    /**
     * Backing list, null until the first loadList call. Only loadList assigns it, so once loaded
     * it stays the same instance for the life of this object.
     */
    private List<T> list;

    protected final MiocrawlerDatabase miocrawlerDatabase;
    protected final Device device;
    /** device technology type **/
    public final String technolegyType;
    /** transcode value for large thumbnails **/
    private String m_bigTransCode;
    /** label prefixed to the entry for the current folder itself **/
    public String THIS_FOLDER_NAME;

    public CacheRecord(Device device, MiocrawlerDatabase miocrawlerDatabase,
            String tHIS_FOLDER_NAME, String bigTrancode, SearchFilterInterface searchFilterInterface) {
        this.device = device;
        this.miocrawlerDatabase = miocrawlerDatabase;
        // The device and its deviceType must be non-null, because the technology type is read here
        // at construction.
        this.technolegyType = device.deviceType.technologyType;
        this.m_bigTransCode = bigTrancode;
        this.THIS_FOLDER_NAME = tHIS_FOLDER_NAME;
        this.searchFilterInterface = searchFilterInterface;
    }

    /**
     * subclass should implement the method to get real list
     * 
     * @return list
     */
    protected abstract List<T> doGetList();

    /**
     * if there is really cached something, override this
     * 
     * @param t object
     * @return t cached object
     */
    protected T toCache(T t) {
        // nothing to cache.
        return t;
    }

    /**
     * Search conditions that subclasses read when they build their queries.
     */
    protected SearchFilterInterface searchFilterInterface;

    /**
     * Synchronized so that two threads cannot both see a null list and query twice. The list is
     * assigned before doGetList runs. If doGetList throws, later calls get back the empty list and
     * do not query again. An empty query result also counts as loaded.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<T> loadList() {
        if (list == null) {
            list = new ArrayList<T>();
            List<T> photos = doGetList();
            for (T photoFile : photos) {
                T t = toCache(photoFile);
                list.add(t);
            }
        }
        return list;
    }

    @Override
    protected Object execute(SqlTask<?> sqlTask) {
        return miocrawlerDatabase.execute(sqlTask);
    }

    @Override
    protected SQLiteDatabase openSQLiteDatabase() {
        return miocrawlerDatabase.openSQLiteDatabase();
    }

    /**
     * Passing true returns the big transcode given to the constructor. Passing false returns the
     * fixed small transcode.
     */
    protected String getTranscode(boolean b) {
        String transcode = "tn96s1";
        transcode = b ? m_bigTransCode : transcode;
        return transcode;
    }

    /**
     * Each List method from here on calls loadList first, so even size() or isEmpty() can run the
     * database query. Mutations change only the in-memory list, never the database.
     */
    @Override
    public boolean add(T object) {
        return loadList().add(object);
    }

    @Override
    public void add(int location, T object) {
        loadList().add(location, object);
    }

    @Override
    public boolean addAll(Collection collection) {
        return loadList().addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection collection) {
        return loadList().addAll(location, collection);
    }

    @Override
    public void clear() {
        loadList().clear();
    }

    @Override
    public boolean contains(Object object) {
        return loadList().contains(object);
    }

    @Override
    public boolean containsAll(Collection collection) {
        return loadList().containsAll(collection);
    }

    /**
     * Unlike the other accessors, failures are caught here. For example, get(5) on a 3-element
     * list logs the exception message and returns null instead of throwing.
     */
    @Override
    public T get(int location) {
        T t = null;
        try {
            t = loadList().get(location);
        } catch (Exception e) {
            Log.i(tag, e.getMessage());
        }
        return t;
    }

    @Override
    public int indexOf(Object object) {
        return loadList().indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return loadList().isEmpty();
    }

    /**
     * The iterator comes from the backing ArrayList. Changing this list during iteration, other
     * than through the iterator itself, fails with ConcurrentModificationException.
     */
    @Override
    public Iterator<T> iterator() {
        return loadList().iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return loadList().lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return loadList().listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return loadList().listIterator(location);
    }

    @Override
    public T remove(int location) {
        return loadList().remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return loadList().remove(object);
    }

    @Override
    public boolean removeAll(Collection collection) {
        return loadList().removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        return loadList().retainAll(collection);
    }

    @Override
    public T set(int location, T object) {
        return loadList().set(location, object);
    }

    /**
     * The returned view is backed by the loaded list, so changes through it show up here.
     */
    @Override
    public List<T> subList(int start, int end) {
        return loadList().subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return loadList().toArray();
    }

    @Override
    public Object[] toArray(Object[] array) {
        return loadList().toArray(array);
    }

    @Override
    public int size() {
        return loadList().size();
    }
}
