/*
 * Builds the add-device screen with three horizontally scrolling grids: devices found on the local
 * network, device types for manual setup, and web devices linked to an email account. onCreate
 * sizes the panels and adapters from a single item size, then onResume calls startDLNADiscovery,
 * which checks the network, starts or stops the local scan and its 50-second progress timer, opens
 * the scan service and loads device types in the background when none are cached. Scan callbacks
 * (refreshLocalDevice, removeLocalDevice) change the shared application list mLocalDevices and
 * rebuild the local grid on the UI thread, and onDeviceTypeRefresh does the same for device types.
 * onPause clears the shared list and closes the scan service, and a network type change repeats
 * the whole discovery.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.network.NetworkState;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.widget.DeviceHScrollSelector;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.services.ScanDeviceService;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.GetDeviceTypeListLoader;
import com.prinetor.ui.activity.helper.MemoryManager;
import com.prinetor.ui.activity.helper.SelectLocalDeviceLoader;
import com.prinetor.ui.adapter.ChooseDeviceTypeAdapter;
import com.prinetor.ui.adapter.LocalDeviceAdapter;
import com.prinetor.ui.adapter.WebDeviceTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Add Device to account/local storage library
 *
 */
public class AddDeviceActivity extends AbstractActivity implements GetDeviceTypeListLoader.DeviceTypeResultListener, NetworkDetect.NetworkTypeChangeListener {
	/**
	 * Log tag used by every log call in this class.
	 */
	private static final String tag = "AddDeviceActivity";
	
	private LinearLayout localDevicePanel;
	private HorizontalScrollView localDeviceHscroll;
	private GridView localDeviceGridView;
	private ChooseDeviceTypeAdapter mDeviceTypeAdapter;
	private LocalDeviceAdapter mLocalDeviceAdapter;
	private TextView localDeviceNotFoundTextView;
	ScanDeviceService scanDeviceService;
	/**
	 * SSID read in onCreate; isNetworkChanged compares the current SSID against it and replaces it
	 * when they differ.
	 */
	private String mLatestSsid;
	private WebDeviceTypeAdapter mWebDeviceTypeAdapter;
	private TextView local_device_title, manual_connect_title;
	/**
	 * Only read in showNoWDDeviceInLocal(), which cancels it when it is not null.
	 */
	private CountDownTimer mLocalDeviceProgressTimer;
	
	private HorizontalScrollView deviceTypeHscroll;
	private GridView deviceTypeManualGridView;
	private TextView deviceTypeManualTextView;
	
	private LinearLayout deviceTypeManualPanel;
	
	private LinearLayout webDevicePanel;
	private GridView webDeviceGridView;
	private TextView webDeviceNoFoundTextView;
	
	/**
	 * Length in milliseconds of the local scan window (50 seconds), used as both the duration and
	 * the interval of timer1.
	 */
	private static final int VISIBLETIME = 50000;
	
	/**
	 * Pixel width of one grid cell; every grid's width is its item count multiplied by this value.
	 */
	private int itemSize;
	/**
	 * Height of one grid item, derived from itemSize; panels and adapters are sized from it.
	 */
	private int layoutHeight;
	
