/*
 * Shows database query-filter results as single-line text rows. Each constructor fills the list
 * once from the current database, with or without a date range, and records its size. When the
 * query word is empty, the list starts empty instead. clearData later drops the list, after which
 * getCount falls back to that recorded size.
 */
package com.prinetor.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.util.ArrayList;
import java.util.List;

public class QueryFilterListAdapter extends BaseAdapter
{
	protected Activity activity;
	protected List<String> queryFilterList;
	private String queryword;
	/**
	 * Size of the list at construction, kept as getCount's answer once clearData has set the list
	 * to null.
	 */
	private int listSizeOld;

	private final static String tag = "QueryFilterListAdapter";

	public QueryFilterListAdapter(Activity activity, String queryword)
	{
		this.activity = activity;
		this.queryword = queryword;
		if (TextUtils.isEmpty(queryword))
			queryFilterList = new ArrayList<String>();
		else
			queryFilterList = PrineTorApplication.miocrawlerDBManager.currentDB.queryFilter(this.queryword);
		listSizeOld = queryFilterList.size();
	}

	public QueryFilterListAdapter(Activity activity, String queryword, long startDate, long endDate)
	{
		this.activity = activity;
		this.queryword = queryword;
		if (TextUtils.isEmpty(queryword))
			queryFilterList = new ArrayList<String>();
		else
			queryFilterList = PrineTorApplication.miocrawlerDBManager.currentDB.queryFilterWithDate(this.queryword,
					startDate, endDate);
		listSizeOld = queryFilterList.size();
	}

	@Override
	public int getCount()
	{
		int res = listSizeOld;
		try
		{
			res = queryFilterList == null ? listSizeOld : queryFilterList.size();
		}
		catch (Exception e)
		{
			Log.e(tag, "getCount()", e);
		}

		return res;
	}

	@Override
	public String getItem(int arg0)
	{
		String res = null;
		try
		{
			// Out-of-range positions and a null list give null instead of throwing; after
			// clearData every position gives null.
			res = (queryFilterList == null || arg0 >= queryFilterList.size() || arg0 < 0) ? null : queryFilterList
					.get(arg0);
		}
		catch (Exception e)
		{
			Log.e(tag, "getItem()", e);
		}

		return res;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2)
	{
		View res;
		try
		{
			if (view == null)
			{
				view = activity.getLayoutInflater().inflate(R.layout.search_result_list_item,
						null);
			}
			String filter = getItem(position);
			TextView textView=(TextView)view.findViewById(R.id.queryList);
			textView.setText(filter);
			textView.setSingleLine(true);
			// setMinHeight takes pixels, so 60 is a raw pixel height, not scaled for screen
			// density.
			textView.setMinHeight(60);
		}
		catch (Exception e)
		{
			// A failed bind still returns the view, partly filled, or null if inflation itself
			// failed.
			Log.e("QueryFilterListAdapter", "getView --> " + position, e);
		}
		res = view;
		return res;
	}

	/**
	 * Clears and then drops the list, then asks the VM for a garbage collection; getCount keeps
	 * answering with listSizeOld.
	 */
	public void clearData()
	{
		if (queryFilterList != null)
		{
			Log.d(tag, "clear Data size == " + queryFilterList.size());
			queryFilterList.clear();
			queryFilterList = null;
		}
		System.gc();
	}

}
