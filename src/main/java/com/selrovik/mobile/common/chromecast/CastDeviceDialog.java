/*
 * Builds a dialog listing cast devices and keeps a menu item, or a layout with an icon, in step
 * with the devices that the CastManager singleton reports. The constructor registers this object
 * as a consumer listener. Each connection callback goes to OnDeviceChange, which hides the cast
 * control when there are no devices, switches its icon on when any device is connected and reloads
 * the adapter. show() toggles the connection directly when there is exactly one device and opens
 * the list otherwise. dismiss() closes the dialog and unregisters the listener; until it is
 * called, callbacks keep updating the views.
 */
package com.selrovik.mobile.common.chromecast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.cast.CastDevice;
import com.selrovik.mobile.common.chromecast.util.Log;

import java.util.List;

public class CastDeviceDialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener,
		CastManager.CastConsumerListener {

	private String tag = CastDeviceDialog.class.getSimpleName();
	private boolean isLightStyle = true;

	Context mContext;
	CastManager mCastManager;
	AlertDialog mDialog;
	CastDeviceAdapter mCastAdapter;

	MenuItem mCastMenuItem;

	View mCastLayout;
	ImageView mCastButton;

	public CastDeviceDialog(Context context) {
		this.mContext = context;
		this.mCastManager = CastManager.getInstance();
		// Registered here and removed only in dismiss(), so every instance needs a matching
		// dismiss() call to stop receiving callbacks.
		mCastManager.registerConsumerListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				R.style.chromecast_dialog);
		builder.setTitle(R.string.chromecast_connect);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.chromecast_list, null);

		ListView list = (ListView) layout.findViewById(R.id.cast_list);
		mCastAdapter = new CastDeviceAdapter(mContext, mCastManager);
		list.setAdapter(mCastAdapter);
		list.setOnItemClickListener(this);

		builder.setView(layout);
		mDialog = builder.create();
		mDialog.setOnDismissListener(this);
	}

	public CastDeviceDialog(Context context, MenuItem item) {
		this(context, item, true);
	}

	/**
	 * this(context) builds the dialog first. The style and item are then set before
	 * OnDeviceChange, so the first icon uses the chosen theme.
	 */
	public CastDeviceDialog(Context context, MenuItem item, boolean isLightStyle) {
		this(context);
		this.isLightStyle = isLightStyle;
		this.mCastMenuItem = item;
		OnDeviceChange();
	}

	/**
	 * The style keeps its default, so this form always uses the light icons.
	 */
	public CastDeviceDialog(Context context, View layout, ImageView icon) {
		this(context);
		mCastLayout = layout;
		mCastButton = icon;
		OnDeviceChange();
	}

	public void setCastMenu(MenuItem item) {
		if (item != null) {
			this.mCastMenuItem = item;
			OnDeviceChange();
		}
	}

	public void setCastButton(View layout, ImageView icon) {
		if (layout != null && icon != null) {
			mCastLayout = layout;
			mCastButton = icon;
			OnDeviceChange();
		}
	}

	public void show() {
		try {
			if (mCastManager.hasCastDevice()) {
				List<CastDevice> devices = mCastManager.getCastDevice();
				boolean isHaveConnected = false;
				CastDevice unconnectedDevice = null;

				// The loop stops at the first connected device, and unconnectedDevice holds the
				// last unconnected device before it. For example, with [A, B] and B connected, it
				// ends with A and isHaveConnected set to true.
				for (CastDevice _mCastDevice : devices) {
					if (mCastManager.isChromeCastConnected(_mCastDevice)) {
						isHaveConnected = true;
						break;
					}
					unconnectedDevice = _mCastDevice;
				}

				// With one device no list is shown. A connected device is disconnected, and an
				// unconnected one, caught by the loop as unconnectedDevice, is connected.
				if (devices.size() == 1) {
					if (isHaveConnected) {
						mCastManager.disConnected();
					} else {
						mCastManager.connectToCast(unconnectedDevice);
					}
				} else {
					// The isShowing check stops a second show. The title reads disconnect if any
					// device is connected.
					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.setTitle(isHaveConnected ? R.string.chromecast_disconnect
								: R.string.chromecast_connect);

						mDialog.show();
					}
				}
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	public void dismiss() {
		dismissDialog();
		mCastManager.unRegisterConsumerListener(this);
	}

	private void dismissDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// A click on a row with no device tag does not connect, but the dialog is still
			// closed.
			CastDevice mDevice = (CastDevice) view.getTag();
			if (mDevice != null) {
				if (mCastManager.isChromeCastConnected(mDevice)) {
					mCastManager.disConnected();
				} else {
					mCastManager.connectToCast(mDevice);
				}
			}
			dismissDialog();
		} catch (Exception e) {
			Log.e(tag, "onItemClick", e);
		}
	}

	/**
	 * Closing the dialog through this path leaves the consumer registration in place; only
	 * dismiss() removes it.
	 */
	public void onDismiss(DialogInterface dialog) {
	}

	public void OnDeviceChange() {
		// The loop below runs only after canShowMenu has seen a non-null, non-empty list.
		if (canShowMenu()) {
			showMenu(true);
			boolean isHaveConnected = false;
			List<CastDevice> devices = mCastManager.getCastDevice();

			for (CastDevice _mCastDevice : devices) {
				if (mCastManager.isChromeCastConnected(_mCastDevice)) {
					isHaveConnected = true;
					break;
				}
			}
			changeMenu(isHaveConnected);
		} else {
			showMenu(false);
		}

		// The adapter fetches the list again, so the open dialog shows added or removed devices
		// and their new icons.
		if (mCastAdapter != null) {
			mCastAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Connect, failed connect and disconnect all lead to the same full state refresh.
	 */
	public void onApplicationConnected() {
		OnDeviceChange();
	}

	public void onApplicationConnectionFailed() {
		OnDeviceChange();
	}

	public void onApplicationDisConnected() {
		OnDeviceChange();
	}

	/**
	 * A null or empty device list gives false.
	 */
	public boolean canShowMenu() {
		List<CastDevice> devices = mCastManager.getCastDevice();
		return (devices != null && devices.size() > 0);
	}

	public void changeMenu(boolean isOnStyle) {
		Log.d(tag, ">> changeMenu >> on =" + isOnStyle);

		int iconRes;
		// Picks one of four icons from two inputs: the connection state chooses on or off, and
		// isLightStyle chooses the light or dark variant.
		if (isOnStyle)
			iconRes = isLightStyle ? R.drawable.mr_ic_media_route_on_holo_light
					: R.drawable.mr_ic_media_route_on_holo_dark;
		else
			iconRes = isLightStyle ? R.drawable.mr_ic_media_route_off_holo_light
					: R.drawable.mr_ic_media_route_off_holo_dark;

		if (mCastMenuItem != null) {
			mCastMenuItem.setIcon(iconRes);
		}

		if (mCastButton != null) {
			mCastButton.setImageResource(iconRes);
		}
	}

	public void showMenu(boolean show) {
		Log.d(tag, ">> showMenu >> show =" + show);
		if (mCastMenuItem != null) {
			mCastMenuItem.setVisible(show);
		}
		if (mCastLayout != null) {
			// GONE rather than INVISIBLE, so the hidden layout takes no space.
			mCastLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
