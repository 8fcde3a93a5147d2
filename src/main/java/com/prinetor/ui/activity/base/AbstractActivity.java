/*
 * Base activity for screens that use the network. On create it hides the title and redraws the
 * network-status icon. On resume it also registers itself with the PrineTorApplication singleton,
 * and on pause it may cancel image downloads. Background work reports back through
 * handlerAbstract, whose message codes are the three constants below. The handler calls the
 * overridable notifyNetworkConnectivity hook or asks the application to show a password or status
 * change. The isUserLeaveHint flag is set when the user leaves and cleared on the next resume; the
 * catalog refresh is scheduled at the short interval on resume and at the long one on leaving.
 */
package com.prinetor.ui.activity.base;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.ui.activity.WelcomeActivity;
import com.prinetor.ui.fragment.WdFragmentManager;
import com.prinetor.util.Log;

/**
 * 如果Activity中包含需要访问网络的操作，则需要继承本类.<br/>
 * 本类封装了网络的状态和通知，并且根据不同的Activity对象进行对应的处理
 * 
 */
public class AbstractActivity extends FragmentActivity {
	protected static final String tag = "AbstractActivity";
	public static final int NOTIFY_NETWORK_CONNECTIVITY = 0;
	public static final int NOTIFY_PASSWORD_INVALID = 1;
	public static final int SHOW_NETWORK_STATUS = 2;

	/**
	 * Subclasses set this to true when their pending image downloads should be cancelled as soon
	 * as the screen is paused; false leaves them running.
	 */
	protected boolean needCancelNetworkRequests = false;

	protected PrineTorApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = PrineTorApplication.getInstance();
		// Window features are requested here, after super.onCreate but before any layout is set,
		// so subclasses must call setContentView only after calling this onCreate; requesting a
		// feature after content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		PrineTorApplication.showNetworkStatusOnTitleBar(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (needCancelNetworkRequests) {
			CacheAgentManager.getInstance().cancelDownloadImageRequests();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		PrineTorApplication app = PrineTorApplication.getInstance();
		app.forceCloseWarningDialog(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		PrineTorApplication app = PrineTorApplication.getInstance();
		// Clears the flag set by onUserLeaveHint and resets hasShowError601 on every resume,
		// before the lifecycle call.
		app.isUserLeaveHint = false;
		app.setActivity(this);
		app.hasShowError601 = false;
		super.onResume();
		PrineTorApplication.showNetworkStatusOnTitleBar(this);
		// The app in front: the catalogs are refreshed at the short interval (none before the
		// managers are built).
		if (PrineTorApplication.miocrawlerDBManager != null) {
			PrineTorApplication.miocrawlerDBManager.scheduleNASFreshnessDBDownloading(false);
		}
	}

	public boolean isPhone() {
		return PrineTorApplication.getInstance().isPhone();
	}

	public boolean isLandscapePad() {
		// Any non-phone whose orientation is not landscape, including an undefined orientation,
		// counts as a portrait pad; for example a tablet held upright gives false here and true
		// from isPortraitPad.
		return !isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isPortraitPad() {
		return !isPhone() && !isLandscapePad();
	}

	/**
	 * Sets the layout for a phone, a landscape pad or a portrait pad.
	 */
	protected void initContentView(int phoneLayout, int landscapePadLayout, int portraitPadLayout) {
		setContentView(isPhone() ? phoneLayout : (isLandscapePad() ? landscapePadLayout : portraitPadLayout));
	}

	/**
	 * On a pad the screen shows as a dialog; must run before super.onCreate.
	 */
	protected void initDialogTheme() {
		// Phones keep the theme from the manifest; only pads switch to the Holo light dialog
		// theme.
		if (!isPhone()) {
			setTheme(android.R.style.Theme_Holo_Light_Dialog);
		}
	}

	public WdFragmentManager getWdFragmentManager() {
		return WdFragmentManager.getInstance();
	}

	/**
	 * Lets the action bar lie over the content; must run before setContentView.
	 */
	protected void requestActionBarOverlayFeature() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	}

	protected void toggleStatusBar(boolean showed) {
		// true clears the fullscreen flag so the status bar shows; false adds it and hides the
		// bar.
		if (showed) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected boolean isAndroidSDKAbove4() {
		// ICE_CREAM_SANDWICH is API level 14, so this is true on 4.0 itself as well as on later
		// releases.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	protected boolean isHighDefinitionSupport() {
		return false;
	}

	/**
	 * 在Handler收到参数为NOTIFY_NETWORK_CONNECTIVITY的消息时，将会调用此方法.<br/>
	 * 这个方法让子类复写以实现不同的逻辑业务
	 */
	public void notifyNetworkConnectivity() {
	}

	@Override
	protected void onUserLeaveHint() {
		PrineTorApplication.getInstance().isUserLeaveHint = true;
		// The app goes to the background: the widget gets the photo count, the catalogs are
		// refreshed at the long interval.
		if (PrineTorApplication.miocrawlerDBManager != null) {
			PrineTorApplication.miocrawlerDBManager.refreshAppWidgetInfo();
			PrineTorApplication.miocrawlerDBManager.scheduleNASFreshnessDBDownloading(true);
		}
		super.onUserLeaveHint();
	}

	/**
	 * 本类的事件处理对象，负责处理网络连接异常和错误处理
	 */
	public Handler handlerAbstract = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case NOTIFY_NETWORK_CONNECTIVITY:
					notifyNetworkConnectivity();
					break;
				case NOTIFY_PASSWORD_INVALID:
					PrineTorApplication.notifyPasswordInvaid(null);
					break;
				case SHOW_NETWORK_STATUS:
					// msg.arg1 carries the status to draw; for a WelcomeActivity whose
					// linearlayout is null, its networkStatus0 view is drawn instead of the
					// title-bar icon.
					ImageView networkStatusView = (ImageView) findViewById(R.id.title_network_status);
					if (AbstractActivity.this instanceof WelcomeActivity) {
						WelcomeActivity welcomeActivity = (WelcomeActivity) AbstractActivity.this;
						if (welcomeActivity.linearlayout == null) {
							networkStatusView = welcomeActivity.networkStatus0;
						}
					}
					PrineTorApplication.showNetworkStatus(networkStatusView,
							msg.arg1);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}
	};

}
