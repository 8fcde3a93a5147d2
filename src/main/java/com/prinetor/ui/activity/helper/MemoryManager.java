/*
 * Tracks bitmaps, lists, maps and cache list adapters that callers register, so that one clear()
 * call can release them all together. On clear, lists and maps are emptied, adapters have their
 * data cleared and bitmaps are recycled. The singleton creates its WeakHashMap on the first
 * getInstance() call, and every method is synchronized on the instance. Keys are held weakly, so a
 * registered object that nothing else references can be collected and simply drops out of the
 * registry.
 */
package com.prinetor.ui.activity.helper;

import android.graphics.Bitmap;

import com.selrovik.common.utils.Log;
import com.prinetor.ui.adapter.BaseCacheListAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class MemoryManager {
	private static final String tag="MemoryManager";
	private static MemoryManager instance;
	/**
	 * Key lookup uses equals and hashCode, so a list or map equal in content to one already
	 * registered is not added again; for example, a second empty list is skipped.
	 */
	private static Map<Object, Integer> memoryObjectMap=null;
	private static Integer index;
	
	private MemoryManager()
	{
		
	}
	
	public static synchronized MemoryManager getInstance()
	{
		if(instance==null)
		{	
			memoryObjectMap=new WeakHashMap<Object, Integer>();
			instance=new MemoryManager();
			index=new Integer(0);
			
		}
		return instance;
	}
	
	public synchronized void add(Bitmap bimap)
	{
		if(memoryObjectMap.containsKey(bimap)==false)
		{
			Log.d(tag, "add bimap to memory manager "+index+" : "+bimap);
			memoryObjectMap.put(bimap, index);
		}
	}
	
	public synchronized void add(List<?> list)
	{
		if(memoryObjectMap.containsKey(list)==false)
		{
			Log.d(tag, "add list to memory manager "+index+" : "+list);
			memoryObjectMap.put(list, index);
		}
	}
	
	public synchronized void add(Map<?, ?> map)
	{
		if(memoryObjectMap.containsKey(map)==false)
		{
			Log.d(tag, "add map to memory manager "+index+" : "+map);
			memoryObjectMap.put(map, index);
		}
	}
	
	public synchronized void add(BaseCacheListAdapter<?> listAdapter)
	{
		if(memoryObjectMap.containsKey(listAdapter)==false)
		{
			Log.d(tag, "add BaseCacheListAdapter to memory manager "+index+" : "+listAdapter);
			memoryObjectMap.put(listAdapter, index);
		}
	}
	
	/**
	 * Each entry is handled in its own try block, so an object that throws is logged and the
	 * remaining entries are still released. After the loop the registry is emptied and a garbage
	 * collection is requested.
	 */
	public synchronized void clear()
	{
		for(Iterator<Entry<Object, Integer>> it=memoryObjectMap.entrySet().iterator();it.hasNext();)
		{
			try{
				Entry<Object, Integer> entry=it.next();
				
				Object obj=entry.getKey();
				Integer index=entry.getValue();
				
				if(obj!=null)
				{
					if(obj instanceof List)
					{
						Log.d(tag, "clear list "+index+" : "+obj);
						((List<?>)obj).clear();
					}
					else if(obj instanceof Map)
					{
						Log.d(tag, "clear Map "+index+" : "+obj);
						((Map<?,?>)obj).clear();
					}
					else if(obj instanceof BaseCacheListAdapter)
					{
						Log.d(tag, "clear BaseCacheListAdapter "+index+" : "+obj);
						((BaseCacheListAdapter<?>)obj).clearData();
					}
					else if(obj instanceof Bitmap)
					{
						Log.d(tag, "clear Map "+index+" : "+obj);
						Bitmap bitmap=(Bitmap)obj;
						if(!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
			}catch(Exception ex)
			{
				Log.e(tag, "", ex);
			}
		}	
		
		memoryObjectMap.clear();
		System.gc();
	}
}
