/*
 * Shows a web page, or an HTML string supplied by a subclass, in a WebView after checking
 * reachability first. onCreate inflates the layout and starts a background thread that tests
 * internet reachability and, for remote pages, sends an HTTP GET to read the status code. The
 * result is posted as a Message whose arg1 picks the branch and whose arg2 carries the status. The
 * main-thread handler then either shows a no-internet dialog or calls setWebView, which loads the
 * page on 200 or shows an error dialog that finishes the activity. Subclasses supply the URL and
 * the zoom choice, and may switch to local HTML.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * WebView Activity
 */

public abstract class WebActivity extends AbstractActivity {
    private static final String tag="WebActivity";
    /**
     * Intent extra key. When the extra is present, its value rather than getUrl() is the address
     * probed by the background check.
     */
    public static final String INTENT_PARAM_LINK = "url_help";
    /**
     * Stays null until onCreate finds the view, so onDestroy checks for null in case onCreate
     * failed before this assignment.
     */
    protected WebView webview=null;
    protected ProgressBar progressBar;

    /**
     * These values travel in Message.arg1, not Message.what, and select the branch in the handler.
     */
    private static final int SHOW_PROGRESS_BAR = 0;
    private static final int NETWORK_ERROR = 1;
    private static final int NETWORK_OK = 2;
    private static final int LOAD_URL_OK = 3;

