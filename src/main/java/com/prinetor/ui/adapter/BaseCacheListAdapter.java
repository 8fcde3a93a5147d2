/*
 * Abstract list adapter that draws rows from a list of items. Subclasses decide how a row is
 * filled, which parent view to search and how a download is queued. Each getView overload fills a
 * row, tags the row with its item and may queue a download. Finished items come back through
 * sendRefreshView, whose Handler finds the matching visible rows and refills them in place without
 * redrawing the whole list. Replacing or emptying the list is posted to the UI thread and followed
 * by notifyDataSetChanged.
 */
package com.prinetor.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.ui.widget.DevicesItemView;

import java.util.List;

public abstract class BaseCacheListAdapter<T> extends BaseAdapter {

	private static final String tag = "BaseCacheListAdapter";

	/**
	 * Backing list, which may be null; in that case getCount is 0 and getItem gives null.
	 * setCaches and notifyDataChanged replace it on the UI thread.
	 */
	private List<T> caches;

	protected Activity activity;

	public BaseCacheListAdapter(Activity activity, List<T> caches) {
		this.activity = activity;
		this.caches = caches;
	}

	protected abstract void addDownloadTask(T t);

	protected abstract void addDownloadTaskToLast(T t);

	/**
	 * Matches rows by their tag, which the getView overloads set to the row's item, so equals on T
	 * decides the match. With no parent view it returns null.
	 */
	public View getViewByItem(View parentView, T t) {
		return parentView != null ? parentView.findViewWithTag(t) : null;
	}

	/**
	 * Returns true when the item still needs a download, but only the Class overload of getView
	 * acts on that result.
	 */
	protected abstract boolean fillView(View view, T t);

	protected abstract View getParentView();

	/**
	 * The default Handler is bound to the looper of the thread that built the adapter, so the
	 * refill runs there and not on the caller's thread.
	 */
	public void sendRefreshView(List<T> caches) {
		Message mesg = new Message();
		mesg.obj = caches;
		handler.sendMessage(mesg);
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				List<T> caches = (List<T>) msg.obj;
				View parentView = BaseCacheListAdapter.this.getParentView();
				// For a ListView of PhotoFiles, one item refills every visible row whose path is a
				// folder prefix of the item's path. Otherwise only the row tagged with the item is
				// refilled.
				for (T f : caches) {
					if (parentView instanceof ListView && f instanceof PhotoFile) {
						// PhotoFiles whose transcode differs from this value are logged and
						// skipped for ListView rows.
						if (!"tn96s1".equalsIgnoreCase(((PhotoFile) f).getTranscode())) {
							Log.e(tag, "==== wrong transcode in ListView: " + ((PhotoFile) f).getTranscode());
							continue;
						}
						ListView listView = (ListView) parentView;
						int count = listView.getChildCount();
						for (int i = 0; i < count; i++) {
							View v = listView.getChildAt(i);
							// The added "/" makes the match work by folder: a row path "/a"
							// becomes "/a/", which matches "/a/b.jpg" but not "/ab.jpg". A root
							// path "/" would become "//", so it is reset to "/", which matches
							// every path.
							String path = ((PhotoFile) v.getTag()).getVirtualPath() + "/";
							if (StringUtils.isEquals(path, "//"))
								path = "/";
							if (((PhotoFile) f).getVirtualPath().startsWith(path)) {
								fillView(v, f);
							}
						}
					} else {
						View v = getViewByItem(parentView, f);
						if (v != null && f != null) {
							fillView(v, f);
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}

	};

	@Override
	public synchronized int getCount() {
		try {
			return caches != null ? caches.size() : 0;
		} catch (Exception e) {
			Log.e(tag, "getCount", e);
			return 0;
		}
	}

	@Override
	public synchronized T getItem(int position) {
		try {
			return caches != null ? caches.get(position) : null;
		} catch (Exception e) {
			Log.e(tag, "getItem --> " + position, e);
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses convertView or inflates resourceId with no parent. For any non-null item it queues a
	 * download whatever fillView returned. The tag is set after the fill, so during fillView the
	 * row still carries its previous item.
	 */
	public View getView(int position, View convertView, ViewGroup parent, int resourceId) {
		View itemView = convertView;
		try {
			if (itemView == null) {
				itemView = activity.getLayoutInflater().inflate(resourceId, null);
			}
			T t = getItem(position);
			if (t != null) {
				fillView(itemView, t);

				itemView.setTag(t);
				addDownloadTask(t);
			}
		} catch (Exception e) {
			Log.e(tag, "getView --> " + position, e);
		}
		return itemView;
	}

	/**
	 * Same flow as above, but it builds a DevicesItemView when there is no view to reuse. It
	 * queues a download only when fillView reports that one is needed.
	 */
	public View getView(int position, View convertView, ViewGroup parent, Class<?> viewClass) {
		View itemView = convertView;
		try {
			if (itemView == null) {
				itemView = new DevicesItemView(activity);
			}
			T t = getItem(position);
			if (t != null) {
				boolean needDonwload = fillView(itemView, t);
				if (needDonwload) {
					addDownloadTask(t);
				}
				itemView.setTag(t);
			}
		} catch (Exception e) {
			Log.e(tag, "getView --> " + position, e);
		}
		return itemView;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public synchronized List<T> getCaches() {
		return caches;
	}

	/**
	 * The swap runs later on the UI thread. The old list is cleared first, which also empties
	 * whoever else holds it. Passing the current list back in keeps its data.
	 */
	public synchronized void setCaches(List<T> vcaches) {
		final List<T> c = vcaches;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (caches != null && caches != c) {
						caches.clear();
					}
					caches = c;
					notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(tag, "setCaches error >>", e);
				}
			}
		});
		
	}

	/**
	 * On the UI thread, runOnUiThread runs the clear at once. From another thread the clear is
	 * queued, so the gc request below can run before the list is emptied.
	 */
	public void clearData() {
		/*** used for GC */
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (caches != null) {
						caches.clear();
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					Log.e(tag, "clearData error >>", e);
				}
			}

		});
		System.gc();
	}

	/**
	 * Same swap as setCaches: the old list is cleared unless it is the same instance, then
	 * replaced and redrawn on the UI thread.
	 */
	public void notifyDataChanged(List<T> vc) {
		final List<T> c = vc;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (caches != null && caches != c) {
						caches.clear();
					}
					caches = c;
					notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(tag, "notifyDataChanged error >>", e);
				}
			}

		});
	}

}
