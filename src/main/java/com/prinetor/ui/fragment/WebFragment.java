/*
 * Shows a web page in a fragment once a network check passes. onCreateView inflates the layout and
 * starts a thread running NetworkCheckRunnable, and handler acts on the code that comes back in
 * Message.arg1. NETWORK_OK runs setWebView, which sets up the WebView and loads either the
 * subclass's HTML string or its URL. NETWORK_ERROR shows an alert whose button calls finish().
 * Subclasses supply the URL and the zoom choice.
 */
package com.prinetor.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.R;

/**
 * WebView shown in a pane of a fragment activity; the fragment form of WebActivity. The network is
 * checked on a thread first, then the page is loaded or an error dialog closes the fragment.
 */
public abstract class WebFragment extends Fragment {

	private static final String tag = "WebFragment";

	/**
	 * Set in onCreateView before the check thread starts, so setWebView, reached only through
	 * handler, finds it.
	 */
	protected WebView webview = null;
	ProgressBar progressBar;

	/**
	 * Codes in Message.arg1, as sent by NetworkCheckRunnable.
	 */
	private static final int NETWORK_ERROR = 1;
	/**
	 * Any other arg1 falls to the handler's default case and is ignored.
	 */
	private static final int NETWORK_OK = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
		// A local page is not fetched, so no progress is reported for it.
		if (isLocalFile()) {
			progressBar.setVisibility(View.GONE);
		}
		webview = (WebView) view.findViewById(R.id.web_view);
		webview.setOnTouchListener(new ProgressBlockingTouchListener(this));
		// The check runs off the UI thread, and its answer arrives as a Message to handler, which
		// is the only place setWebView is called.
		Thread chkNetworkThread = new Thread(new NetworkCheckRunnable(this));
		chkNetworkThread.setName(tag + "-->" + "check network thread");
		chkNetworkThread.start();
		return view;
	}

	/**
	 * Loaded with loadUrl, or used as the base URL of the local HTML.
	 */
	protected abstract String getUrl();

	/**
	 * When true, built-in zoom controls are turned on and the initial scale is set to 100 percent.
	 */
	protected abstract boolean isZoomEnabled();

	/**
	 * Subclasses that return true supply the page through getHtmlString().
	 */
	protected boolean isLocalFile() {
		return false;
	}

	/**
	 * Read only when isLocalFile() returns true.
	 */
	protected String getHtmlString() {
		return null;
	}

	/**
	 * Null once the fragment is detached, which is why finish() checks it.
	 */
	protected Activity getMainActivity() {
		return getActivity();
	}

	/**
	 * Closes the fragment's host; subclasses shown in a pane remove only themselves.
	 */
	public void finish() {
		if (getMainActivity() != null) {
			getMainActivity().finish();
		}
	}

	public void setInitialSize() {
		webview.setInitialScale(100);
	}

	public void setWebView() {
		try {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setVerticalScrollbarOverlay(true);
			webview.getSettings().setSupportZoom(true);
			if (isZoomEnabled()) {
				webview.getSettings().setBuiltInZoomControls(true);
				setInitialSize();
			}
			if (isLocalFile()) {
				// The base URL lets relative links in the HTML resolve against getUrl(); no
				// history URL is given.
				webview.loadDataWithBaseURL(getUrl(), getHtmlString(), "text/html", "utf-8", null);
			} else {
				// Captured once, for the error toast.
				final Activity activity = getMainActivity();
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						// Progress runs from 0 to 100. At 100 the bar goes and the view's
						// background becomes transparent.
						if (progress >= 100) {
							progressBar.setVisibility(ProgressBar.GONE);
							webview.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// A load error only shows a toast; the fragment stays open.
						Toast.makeText(activity, "ERROR: " + description, Toast.LENGTH_SHORT).show();
					}
				});
				webview.loadUrl(getUrl());
			}
		} catch (Throwable e) {
			// Any failure while setting up is only logged; the view keeps whatever was set before
			// it.
			Log.w(tag, e.getMessage(), e);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * messages from the check thread are handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.arg1) {
				case NETWORK_ERROR:
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					// The listener makes the dialog's button close the host through finish().
					DialogUtils.makeAlertDialogWithSpecifyTitle(getMainActivity(), getString(R.string.AppName),
							getString(R.string.UnableToConnectToInternet), listener).show();
					break;
				case NETWORK_OK:
					setWebView();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Catches, for example, the IllegalStateException that getString throws when the
				// fragment is no longer attached.
				Log.e(tag, "handleMessage()", e);
			}
		}
	};

	@Override
	public void onDestroyView() {
		if (webview != null) {
			// Stops any load still running before the view is torn down.
			webview.stopLoading();
		}
		super.onDestroyView();
	}
}
