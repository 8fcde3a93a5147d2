/*
 * Builds the tips page HTML for WebActivity by reading a raw-resource template line by line and
 * replacing placeholder markers with a numbered tip heading, localized tip texts and links. The
 * page loads against the application's base URL as a local file, with zoom enabled and an initial
 * scale of 150.
 */
package com.prinetor.ui.activity;

import android.os.Bundle;

import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TipsActivity extends WebActivity {
	private final static String tag = "TipsActivity"; 
	private static final String TIP_HTML_TAG_NO = "###WDPHOTOS_NO###";
	private static final String TIP_HTML_TAG_TEXT = "###WDPHOTOS_TEXT###";
	private static final String TIP_HTML_TAG_LINK = "###WDPHOTOS_LINK###";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
			// If the base setup throws, the user is sent to the photos display instead.
			PhotosDisplayActivity.goToPhotosDisplay(this);
		}
	}

	@Override
	protected String getUrl() {
		return PrineTorApplication.getInstance().getBaseURL();
	}

	@Override
	protected String getHtmlString() {
		// Entries are consumed in list order, one per text marker in the template, so this order
		// must match the template's order.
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
		
		// Links are consumed in order, one per pass of the link loop below.
		List<String> linksList = new ArrayList<String>();
		linksList.add(PrineTorApplication.getInstance().getString(R.string.tips_link_1));
		linksList.add(PrineTorApplication.getInstance().getString(R.string.tips_link_3));
		
		InputStream is = getResources().openRawResource(R.raw.tips);

		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));

			String line = null;
			int tipNoIndex = 0;
			int tipArrayIndex = 0;
			int tipLinkArrayIndex = 0;
			while ((line = reader.readLine()) != null) {
				// String.replace swaps every marker on the line at once, so the loop runs once per
				// line and all markers on that line get the same number; the first such line gets
				// the Tip format applied to 1.
				while (line.contains(TIP_HTML_TAG_NO)) {
					tipNoIndex ++;
					line = line.replace(TIP_HTML_TAG_NO, String.format(this.getString(R.string.Tip), tipNoIndex));
				}
				
				while (line.contains(TIP_HTML_TAG_TEXT)) {
					// Once all texts are used, the HTML built so far is returned; the current line
					// and the rest of the template are dropped.
					if (tipArrayIndex == tipsList.size()) {
						return sb.toString();
					}
					line = line.replace(TIP_HTML_TAG_TEXT, tipsList.get(tipArrayIndex));
					tipArrayIndex++;
				}

				// Each pass takes the next entry of linksList.
				while (line.contains(TIP_HTML_TAG_LINK)) {
					line = line.replace(TIP_HTML_TAG_LINK, linksList.get(tipLinkArrayIndex));
					line = line.replace(TIP_HTML_TAG_LINK, linksList.get(tipLinkArrayIndex));
					tipLinkArrayIndex ++;
				}
				// Lines are joined without newlines; this works because HTML treats line breaks as
				// whitespace.
				sb.append(line);
			}
		} catch (IOException e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void setInitialSize() {
		// Sets the web view's initial zoom to 150 percent.
		webview.setInitialScale(150);
	}

	@Override
	protected boolean isZoomEnabled() {
		return true;
	}

	@Override
	protected boolean isLocalFile() {
		return true;
	}

}
