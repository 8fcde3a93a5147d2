/*
 * Keeps a process-wide registry of bitmaps, lists, maps and BaseCacheListAdapter instances so they
 * can all be emptied in one call. Callers get the singleton, register objects through the add
 * overloads, and later call clear, which empties or recycles each one and then drops every entry.
 * The registry is a WeakHashMap, so it holds no object alive by itself. Every public method is
 * synchronized on the instance, so registering and clearing never interleave.
 */
package com.prinetor.core;

import android.graphics.Bitmap;

import com.prinetor.ui.adapter.BaseCacheListAdapter;
import com.prinetor.util.Log;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MemoryManager
{

    private static final String tag = "MemoryManager";

    private static MemoryManager instance;
    /**
     * Static but created only inside getInstance; add and clear are reachable only through the
     * instance, so the map exists by then. Keys are compared with equals, so a List or Map equal
     * in content to one already held counts as present and is not added again.
     */
    private static Map<Object, Integer> memoryObjectMap;
    private static Integer index;

    private MemoryManager()
    {
    }

    public static synchronized MemoryManager getInstance()
    {
        if (instance == null)
        {
            memoryObjectMap = new WeakHashMap<Object, Integer>();
            instance = new MemoryManager();
            index = new Integer(0);
        }
        return instance;
    }

    public synchronized void add(Bitmap bimap)
    {
        if (!memoryObjectMap.containsKey(bimap))
        {
            Log.d(tag, "add bimap to memory manager " + index + " : " + bimap);
            memoryObjectMap.put(bimap, index);
        }
    }

    public synchronized void add(List<?> list)
    {
        if (!memoryObjectMap.containsKey(list))
        {
            Log.d(tag, "add list to memory manager " + index + " : " + list);
            memoryObjectMap.put(list, index);
        }
    }

    public synchronized void add(Map<?, ?> map)
    {
        if (!memoryObjectMap.containsKey(map))
        {
            Log.d(tag, "add map to memory manager " + index + " : " + map);
            memoryObjectMap.put(map, index);
        }
    }

    public synchronized void add(BaseCacheListAdapter listAdapter)
    {
        if (!memoryObjectMap.containsKey(listAdapter))
        {
            Log.d(tag, "add BaseCacheListAdapter to memory manager " + index + " : " + listAdapter);
            memoryObjectMap.put(listAdapter, index);
        }
    }

    public synchronized void clear()
    {

        // Each entry is handled in its own try block, so an exception from one object is logged
        // and the remaining objects are still cleared.
        for (Map.Entry<Object, Integer> map : memoryObjectMap.entrySet())
        {
            try
            {
                Object object = map.getKey();
                Integer mindex = map.getValue();

                if (object != null)
                {
                    if (object instanceof List<?>)
                    {
                        Log.d(tag, "clear list " + mindex + " : " + object);
                        ((List<?>) object).clear();
                    }
                    else if (object instanceof Map)
                    {
                        Log.d(tag, "clear Map " + mindex + " : " + object);
                        ((Map) object).clear();
                    }
                    else if (object instanceof BaseCacheListAdapter)
                    {
                        Log.d(tag, "clear BaseCacheListAdapter " + mindex + " : " + object);
                        ((BaseCacheListAdapter) object).clearData();
                    }
                    else if (object instanceof Bitmap)
                    {
                        Log.d(tag, "clear Map " + mindex + " : " + object);
                        Bitmap b = (Bitmap) object;
                        // A bitmap already recycled elsewhere is left alone.
                        if (!b.isRecycled())
                        {
                            b.recycle();
                        }

                    }
                }
            }
            catch(Exception e)
            {
                Log.e(tag, "", e);
            }
        }
        // Entries are removed only after every object has been emptied; System.gc only requests a
        // collection.
        memoryObjectMap.clear();
        System.gc();
    }
}
