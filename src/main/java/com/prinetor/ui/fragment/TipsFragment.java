/*
 * Shows a tips page through the WebFragment machinery. getHtmlString builds the HTML from a raw
 * template by filling in tip headings, localized tip texts and links. The overrides mark the
 * content as local, so NetworkCheckRunnable skips its network probe, and they also enable zoom and
 * set a 150% initial scale. The hosting FragmentActivity is cached on attach or later in
 * getMainActivity, and finish uses it to remove the fragment.
 */
package com.prinetor.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends WebFragment {
	
	private static final String tag = "TipsActivity";
	
	private static final String TIP_HTML_TAG_NO = "###WDPHOTOS_NO###";
	
	private static final String TIP_HTML_TAG_TEXT = "###WDPHOTOS_TEXT###";
	
	private static final String TIP_HTML_TAG_LINK = "###WDPHOTOS_LINK###";
	
	private FragmentActivity activity;
	
	 public static final TipsFragment  newInstance(){	
		 TipsFragment f = new TipsFragment();	
		 return f;	 
	 }

	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the first FragmentActivity seen; later attaches do not replace it.
		if (this.activity == null && activity instanceof FragmentActivity) {
			this.activity = (FragmentActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the parent setup throws, the error is logged and the fragment removes itself.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
			finish();
		}
	}

	@Override
	public void finish() {
		// The cast requires getMainActivity to return a FragmentActivity.
		FragmentManager fm = ((FragmentActivity) getMainActivity()).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(this);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
	}
	
	@Override
	protected String getUrl() {
		return PrineTorApplication.getInstance().getBaseURL();
	}

	@Override
	protected String getHtmlString() {
		// Texts are used in this order, one per line that holds the text placeholder; the list
		// holds twelve entries.
		List<String> tipsList = new ArrayList<String>();
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_1_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_2_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_2_extra_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_3_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_4_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_4_extra_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_5_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_6_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_7_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_8_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_9_key));
		tipsList.add(PrineTorApplication.getInstance().getString(R.string.tips_item_11_key));
		
		// Links are used in order, one per line that holds the link placeholder; only two exist.
		List<String> linksList = new ArrayList<String>();
		linksList.add(PrineTorApplication.getInstance().getString(R.string.tips_link_1));
		linksList.add(PrineTorApplication.getInstance().getString(R.string.tips_link_3));
		
		// Fill the number, text and link placeholders of the raw tips page
		InputStream input = getResources().openRawResource(R.raw.tips);
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(input));
			String line;
			int loopIndex = 0, linkIndex = 0, tagNo = 0;
			while ((line = br.readLine()) != null) {
				if (line.contains(TIP_HTML_TAG_NO)) {
					while (line.contains(TIP_HTML_TAG_NO)) {
						// String.replace swaps every occurrence at once, so tagNo advances once
						// per line and all headings on that line share a number; the third such
						// line gets String.format(Tip, 3).
						line = line.replace(TIP_HTML_TAG_NO, String.format(getString(R.string.Tip), (tagNo + 1)));
						++tagNo;
					}
				}
				if (line.contains(TIP_HTML_TAG_TEXT)) {
					while (line.contains(TIP_HTML_TAG_TEXT)) {
						// When the template asks for more than twelve texts, the page built so far
						// is returned, and the current line and everything after it are dropped.
						if (loopIndex == tipsList.size()) {
							return sb.toString();
						}
						line = line.replace(TIP_HTML_TAG_TEXT, tipsList.get(loopIndex));
						++loopIndex;
					}
				}
				if (line.contains(TIP_HTML_TAG_LINK)) {
					while (line.contains(TIP_HTML_TAG_LINK)) {
						line = line.replace(TIP_HTML_TAG_LINK, linksList.get(linkIndex));
						line = line.replace(TIP_HTML_TAG_LINK, linksList.get(linkIndex));
						// Advances once per line holding the link placeholder, so the template can
						// use at most two such lines.
						linkIndex = linkIndex + 1;
					}
				}
				// readLine strips line endings and none are added back, so the page becomes one
				// long line.
				sb.append(line);
			}
		} catch (IOException ioe) {
			Log.e(tag, ioe.getMessage(), ioe);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					Log.e(tag, ioe.getMessage(), ioe);
				}
			}
		}
		return sb.toString();
	}
	@Override
	public void setInitialSize(){
		//This will set the wide scale for initial width
	  	final int PIXEL_DENSITY = 100;
	  	// setInitialScale takes a percentage: 100 * 3 / 2 = 150, so the page starts at 150%.
	  	webview.setInitialScale(PIXEL_DENSITY * 3 / 2);
	}
	
 
	@Override
	protected boolean isZoomEnabled() {
		return true;
	 }

	@Override
	protected boolean isLocalFile() {
		return true;
	 }

	@Override
	protected Activity getMainActivity() {
		// Falls back to the current host when onAttach got no FragmentActivity, and caches it for
		// later calls.
		if(activity == null && getActivity() != null && getActivity() instanceof FragmentActivity){
			activity = (FragmentActivity)getActivity();
		}
		return activity;
	 }
}
