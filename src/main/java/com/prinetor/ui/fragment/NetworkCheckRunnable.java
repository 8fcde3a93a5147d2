/*
 * Reports whether the WebFragment's page can load by posting a Message to the fragment's handler.
 * Its arg1 is 2 for a local file or a reachable connection, and 1 when no internet connection is
 * found.
 */
package com.prinetor.ui.fragment;

import android.os.Message;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.utils.Log;

class NetworkCheckRunnable implements Runnable {

	final WebFragment webFragment;
	
	NetworkCheckRunnable(WebFragment webFragment) {
		this.webFragment = webFragment;
	}

	@Override
	public void run() {
		
		try {
			// Local content needs no network, so the reachability check is skipped.
			if (webFragment.isLocalFile()) {
				Message msg = new Message();
				msg.arg1 = 2;
				webFragment.handler.sendMessage(msg);
				return;
			}
			boolean isNetworkConnected = NetworkDetect.reachabilityForInternetConnection(webFragment.getMainActivity());
			if (!isNetworkConnected) {
				Message msg = new Message();
				msg.arg1 = 1;
				webFragment.handler.sendMessage(msg);

			} else {
				Message msg = new Message();
				msg.arg1 = 2;
				webFragment.handler.sendMessage(msg);
			}

		} catch (Exception e) {
			Log.e("WebActivity", "chkThread", e);
		}
	}
}