	/**
	 * Passed to DeviceHScrollSelector.getItemSize when itemSize is computed.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	RelativeLayout device_type_selector = null;
	
	/**
	 * On create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while building the screen is logged and the activity finishes rather than
		// staying half built.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_add_device);
			mApplication.setAddDeviceActivity(this);
			setTitle(R.string.SelectDeviceTitle);
			// local device
			this.localDevicePanel = (LinearLayout) findViewById(R.id.localDevicePanel);
			this.localDeviceHscroll = (HorizontalScrollView) findViewById(R.id.localDeviceHscroll);
			this.localDeviceGridView = (GridView) findViewById(R.id.localDeviceGridView);
			this.localDeviceNotFoundTextView = (TextView) findViewById(R.id.localDeviceNoFoundTextView);
			
			// device type
			this.deviceTypeManualPanel = (LinearLayout) findViewById(R.id.deviceTypeManualPanel);
			this.deviceTypeHscroll = (HorizontalScrollView) findViewById(R.id.deviceTypeManualHscroll);
			this.deviceTypeManualGridView = (GridView) findViewById(R.id.deviceTypeManualGridView);
			this.deviceTypeManualTextView = (TextView) findViewById(R.id.deviceTypeManualNoFoundTextView);
			
			// web device
			this.webDevicePanel = (LinearLayout) findViewById(R.id.webDevicePanel);
			this.webDeviceGridView = (GridView) findViewById(R.id.webDeviceGridView);
			this.webDeviceNoFoundTextView = (TextView) findViewById(R.id.webDeviceNoFoundTextView);
			
			// Baseline SSID for isNetworkChanged.
			mLatestSsid = PhoneInfoUtils.getWifiSSID(getApplicationContext());
			
			// The item size must be known before the layout height, and both before
			// adjustLayoutHeight and the adapters, which take them as constructor arguments.
			itemSize = DeviceHScrollSelector.getItemSize(this, metrics);
			
			layoutHeight = DeviceHScrollSelector.getLayouHeight(itemSize);
			
			adjustLayoutHeight();
			
			// An adapter must exist before setLocalDeviceSelectorView, which calls setLocalDevices
			// on it; passing null makes that method fall back to mApplication.mLocalDevices.
			mLocalDeviceAdapter = new LocalDeviceAdapter(this, layoutHeight);
			setLocalDeviceSelectorView(itemSize, null);
			
			// The type adapter starts empty, so setDeviceTypeSelectorView takes its empty branch
			// until GetDeviceTypeListLoader reports types.
			mDeviceTypeAdapter = new ChooseDeviceTypeAdapter(this, new ArrayList<DeviceType>(), itemSize, layoutHeight);
			MemoryManager.getInstance().add(mDeviceTypeAdapter);
			setDeviceTypeSelectorView(itemSize);
			scanDeviceService = ScanDeviceService.getInstance();
			
			// A new adapter replaces the first one and the local grid is filled from the shared
			// list of devices found so far.
			mLocalDeviceAdapter = new LocalDeviceAdapter(this, layoutHeight);
			setLocalDeviceSelectorView(itemSize, mApplication.mLocalDevices);
			
			mWebDeviceTypeAdapter = new WebDeviceTypeAdapter(this, itemSize, layoutHeight);
			adjustGridViewWidth(webDeviceGridView, mWebDeviceTypeAdapter);
			webDeviceGridView.setOnItemClickListener(webTypeClick);
			// Starts timer1; enableLocalDiscovery later restarts or cancels it, so this must run
			// before onResume calls startDLNADiscovery.
			initProgressBar();

			// Registered here and removed in onDestroy; network changes reach
			// onNetworkTypeChanged.
			NetworkDetect.addNetworkTypeChangeListener(this);
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
			finish();
		}
	}
	
	private ProgressBar mLocalProgress;
	private ProgressBar mTypeProgress;
	private CountDownTimer timer1;
    /**
     * Looks up both progress bars and creates and starts timer1, the single timer that measures
     * the local scan window.
     */
    private void initProgressBar() {
    	mLocalProgress = (ProgressBar) findViewById(R.id.progressBar_local);
    	mTypeProgress = (ProgressBar) findViewById(R.id.progressBar_type);
    	
        // Because the interval equals the duration, the timer acts as one 50-second delay rather
        // than a periodic tick.
        this.timer1 = new CountDownTimer(VISIBLETIME, VISIBLETIME) {
            @Override
            public void onTick(long millisUntilFinished) 
            {
            	mLocalProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() 
            {
            	// Scan time is over: hide the progress bar and show a message if nothing was found.
            	mLocalProgress.setVisibility(View.GONE);
                // If the scan window ends with no devices in the adapter, the panel shows
                // R.string.NoDeviceInLocal; with at least one device only the not-found text is
                // hidden and the grid stays as built.
                if (mLocalDeviceAdapter == null || mLocalDeviceAdapter.getCount() == 0) { 
                	showNoWDDeviceInLocal(R.string.NoDeviceInLocal);
                	 }
                else { localDeviceNotFoundTextView.setVisibility(View.GONE); }
                cancel();
            }
        };
        timer1.start();
	}
	
	/**
	 * All three panels share one LayoutParams so their heights and margins match: height is
	 * layoutHeight plus the padding dimension, e.g. 200 px plus 16 px gives 216 px panels.
	 */
	private void adjustLayoutHeight() {
		int paramHeight = layoutHeight + (int) getResources().getDimension(R.dimen.add_device_layout_padding);
		
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paramHeight);
		param1.rightMargin = param1.leftMargin = (int)getResources().getDimension(R.dimen.add_device_layout_margin);
		localDevicePanel.setLayoutParams(param1);
		deviceTypeManualPanel.setLayoutParams(param1);
		webDevicePanel.setLayoutParams(param1);
	}

