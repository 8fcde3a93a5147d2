/*
 * Shows the available device types in a two-column grid, built from the CacheAgentManager caches
 * for the "data" extra, with five named types moved to the front in a fixed order. A tap branches
 * on the type's technologyType. For "mionet" it opens login when no devices are stored for the
 * saved user, and otherwise shows a dialog whose OK and Guide Me buttons lead on. For "orion" it
 * opens AddOrionDeviceActivity with the type's details. The handler turns an arg1 of 4 into an
 * error dialog, and failures in onCreate or onResume return to the devices screen.
 */
package com.prinetor.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.MemoryManager;
import com.prinetor.core.MionetAuthenticationManager;
import com.prinetor.model.Cache;
import com.prinetor.model.DeviceTypeCache;
import com.prinetor.model.NasDevice;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.adapter.ChooseDeviceTypeAdapter;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChooseDeviceTypeActivity extends AbstractActivity implements
		AdapterView.OnItemClickListener {
	private static final String tag = "ChooseDeviceTypeActivity";
	private ChooseDeviceTypeAdapter adapter;
	private GridView deviceTypeGridView;
	private static final int NUMCOLUMNS = 2;

	private TextView title;

	/** The device type data*/
	public static final String DEVICE_TYPE_DATA = "data";
	private static final int REQUEST_HANDLE_IMPORT_ACCOUNT = 17424;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			needCancelNetworkRequests = true;
			setContentView(R.layout.choose_devicetype);

			title = (TextView) findViewById(R.id.title);
			title.setText(getTitle());

			deviceTypeGridView = (GridView) findViewById(R.id.device_type_grid);
			// The empty view is shown while the grid has no items, including when no adapter is
			// set.
			deviceTypeGridView.setEmptyView(findViewById(R.id.NoDeviceTypeFoundView));
			deviceTypeGridView.setNumColumns(NUMCOLUMNS);

			Bundle data = getIntent().getExtras();

			// Without extras the adapter is never created, so the getCount call below throws and
			// the catch returns to the devices screen.
			if (data != null) {
				List<DeviceTypeCache> deviceTypeCaches = null;
				List<DeviceTypeCache> newDeviceTypeCaches = new ArrayList<DeviceTypeCache>();
				deviceTypeCaches = CacheAgentManager.getInstance()
						.getDeviceTypeCaches(data.getString(DEVICE_TYPE_DATA));

				// Known device types first, in this order, then the rest
				addDeviceTypeByName(deviceTypeCaches, newDeviceTypeCaches, "My Book Live Duo");
				addDeviceTypeByName(deviceTypeCaches, newDeviceTypeCaches, "My Book Live");
				addDeviceTypeByName(deviceTypeCaches, newDeviceTypeCaches, "WD TV Live Hub");
				addDeviceTypeByName(deviceTypeCaches, newDeviceTypeCaches, "My Book World Edition");
				addDeviceTypeByName(deviceTypeCaches, newDeviceTypeCaches, "ShareSpace");
				
				// Entries that were not moved are appended in their original order. For example,
				// [A, My Book Live, B] becomes [My Book Live, A, B].
				for(int i = 0; i < deviceTypeCaches.size(); i++){
					newDeviceTypeCaches.add(deviceTypeCaches.get(i));
				}					
				adapter = new ChooseDeviceTypeAdapter(this,
						newDeviceTypeCaches);
				MemoryManager.getInstance().add(adapter);

			}

			// The adapter and click listener are attached only when there is at least one type to
			// show.
			if (adapter.getCount() != 0) {
				deviceTypeGridView.setAdapter(adapter);
				deviceTypeGridView.setOnItemClickListener(this);
			}

		} catch (Exception e) {
			Log.w(tag, "onCreate()", e);
			DevicesActivity.gobackDevices(this);
		}
	}
	
	/**
	 * Moves only the first entry whose title equals the name exactly. Returning straight after
	 * remove keeps the loop index from running past the shortened list, and when nothing matches
	 * both lists stay unchanged.
	 */
	private void addDeviceTypeByName(List<DeviceTypeCache> deviceTypeCaches, List<DeviceTypeCache> newDeviceTypeCaches, String searchTypeName)
	{
		for(int i = 0; i < deviceTypeCaches.size(); i++){
			String name = deviceTypeCaches.get(i).getTitle();
			if(name.equals(searchTypeName)){
				newDeviceTypeCaches.add(deviceTypeCaches.get(i));
				deviceTypeCaches.remove(i);
				return;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3) {

		try {
			PrineTorApplication.getInstance().forceCloseWarningDialog(this);
			PrineTorApplication.getInstance().getStatusBarHeight();
			
			final DeviceTypeCache deviceTypeCache = (DeviceTypeCache)(Object)adapter.getCaches().get(position);
			Cache cache = (Cache)(Object)adapter.getCaches().get(position);
			DeviceTypeCache deviceCache = (DeviceTypeCache) cache;

			// Final because both dialog listeners share it, so an extra put on it by Guide Me
			// stays on it if OK is pressed later.
			final Intent intent = new Intent();
			if ("mionet".equals(deviceCache.deviceType.technologyType)) {
				String userNameMionet = Preferences.getInstance()
				.getUsername();
		         
				int mionetServerType = Preferences.getInstance()
				.getPhotoServerType();

				// Whether devices are already stored for the saved username and server type
				// decides between going straight to login and showing the dialog.
				List<NasDevice> mionetDevices = CacheDBManager.getInstance().findDevices(userNameMionet, mionetServerType);

				if (mionetDevices == null || mionetDevices.isEmpty()) {
					intent.putExtra("url_help", deviceCache.deviceType.helpLink);
					intent.putExtra("technology_version", deviceCache.deviceType.technologyVersion);
					intent.setClass(this, LoginActivity.class);	
					this.startActivity(intent);					
				}
				else
				{
					// Handle "OK" button
					//if the mionet account is not logged in and auto sign-in is off, go to login
					android.content.DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{								
								// The login screen opens only when the account is not logged in
								// and auto sign-in is off. Otherwise the device list is rebuilt,
								// and only on success does the activity move on and finish.
								if(!MionetAuthenticationManager.getInstance().loginned && !Preferences.getInstance().isAutoSignIn())
								{
									Intent loginIntent = new Intent();
									loginIntent.putExtra("url_help", deviceTypeCache.deviceType.helpLink);

									loginIntent.setClass(ChooseDeviceTypeActivity.this, LoginActivity.class);	
									startActivity(loginIntent);
								}
								else
								{
									boolean isSuccess = CacheAgentManager.getInstance().initDevicesList(true, deviceTypeCache.deviceType.helpLink, true, deviceTypeCache.deviceType.technologyVersion);
									
									if (isSuccess) {
										intent.setClass(ChooseDeviceTypeActivity.this, DevicesActivity.class);
										// With CLEAR_TOP, any activities above an existing
										// DevicesActivity in the task are removed.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								}
							}
							catch(Exception e){
								Log.e(tag, "ok", e);
							}
						}
					};

					// Handle "Guide Me" button
					DialogInterface.OnClickListener guideMeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								intent.putExtra("url_help", deviceTypeCache.deviceType.helpLink);
								intent.setClass(ChooseDeviceTypeActivity.this,
										HelpActivity.class);
								startActivity(intent);
							} 
							catch (Exception e) {
								Log.e(tag, "guideMe", e);
							}
						}
					};
					
					//ok button uses the existing account, guide me button opens help
					String errorMessage = String.format(getString(R.string.chooseDeviceErrorDialog), deviceTypeCache.getTitle());
					Dialog dialog = DialogUtils.makeChooseDeviceErrorDialog(this, errorMessage, okListener, guideMeListener);
					dialog.show();
				}
			}
			else if("orion".equals(deviceCache.deviceType.technologyType)){
				// The Orion add screen gets the help link, version, device name and icon path of
				// the tapped type.
				intent.putExtra("url_help", deviceCache.deviceType.helpLink);
				intent.putExtra("technology_version", deviceCache.deviceType.technologyVersion);
				intent.putExtra("device_type", deviceCache.deviceType.deviceName);
				intent.putExtra("icon_path", deviceCache.deviceType.iconLink);
				intent.setClass(this, AddOrionDeviceActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e(tag, "onItemClick", e);
		}
	}

	@Override
	public void onBackPressed() {

		try {
			finish();
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);

		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			PrineTorApplication.getInstance().checkSDCardInBlockingMode();
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
			DevicesActivity.gobackDevices(this);
		}
	}

	@Override
	protected void onDestroy() {
		try 
		{
			// The adapter is null when onCreate failed before creating it.
			if(adapter!=null){
				adapter.clearData();
			}
			super.onDestroy();
		} 
		catch (Exception e) {
			Log.e(tag, "onDestroy", e);
		}
	}

	public GridView getDeviceTypeGridView() {
		return deviceTypeGridView;
	}

	/**
	 * Created while the activity is constructed, so it runs messages on the main thread. It
	 * dispatches on arg1 and only handles 4, which shows the 660 error text with "(660)" appended;
	 * every other value is ignored.
	 */
	public Handler handler  = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				String showInfo;
				switch(msg.arg1){
				case 4:
					showInfo = getString(R.string.errorCode660);
					showInfo = showInfo + "(660)";

					Dialog warningDirectUserDialog = null;
					try {
						warningDirectUserDialog = DialogUtils.makeAlertDialogWithSpecifyTitle(ChooseDeviceTypeActivity.this, 
								getString(R.string.AppName), 
								showInfo, 
								null, 
								false);
						warningDirectUserDialog.show();
					} catch (Exception e) {
						// If showing the dialog fails, a dialog that was already created is
						// dismissed.
						if(warningDirectUserDialog != null)
							warningDirectUserDialog.dismiss();
						Log.w(tag, e.getMessage(), e);
					}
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
