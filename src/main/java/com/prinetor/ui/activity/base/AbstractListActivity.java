/*
 * List-screen counterpart of the base activity. It hides the title, registers itself with the
 * PrineTorApplication singleton and redraws the network-status icon on both create and resume. It
 * may cancel image downloads on pause, and it routes the same three message codes through
 * handlerAbstract. Unlike the FragmentActivity base, it schedules no catalog refresh, and its
 * status message always draws into the title-bar icon.
 */
package com.prinetor.ui.activity.base;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.util.Log;

/**
 * 如果Activity中包含需要访问网络的操作，则需要继承本类.<br/>
 * 本类封装了网络的状态和通知，并且根据不同的Activity对象进行对应的处理
 * 
 */
public class AbstractListActivity extends ListActivity {
	protected static final String tag = "AbstractListActivity";
	public static final int NOTIFY_NETWORK_CONNECTIVITY = 0;
	public static final int NOTIFY_PASSWORD_INVALID = 1;
	public static final int SHOW_NETWORK_STATUS = 2;
	/**
	 * When true, onPause cancels pending image downloads; false leaves them running.
	 */
	protected boolean needCancelNetworkRequests = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Features are requested before content is set, so a subclass must call setContentView
		// only after this onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		PrineTorApplication app = PrineTorApplication.getInstance();
		// Registering here as well as in onResume makes this the current activity from creation
		// on.
		app.setActivity(this);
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
		app.isUserLeaveHint = false;
		app.setActivity(this);
		app.hasShowError601 = false;
		super.onResume();
		PrineTorApplication.showNetworkStatusOnTitleBar(this);
	}

	/**
	 * 在Handler收到参数为NOTIFY_NETWORK_CONNECTIVITY的消息时，将会调用此方法.<br/>
	 * 这个方法负责让子类复写以实现不同的逻辑业务
	 */
	public void notifyNetworkConnectivity() {
	}

	@Override
	protected void onUserLeaveHint() {
		// Cleared again in the next onResume.
		PrineTorApplication.getInstance().isUserLeaveHint = true;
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
					// arg1 carries the status; the view is the title-bar icon found in the current
					// layout.
					ImageView networkStatusView = (ImageView) findViewById(R.id.title_network_status);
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
