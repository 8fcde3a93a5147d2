/*
 * Loads a whole result list into memory on first use and then exposes it as a java.util.List. The
 * first call to loadList asks the subclass's doGetList for the rows and converts each one with
 * toCache. It keeps the converted items in an ArrayList. Every List method goes through loadList,
 * so any of them can trigger that load. After that they all read or change the in-memory list
 * only, and nothing reloads it from the database.
 */
package com.prinetor.pagerecord;

import android.database.sqlite.SQLiteDatabase;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.DeviceDBManager;
import com.prinetor.model.Cache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class CacheRecord<E extends Cache> extends BaseDatabaseService implements java.util.List {
    private static final String tag = "CacheRecord";
    public static String THIS_FOLDER_NAME = PrineTorApplication.getInstance().getResources().getString(
            R.string.Pictures_In);

    protected final NasDevice device;
    protected final DeviceDBManager deviceDBManager;
    protected CacheAgentManager cacheManger = CacheAgentManager.getInstance();
    /**
     * Read from the device and available to subclasses when they build items.
     */
    public final int technolegyType;

    private List<E> list;

    public CacheRecord(final NasDevice device) {
        this.device = device;
        this.deviceDBManager = device.getDeviceDatabase();
        this.technolegyType = device.technolegyType;
    }

    public synchronized List<E> loadList() {
        // The list is assigned before doGetList runs, so if that call throws, later calls get the
        // empty list instead of trying again.
        if (list == null) {
            list = new ArrayList<E>();
            List<PhotoFile> photos = doGetList();
            for (PhotoFile item : photos) {
                E cache = toCache(item);
                list.add(cache);
            }
        }
        return list;
    }

    @Override
    protected Object execute(SqlTask task) {
        return deviceDBManager.execute(task);
    }

    @Override
    protected SQLiteDatabase openSQLiteDatabase() {
        return deviceDBManager.openSQLiteDatabase();
    }

    protected abstract E toCache(PhotoFile photoFile);

    protected abstract List<PhotoFile> doGetList();

    protected String getTranscode(boolean isBig) {
        if (isBig) {
            return cacheManger.bigTransCode;
        }
        // Every request that is not large gets this fixed small transcode.
        return "tn96s1";
    }

    /********************************************************
     * 
     * List methods
     * 
     ********************************************************/
    @Override
    public boolean add(Object cache) {
        // Changes only the in-memory list; the database is not written.
        return ((List<E>) loadList()).add((E) cache);
    }

    @Override
    public void add(int location, Object cache) {
        ((List<E>) loadList()).add(location, (E) cache);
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

    @Override
    public E get(int location) {
        E cache = null;
        try {
            // An index out of range is logged at info level and gives null instead of an
            // exception.
            cache = (E) loadList().get(location);
        } catch (Exception e) {
            Log.i(tag, e.getMessage());
            cache = null;
        }

        return cache;
    }

    @Override
    public int indexOf(Object object) {
        return loadList().indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return loadList().isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // Returns the ArrayList's own iterator, so changing the list during iteration fails the
        // way ArrayList does.
        return loadList().iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return loadList().lastIndexOf(object);
    }

    @Override
    public ListIterator<E> listIterator() {
        return loadList().listIterator();
    }

    @Override
    public ListIterator listIterator(int location) {
        return loadList().listIterator(location);
    }

    @Override
    public E remove(int location) {
        return (E) loadList().remove(location);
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
    public Object set(int location, Object object) {
        return ((List<E>) loadList()).set(location, (E) object);
    }

    @Override
    public List<E> subList(int start, int end) {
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
        // Calling this loads the full list if it is not loaded yet.
        return loadList().size();
    }
}