    /**
     * Fixed English titles for the error dialog. getWebErrorTitle falls back to the app name for
     * any other code.
     */
    private static final String TITLE_WEB_ERROR_404 = "Not Found (404)";
    private static final String TITLE_WEB_ERROR_500 = "Internal Server Error (500)";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen sends the user to the photo display screen.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.webview);
            final String guideMeLink = getIntent().getStringExtra(INTENT_PARAM_LINK);
            progressBar = (ProgressBar) findViewById(R.id.web_progress);
            
            // Local HTML needs no network wait, so the spinner is hidden at once. For remote pages
            // it stays visible until loading reaches 100.
            if(this.isLocalFile()){
            	progressBar.setVisibility(View.GONE);
            }
            
            webview = (WebView) findViewById(R.id.web_view);
            this.setTitle(this.getTitle());
            // Returning true consumes the touch, so the page ignores taps and scrolls while the
            // progress bar is visible.
            webview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return progressBar.getVisibility() == ProgressBar.VISIBLE;
                }
            });
            // do none ui work (check network) in thread, then back to setWebView() to show ui
            Runnable chkThread = new Runnable() {
                public void run() {
                    try {
                        // Starts at 200 so that a local file, which skips the HTTP probe, still
                        // reaches the loading branch in setWebView.
                        int stateCode = HttpURLConnection.HTTP_OK;
                        String url = guideMeLink != null ? guideMeLink : getUrl();
                        // Reachability is tested off the main thread. A failure for a remote page
                        // sends NETWORK_ERROR with no status code.
                        if (!isLocalFile() && !NetworkDetect.reachabilityForInternetConnection(WebActivity.this)) {
                            Message msg = new Message();
                            msg.arg1 = NETWORK_ERROR;
                            handler.sendMessage(msg);
                        } else {
                        	 if(!WebActivity.this.isLocalFile())
                        		 stateCode = WebActivity.this.checkConnectState(url);
                            Message msg = new Message();
                            msg.arg1 = NETWORK_OK;
                            // arg2 carries the HTTP status, or 0 when the probe threw, and
                            // setWebView uses it to choose between loading and an error dialog.
                            msg.arg2 = stateCode;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // Exceptions here are only logged. No message is sent, so the progress bar
                        // stays visible and keeps blocking touches.
                        Log.e(tag, "chkThread", e);
                    }
                }
            };
            Thread chkNetworkThread = new Thread(chkThread);
            chkNetworkThread.setName(tag + "-->" + "check network thread");
            chkNetworkThread.start();
        } catch (Exception e) {
            Log.e(tag, "onCreate()", e);
            PhotosDisplayActivity.goToPhotosDisplay(WebActivity.this);
        }
    }

    protected abstract String getUrl();
    protected abstract boolean isZoomEnabled();
    /**
     * Subclasses return true to show getHtmlString() instead of fetching a URL, which also skips
     * the reachability check and the status check.
     */
    protected boolean isLocalFile(){
    	return false;
    }
    protected String getHtmlString(){
    	return null;
    }

    /**
     * Called only when zoom is enabled, and sets the starting scale to 100 percent.
     */
    public void setInitialSize() {
        webview.setInitialScale(100);
    }

    /**
     * Runs on the main thread from the handler. For local content the HTML is loaded with getUrl()
     * as its base URL, so relative links resolve against it, and stateCode is ignored.
     */
    public void setWebView(int stateCode) {
        try {
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setVerticalScrollbarOverlay(true);
            webview.getSettings().setSupportZoom(true);
            if (isZoomEnabled()) {
                webview.getSettings().setBuiltInZoomControls(true);
                setInitialSize();
            }

            if(isLocalFile()){
            	 webview.loadDataWithBaseURL(getUrl(), getHtmlString(), "text/html", "utf-8", null);
            } else {
            	if (stateCode == HttpStatus.SC_OK) {
	                // start to load page
            		final Activity activity = this;
	                webview.setWebChromeClient(new WebChromeClient() {
	                    @Override
	                    public void onProgressChanged(WebView view, int progress) {
	                        // At 100 percent the spinner is hidden and the background made
	                        // transparent, which also lets touches reach the page again.
	                        if (progress >= 100) {
	                            try {
	                                progressBar.setVisibility(ProgressBar.GONE);
	                                webview.setBackgroundColor(Color.TRANSPARENT);
	                            } catch (Exception e) {
	                                Log.w(tag, e.getMessage());
	                            }
	                        }
	                    }
	                });
	                // load page
	                webview.setWebViewClient(new WebViewClient() {
	                    // Load errors that happen after the status check only show a short toast,
	                    // and the page stays open.
	                    @Override
	                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                        Toast.makeText(activity, "ERROR: " + description, Toast.LENGTH_SHORT).show();
	                    }
	                });
	                webview.loadUrl(getUrl());
	            } else {
	                // show error message
	            	Log.e(tag, "Load URL Error Code: " + stateCode);
	                try {
	                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            finish();
	                        }
	                    };
	                    // Example: status 404 gives the title Not Found (404) and the 404 string
	                    // resource. Status 0 from a failed probe gives the app name and the
	                    // cannot-connect message. Pressing OK finishes the activity.
	                    DialogUtils.makeAlertDialogWithSpecifyTitle(this, getWebErrorTitle(stateCode), getWebErrorMessage(stateCode), okListener).show();
	                } catch (Exception e) {
	                    Log.w(tag, e.getMessage());
	                }
	            }
            }            
        } catch (Throwable e) {
            // Throwable is caught so that even errors from WebView setup are only logged.
            Log.w(tag, e.getMessage(), e);
        }
    }

    /**
     * Only 500 and 404 get their own text. Any other code, including 0 or a redirect such as 301,
     * maps to the cannot-connect string.
     */
    public String getWebErrorMessage(int code) {
    	String msg = null;
    	if(code == 500){
    		msg = getString(R.string.web_error_500);
    	} else if(code == 404){
    		msg = getString(R.string.web_error_404);
    	} else {
    		msg = getString(R.string.Unable_to_connect_to_server);
    	}
        return msg;
    }
    
    public String getWebErrorTitle(int code) {
    	String msg = null;
    	if(code == 500){
    		msg = TITLE_WEB_ERROR_500;
    	} else if(code == 404){
    		msg = TITLE_WEB_ERROR_404;
    	} else {
    		msg = getString(R.string.app_name);
    	}
        return msg;
    }

    /**
     * Sends a GET using the shared client timeouts and returns the status code. A null response
     * leaves 0, and any exception also yields 0, which setWebView treats as a server it could not
     * reach.
     */
    private int checkConnectState(String url) {
        int stateCode = 0;
        Log.i(tag, "show web page of " + url);
        HttpClient httpClient = new DefaultWdHttpClient(DefaultWdHttpClient.CONNECT_TIMEOUT, DefaultWdHttpClient.SOCKET_TIMEOUT).getHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = HttpInstrumentation.execute(httpClient, httpGet);
            if (response != null) {
                stateCode = response.getStatusLine().getStatusCode();
            }
        } catch (Exception e) {
            stateCode = 0;
            Log.e(tag, e.getMessage(), e);
        }
        return stateCode;
    }

    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs there and can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.arg1) {
                case SHOW_PROGRESS_BAR:
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    break;
                case NETWORK_ERROR:
                    // With no internet, the dialog's button finishes the activity rather than
                    // leaving an empty page.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    try {
                        DialogUtils
                                .makeAlertDialogWithSpecifyTitle(WebActivity.this,
                                        WebActivity.this.getString(R.string.AppName),
                                        WebActivity.this
                                                .getString(R.string.UnableToConnectToInternet),
                                        listener).show();
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                    break;
                case NETWORK_OK:
                    // WebView must be used from the UI thread, so loading happens here rather than
                    // in the checking thread.
                    setWebView(msg.arg2);
                    break;
                default:
                    break;
                }

            } catch (Exception e) {
                Log.e(tag, "handleMessage()", e);
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            if (webview != null) {
                // Stops any load still in progress before the activity is torn down.
                webview.stopLoading();
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

}