	/**
	 * set Device Type Selector View
	 */
	public void setDeviceTypeSelectorView(int itemSize) {
		manual_connect_title = (TextView) findViewById(R.id.manual_connect_title);
		int count = mDeviceTypeAdapter.getCount();
		if(count > 0) {
			String unitcount = null;
			if (count == 1) {
				unitcount = getString(R.string.local_device_count_unit_single, Integer.valueOf(count));
			} else {
				unitcount = getString(R.string.local_device_count_unit, Integer.valueOf(count));
			}
			manual_connect_title.setText(getString(R.string.device_type_title));
			this.deviceTypeManualTextView.setVisibility(View.GONE);
			this.deviceTypeHscroll.setVisibility(View.VISIBLE);
			
			deviceTypeManualGridView.setOnItemClickListener(manualClick);
			adjustGridViewWidth(deviceTypeManualGridView, mDeviceTypeAdapter);
		}else {
			manual_connect_title.setText(getString(R.string.device_type_title));
		}
	}
	
    /**
     * Puts all items in one row: the column count equals the item count and the width is count
     * times itemSize, so the enclosing HorizontalScrollView scrolls sideways, e.g. 5 items at 180
     * px give a 900 px wide, 5-column grid.
     */
    private void adjustGridViewWidth(GridView gridView, BaseAdapter adapter){
		int gridView_width = adapter.getCount() * itemSize;
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(gridView_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		gridView.setLayoutParams(params);
		gridView.setGravity(android.view.Gravity.FILL);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setVerticalSpacing(0);
		
		gridView.setNumColumns(adapter.getCount());
		// The adapter is attached after the size and column count are set, so the first layout
		// already uses them.
		gridView.setAdapter(adapter);
	}
    
    /**
     * Resizes the web grid to the adapter's current count and swaps between the no-device warning
     * and a hidden message; unlike adjustGridViewWidth it does not call setAdapter and relies on
     * the adapter set in onCreate.
     */
    public void refreshWebGrid() {
		int gridView_width = mWebDeviceTypeAdapter.getCount() * itemSize;
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(gridView_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		webDeviceGridView.setLayoutParams(params);
		webDeviceGridView.setGravity(android.view.Gravity.FILL);
		webDeviceGridView.setVerticalScrollBarEnabled(false);
		webDeviceGridView.setVerticalSpacing(0);
		
		webDeviceGridView.setNumColumns(mWebDeviceTypeAdapter.getCount());
		if (mWebDeviceTypeAdapter.getCount() == 0) {
			webDeviceNoFoundTextView.setText(R.string.wd2go_acct_no_device_warning);
			webDeviceNoFoundTextView.setVisibility(View.VISIBLE);
		} else {
			webDeviceNoFoundTextView.setText("");
			webDeviceNoFoundTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * set Local Device Selector View
	 */
	public void setLocalDeviceSelectorView(int itemSize, List<LocalDevice> mList) {
		try {

		if(mList == null) {
			mList = mApplication.mLocalDevices;
		}
		updateDeviceLocalIpByScanDeviceService(mList);
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		// The adapter receives a copy, so later changes to the shared list by scan callbacks do
		// not alter what the grid holds until this method runs again.
		List<LocalDevice> list = new ArrayList<LocalDevice>();
		if (mList != null) {
			for (LocalDevice l : mList) {
				list.add(l);
			}
		}
		mLocalDeviceAdapter.setLocalDevices(list);
		
		local_device_title= (TextView) findViewById(R.id.local_device_title);
		int count = mLocalDeviceAdapter.getCount();
		if(count > 0){
			String unitcount = null;
			if (count == 1) {
				unitcount = getString(R.string.local_device_count_unit_single, Integer.valueOf(count));
			} else {
				unitcount = getString(R.string.local_device_count_unit, Integer.valueOf(count));
			}
			local_device_title.setText(getString(R.string.local_device_title));
			this.localDeviceNotFoundTextView.setVisibility(View.GONE);
			this.localDeviceHscroll.setVisibility(View.VISIBLE);
			// Tapping a device not yet marked active clears its local user name and password and
			// runs SelectLocalDeviceLoader to activate it; taps on active devices do nothing.
			localDeviceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try {
						// This checks the copy captured when the grid was built, not the shared
						// list.
						if (list == null || list.size() == 0) {
							Log.w(tag, "ScanDeviceService devices list is empty!");
							return;
						}
						LocalDevice localDevice = mLocalDeviceAdapter.getItem(position);
						if(!localDevice.isActivedDevice){
							localDevice.localUserName = null;
							localDevice.localPassword = null;
							new SelectLocalDeviceLoader(AddDeviceActivity.this, getString(R.string.ActivateInfo), true,
									localDevice).execute(new Integer[0]);
						} 
					} catch (Exception e) {
						Log.e(tag, "local device item click", e);
					}
				}
			});
			
			adjustGridViewWidth(localDeviceGridView, mLocalDeviceAdapter);
		}else {
			local_device_title.setText(getString(R.string.local_device_title));
		}
	}
	
	/**
	 * Enabled: shows the Searching text and restarts the scan window with its progress bar.
	 * Disabled: shows the Wi-Fi-off message and cancels the timer so onFinish cannot replace that
	 * message.
	 */
	private void enableLocalDiscovery(boolean enable) throws InterruptedException {
		if (enable) {
			showNoWDDeviceInLocal(R.string.Searching);
			timer1.start();
			mLocalProgress.setVisibility(View.VISIBLE);
		} else {
			showNoWDDeviceInLocal(R.string.wifi_disable_when_local_scan);
			timer1.cancel();
			mLocalProgress.setVisibility(View.GONE);
		}
	}
	
	private boolean isWiFiConnect() {
		// True only when the active network type is Wi-Fi; local scanning needs it.
		return (NetworkDetect.getNetworkStatus(this) == ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * Without a linked email account any tap opens EmailLoginActivity. Otherwise a device with
	 * mark 11 is inserted into the device manager, its id is added to the email-linked list in
	 * Preferences and its mark becomes 12, so a second tap falls to default and does nothing.
	 */
	private AdapterView.OnItemClickListener webTypeClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (null != mWebDeviceTypeAdapter) {
					if (!mWebDeviceTypeAdapter.hasLinkedEmailAccount) {
						
						Intent intent = new Intent(AddDeviceActivity.this, EmailLoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AddDeviceActivity.this.startActivity(intent);
						
					} else {
						Device device = mWebDeviceTypeAdapter.getItem(position);
						if (null != device) {
							switch (device.webDeviceMark) {
							case 11:
								// Newly found web device: link it and mark it as known
								PrineTorApplication.getInstance().getDeviceManager().insertNewEmailLinkedDevice(device);
								Preferences.getInstance().addToEmailLinkedList(device.orionDeviceId);
								device.webDeviceMark = 12;
								mWebDeviceTypeAdapter.notifyDataSetChanged();
								break;
								
							default:
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

		}
	};
	
	/**
	 * Closes any warning dialog, then opens AddOrionDeviceActivity with the DeviceType at the
	 * tapped position as the device_type extra; the position indexes the adapter's cache list, the
	 * same list the grid shows.
	 */
	private  AdapterView.OnItemClickListener manualClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				
				PrineTorApplication.warningDialogManager
						.forceCloseWarningDialog(AddDeviceActivity.this);

				DeviceType selectedDeviceType = (DeviceType) mDeviceTypeAdapter.getCaches().get(position);
				Intent intent= new Intent();
				intent.putExtra("device_type", selectedDeviceType);
				intent.setClass(AddDeviceActivity.this, AddOrionDeviceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AddDeviceActivity.this.startActivity(intent);
			} catch (Exception e) {
				Log.e(tag, "onItemClick",e);
			}
		}
	};
	
	/**
	 * Discovery restarts on every resume because onPause empties the shared device list and closes
	 * the scan service.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			PrineTorApplication.getInstance().resetAddDeviceActivity(this);
			startDLNADiscovery();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Without a network every section is emptied and shows a no-connection warning. With a network
	 * the local grid is cleared, local scanning follows the Wi-Fi state, the scan service is
	 * opened, and device types are fetched only when none are cached.
	 */
	private void startDLNADiscovery() {
		try {
			if (!NetworkDetect.isNetworkOk(this)) {

				mLocalProgress.setVisibility(View.GONE);
				if (mDeviceTypeAdapter != null) {
					// Emptying the type cache makes setDeviceTypeSelectorView take its empty
					// branch; the warning below then hides the grid.
					mDeviceTypeAdapter.setCaches(null);
					setDeviceTypeSelectorView(itemSize);
				}
				mApplication.mLocalDevices.clear();
				setLocalDeviceSelectorView(itemSize, null);
				enableLocalDiscovery(false);
					
				showWarningForManualSection(getResources().getString(R.string.NoInternetConnection));
				if (mWebDeviceTypeAdapter.getCount() == 0) {
					webDeviceNoFoundTextView.setText(R.string.NoInternetConnection);
					webDeviceNoFoundTextView.setVisibility(View.VISIBLE);
				} else {
					webDeviceNoFoundTextView.setText("");
					webDeviceNoFoundTextView.setVisibility(View.GONE);
				}

			} else {
				// Clears results from the previous network before a new scan fills the grid.
				if (mLocalDeviceAdapter != null) {
					mLocalDeviceAdapter.clear();
				}
				if (isWiFiConnect()) {
					enableLocalDiscovery(true);
				} else {
					enableLocalDiscovery(false);
				}
			
				// onDestroy sets the field to null, so the instance is fetched again here when
				// needed.
				if (scanDeviceService == null) {
					scanDeviceService = ScanDeviceService.getInstance();
				}		
				scanDeviceService.openDmc(mApplication);
				
				// With no cached types, the type progress bar and Searching text are shown and the
				// loader runs as an AsyncTask; its results arrive through onDeviceTypeRefresh or
				// showWarningOnDeviceType.
				if (mDeviceTypeAdapter.getCount() <= 0) {
					if (null != this.mTypeProgress) {
						this.mTypeProgress.setVisibility(View.VISIBLE);
						this.deviceTypeHscroll.setVisibility(View.GONE);
						this.deviceTypeManualTextView.setText(getResources().getString(R.string.Searching));
						this.deviceTypeManualTextView.setVisibility(View.VISIBLE);
					}
					AsyncTaskInstrumentation.execute(new GetDeviceTypeListLoader(this, this), new Integer[0]);
				}
				if (mWebDeviceTypeAdapter.getCount() == 0) {
					webDeviceNoFoundTextView.setText(R.string.Searching);
					webDeviceNoFoundTextView.setVisibility(View.VISIBLE);
				} else {
					webDeviceNoFoundTextView.setText("");
					webDeviceNoFoundTextView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Hides the type grid and its progress bar and shows the message in their place; errors are
	 * only logged.
	 */
	public void showWarningForManualSection(String warningMessage) {
		try {
			this.deviceTypeHscroll.setVisibility(View.GONE);
			this.mTypeProgress.setVisibility(View.GONE);
			this.deviceTypeManualTextView.setText(warningMessage);
			this.deviceTypeManualTextView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * on pause
	 */
	@Override
	protected void onPause() {
		// Emptying the shared list and closing the scan connection leaves no stale devices;
		// onResume reopens the scan and starts from an empty list.
		try {
			super.onPause();
			
			mApplication.mLocalDevices.clear();
			scanDeviceService.closeDmc();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * on back
	 */
	@Override
	public void onBackPressed() {
		try {
			// Back always goes to the photos screen through
			// PhotosDisplayActivity.goToPhotosDisplay; super.onBackPressed is not called.
			PhotosDisplayActivity.goToPhotosDisplay(this);
		} catch (Exception e) {
			Log.e(tag, "onBackPressed",e);
		}
		
	}
	
	/**
	 * on destroy
	 */
	@Override
	protected void onDestroy() {
		// Unregisters the listener added in onCreate, closes the scan connection and nulls the
		// field so refreshLocalDevice stops adding devices, then clears both adapters.
		try {
			super.onDestroy();
			NetworkDetect.removeNetworkTypeChangeListener(this);
			if (scanDeviceService != null) {
				scanDeviceService.closeDmc();
				scanDeviceService = null;
			}
			if (mLocalDeviceAdapter != null) {
				mLocalDeviceAdapter.clearData();
			}
			if (mDeviceTypeAdapter != null) {
				mDeviceTypeAdapter.clearData();
			}
		} catch (Exception e) {
			Log.e(tag, "onDestroy", e);
		}
	}
	
	/**
	 * Shared by the searching, Wi-Fi-off and no-device messages: hides the grid, shows the message
	 * and resets the section title.
	 */
	public void showNoWDDeviceInLocal(int msgId) {
		this.localDeviceHscroll.setVisibility(View.GONE);
		this.localDeviceNotFoundTextView.setText(getResources().getString(msgId));
		this.localDeviceNotFoundTextView.setVisibility(View.VISIBLE);
		
		local_device_title.setText(getString(R.string.local_device_title));
	}
	
	/**
	 * Adds each newly found device only while the scan service field is non-null, and rebuilds the
	 * grid through runOnUiThread so it can be called from any thread. When the connection is not
	 * Wi-Fi the device is stored but the grid is not rebuilt.
	 */
	public void refreshLocalDevice(final LocalDevice localDevice) {
		if(scanDeviceService != null) {
			mApplication.mLocalDevices.add(localDevice);		
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						
						if (isWiFiConnect()) {
							setLocalDeviceSelectorView(itemSize, mApplication.mLocalDevices);						
						}
					} catch (Exception e) {
						Log.i(tag, e.getMessage(), e);
					}
				}
			});
		}
	}
	
	/**
	 * Removes the device from the shared list, rebuilds the grid and shows the no-device message
	 * once the list is empty.
	 */
	public void removeLocalDevice(final LocalDevice localDevice) {
		mApplication.mLocalDevices.remove(localDevice);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					setLocalDeviceSelectorView(itemSize, mApplication.mLocalDevices);	
					if (mApplication.mLocalDevices.size() < 1) {
						showNoWDDeviceInLocal();
					}
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Unlike the int overload, this always shows R.string.NoDeviceInLocal, leaves the title
	 * unchanged and logs any failure.
	 */
	public void showNoWDDeviceInLocal() {
		try {
			if (mLocalDeviceProgressTimer != null) {
				mLocalDeviceProgressTimer.cancel();
			}
			this.localDeviceHscroll.setVisibility(View.GONE);
			this.localDeviceNotFoundTextView.setText(getBaseContext().getResources().getString(R.string.NoDeviceInLocal));
			this.localDeviceNotFoundTextView.setVisibility(View.VISIBLE);							
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	@Override
	public void onDeviceTypeRefresh(List<DeviceType> deviceTypeList) {
		try {
			mDeviceTypeAdapter.setCaches(deviceTypeList);
			runOnUiThread(new Runnable() {
				public void run() {
					setDeviceTypeSelectorView(itemSize);
					mTypeProgress.setVisibility(View.GONE);
				}
			});
		}catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void showWarningOnDeviceType(String message) {
		showWarningForManualSection(message);
	}
	
	/**
	 * Returns true and stores the new SSID when the current one differs from mLatestSsid; a second
	 * call on the same network returns false.
	 */
	private boolean isNetworkChanged() {
		String currentRouterSSID = PhoneInfoUtils.getWifiSSID(getApplicationContext());
		if (!StringUtils.isEquals(currentRouterSSID, mLatestSsid)) {
			mLatestSsid = currentRouterSSID;
			Log.d(tag, "********NetWork Changed**************");
			return true;
		}
		return false;
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of this screen to the top and removes
	 * activities above it; the calling activity then finishes.
	 */
	public static void gobackAddDevices(Activity activity) {
		Intent intent = new Intent(activity, AddDeviceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
	 * Marks each scanned device whose UUID matches a saved device's localUUID as active. When the
	 * scanned IP is not empty and differs from the saved local address, the new address is written
	 * through deviceManager.updateDevice; e.g. a saved device at address A that is scanned at
	 * address B is saved with B. Devices already active are skipped, and the inner loop stops at
	 * the first match.
	 */
	public void updateDeviceLocalIpByScanDeviceService(List<LocalDevice> scanList) {
		ArrayList<Device> activedAllDevices =  PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress);
		// Nothing to match against when either list is missing, so devices keep their current
		// active flags.
		if (scanList == null || activedAllDevices == null) {
			return;
		}
		
		for (LocalDevice localDevice : scanList) {
			if (localDevice.isActivedDevice) {
				Log.d(tag, "the local device has been actived --> isActivedDevice is true: " + localDevice);
				continue;
			}
			for (int i = 0; i < activedAllDevices.size(); i++) {
				Device activiedDevice = activedAllDevices.get(i);
				//judge the local device is already been added or active;
				//if the local device has been added already, but its local ip has changed (this time scan), then update.
				if (StringUtils.isEquals(localDevice.getUuid(), activiedDevice.localUUID)) {
					localDevice.isActivedDevice = true;
					if (StringUtils.isNotEmpty(localDevice.local_ip) && !StringUtils.isEquals(localDevice.local_ip, activiedDevice.getLocalAddress())) {
						Log.d(tag, "will update the activiedDevice's local address --> original =" + activiedDevice.getLocalAddress() + ", new = " + localDevice.local_ip);
						activiedDevice.setLocalAddress(localDevice.local_ip);
						PrineTorApplication.deviceManager.updateDevice(activiedDevice);
					}
					Log.d(tag, "the local device has been actived --> " + localDevice);
					break;
				} else {
					Log.d(tag, "localDevice.getUuid() != activiedDevice.localUUID" + localDevice.getUuid() + ":" + activiedDevice.localUUID);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onNetworkTypeChanged(final NetworkState state)throws Exception {
		// Only restart the scan while this activity is active and focused.
		if (state == null || this.isFinishing() || !this.hasWindowFocus()) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					if (scanDeviceService != null) {
						scanDeviceService.closeDmc();
					}
					mApplication.mLocalDevices.clear();
					Log.d(tag, ">> Add Device DLNA scanning, onNetworkTypeChanged >> state =" + String.valueOf(state));
					if (mWebDeviceTypeAdapter != null) {
						mWebDeviceTypeAdapter.initDate();
					}
					startDLNADiscovery();
					
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Redraws the local and web grids so changed icons appear; any exception is ignored.
	 */
	public void notifyDeviceIconChanged() {
		try {
			if (null != mLocalDeviceAdapter) {
				mLocalDeviceAdapter.notifyDataSetChanged();
			}

			if (null != mWebDeviceTypeAdapter) {
				mWebDeviceTypeAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {}
	}
}
