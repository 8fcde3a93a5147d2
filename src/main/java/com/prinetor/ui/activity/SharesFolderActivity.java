/*
 * Lets the user choose which share folder on a storage device receives uploads, and in auto-upload
 * mode turn auto upload on or off. onCreate reads the device id and launch mode from the intent,
 * looks up the Device, registers as the shares model's listener and asks it for the folder list.
 * The model answers through onSharesReady, onSharesFailed or onSharesUpdated; the first two move
 * their view work onto the UI thread, where a ViewFlipper switches from progress to a list or a
 * text line. Choices go back to the model on row click and on Done, and Done in auto mode also
 * turns auto upload on through Preferences and starts the media-store observer service. Static
 * helpers keep a per-device launched-from flag in SharedPreferences under the key LaunchedFrom
 * plus the device id.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.upload.UploadCameraManager;
import com.selrovik.common.utils.Log;
import com.prinetor.GlobalConstant;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.ISharesModel;
import com.prinetor.model.ISharesModelListener;
import com.prinetor.ui.activity.base.AbstractActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharesFolderActivity extends AbstractActivity implements ISharesModelListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String TAG = SharesFolderActivity.class.getSimpleName();
    private static final String ORION_DEVICE_ID = "OrionDeviceId";
    /**
     * Intent extra key for the launch mode; the same string is also the prefix of the per-device
     * SharedPreferences keys below.
     */
    private static final String LAUNCHED_FROM = "LaunchedFrom";
    public static final String PREFS_LAUNCHED_FROM = "PrefsLaunchedFrom";
    /**
     * Launch mode from the intent, LAUNCHED_FROM_AUTOUPLOAD when the extra is absent; it decides
     * whether the switch is shown and what Done does.
     */
    int mLaunchedFrom;
    /**
     * Child positions inside the ViewFlipper, so they must follow the order of its children in the
     * layout.
     */
    private static final int VIEW_FLIPPER_INDEX_PROGRESS = 0;
    private static final int VIEW_FLIPPER_INDEX_LISTVIEW = 1;
    private static final int VIEW_FLIPPER_INDEX_TEXTVIEW = 2;

    private static int TEXT_COLOR_GRAY = Color.GRAY;
    /**
     * Lighter gray used for the folder text while auto upload is off.
     */
    private static int TEXT_COLOR_LIGHT_GRAY = Color.rgb(0xc4, 0xc4, 0xc4);

    /**
     * A stored flag of 0, the default read by isAutoUploadScreenShown, matches neither of these
     * values.
     */
    public static final int LAUNCHED_FROM_AUTOUPLOAD = 100;
    public static final int LAUNCHED_FROM_MANUALUPLOAD = 101;


    private String mOrionDeviceId;
    /**
     * Set by the model callbacks and null until the first one arrives; the adapter, the click
     * handlers and Done all read it.
     */
    private List<String> mSharesFolderList;
    private Switch mAutoUploadSwitch;
    private ProgressBar mProgress;
    private Button mDoneButton;
    private View mSeparatorView;

    private ISharesModel mSharesFolderModel;
    private ViewFlipper mViewFlipper;
    private ListView mListView;
    private TextView mContextTextView;
    private TextView mSharesFolderTextView;

    private SharesListAdapter mSharesListAdapter;
    /**
     * Always true in manual mode; in auto mode it follows the switch and decides whether list rows
     * are enabled.
     */
    private boolean mIsAutoUploadEnabled;
    private Device mDevice;
    private ImageView mImageView;
    private TextView mTextView;
    private Preferences mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shares_folder_layout);
        mPreference = Preferences.getInstance();
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mImageView = (ImageView) findViewById(R.id.nasImageView);
        mDoneButton = (Button) findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(this);
        mContextTextView = (TextView) findViewById(R.id.contextTextView);
        mContextTextView.setVisibility(View.INVISIBLE);
        mSharesFolderTextView = (TextView) findViewById(R.id.sharesFolderTextView);
        mSharesFolderTextView.setTextColor(TEXT_COLOR_GRAY);
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewswitcher);
        mAutoUploadSwitch = (Switch) findViewById(R.id.autoUploadSwitch);
        mSeparatorView = findViewById(R.id.separatorView);
        mAutoUploadSwitch.setOnCheckedChangeListener(this);
        mListView = (ListView) findViewById(R.id.sharesFolderList);
        mListView.setOnItemClickListener(this);

        // Registering before querySharedFolders further down means a result delivered during that
        // call still reaches this activity.
        mSharesFolderModel = PrineTorApplication.getInstance().getSharesModel();
        mSharesFolderModel.setSharedFolderModelListener(this);
        mSharesListAdapter = new SharesListAdapter();

        mOrionDeviceId = getIntent().getStringExtra(ORION_DEVICE_ID);
        mLaunchedFrom = getIntent().getIntExtra(LAUNCHED_FROM, LAUNCHED_FROM_AUTOUPLOAD);
        // The progress child stays on screen until onSharesReady or onSharesFailed replaces it.
        mViewFlipper.setDisplayedChild(VIEW_FLIPPER_INDEX_PROGRESS);
        mProgress.setVisibility(View.VISIBLE);
        // If the lookup throws, the exception is only printed and no share query is made.
        try {
            mDevice = PrineTorApplication.getInstance().getDeviceManager().getDeviceByOrionDeviceId(mOrionDeviceId);
            mSharesFolderModel.querySharedFolders(mDevice);
        } catch (OrionException e) {
            e.printStackTrace();
        }
        if (mDevice.deviceName != null) {
            setTitle(mDevice.deviceName);
        } else {
            setTitle(R.string.PrineTor);
        }

        setNasIcon();

        // Manual mode hides the switch and counts auto upload as enabled, so the list rows are
        // never greyed out.
        if(mLaunchedFrom == LAUNCHED_FROM_MANUALUPLOAD) {
            mAutoUploadSwitch.setVisibility(View.GONE);
            mSeparatorView.setVisibility(View.GONE);
            mIsAutoUploadEnabled = true;
        } else {
            mAutoUploadSwitch.setVisibility(View.VISIBLE);
            mSeparatorView.setVisibility(View.VISIBLE);
            // Auto mode reads the stored auto-upload setting and greys out the list and folder
            // text while it is off.
            mIsAutoUploadEnabled = mSharesFolderModel.getAutoUpload(mDevice.userName, mDevice.orionDeviceId, this);
            mAutoUploadSwitch.setChecked(mIsAutoUploadEnabled);
            mListView.setEnabled(mIsAutoUploadEnabled);
            mSharesFolderTextView.setFocusable(mIsAutoUploadEnabled);

            if (mIsAutoUploadEnabled) {
                mSharesFolderTextView.setTextColor(TEXT_COLOR_GRAY);
            } else {
                mSharesFolderTextView.setTextColor(TEXT_COLOR_LIGHT_GRAY);
            }
        }
        // The value written is LAUNCHED_FROM_AUTOUPLOAD in both modes, so isAutoUploadScreenShown
        // returns true for this device afterwards.
        storeLaunchedFromFlag(getSharedPreferences(PREFS_LAUNCHED_FROM, Context.MODE_PRIVATE),
                LAUNCHED_FROM_AUTOUPLOAD, mOrionDeviceId);

    }

    /**
     * The key joins the prefix and the id, for example device id abc gives LaunchedFromabc; commit
     * writes synchronously before returning.
     */
    public static void storeLaunchedFromFlag(SharedPreferences prefs, int type, String orionDeviceId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAUNCHED_FROM + orionDeviceId, type);
        editor.commit();
    }

    /**
     * Returns whether the stored launched-from flag of the device is the auto upload one.
     */
    public static boolean isAutoUploadScreenShown(SharedPreferences prefs, String orionDeviceId) {
        return prefs.getInt(LAUNCHED_FROM + orionDeviceId, 0) == LAUNCHED_FROM_AUTOUPLOAD;
    }

    /**
     * The default differs from isAutoUploadScreenShown: a device with no stored key reads as
     * LAUNCHED_FROM_AUTOUPLOAD here but as 0 there, so that method returns false.
     */
    private static int retriveLaunchedFromFlag(SharedPreferences prefs, String orionDeviceId) {
        return prefs.getInt(LAUNCHED_FROM + orionDeviceId, LAUNCHED_FROM_AUTOUPLOAD);
    }

    /**
     * Deletes the key, after which both readers fall back to their defaults.
     */
    public static void cleanLaunchedFromFlag(SharedPreferences prefs, String orionDeviceId) {
        SharedPreferences.Editor e = prefs.edit();
        e.remove(LAUNCHED_FROM + orionDeviceId);
        e.commit();
    }

    /**
     * Picks a drawable by comparing the device type id string with fixed ids, and any other id
     * gets the unknown-device image; equals is called on the id, so deviceType and its id must be
     * non-null.
     */
    private void setNasIcon() {
        Bitmap logo = null;
        if (mDevice.deviceType.orionDeviceTypeId.equals("6")) {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.wd_my_cloud);
        } else if (mDevice.deviceType.orionDeviceTypeId.equals("2")) {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.my_book_live);
        } else if (mDevice.deviceType.orionDeviceTypeId.equals("3")) {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.my_book_live_duo);
        } else if (mDevice.deviceType.orionDeviceTypeId.equals("5")) {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.my_net_n900_central);
        } else if (mDevice.deviceType.orionDeviceTypeId.equals("1")) {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.wd_tv_live_hub);
        } else {
            logo = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.wd_unknown_device);
        }
        mImageView.setImageBitmap(logo);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed only when the screen is destroyed, so share results delivered
        // while it is stopped still reach this instance.
        if (mSharesFolderModel != null) {
            mSharesFolderModel.removeSharedFolderModelListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // With one share the list is never shown, so that share is saved directly; with several,
        // the checked row of the single-choice list is saved.
        if (v.getId() == mDoneButton.getId()) {
            if (mSharesFolderList != null && mSharesFolderList.size() == 1) {
                mSharesFolderModel.setSelectedSharedFolder(mDevice.userName, mSharesFolderList.get(0), this);
            } else if (mListView != null && mSharesFolderList != null && mSharesFolderList.size() > 1) {
                int index = mListView.getCheckedItemPosition();
                // nothing may be checked when no folder matched the previous selection
                if (index >= 0) {
                    mSharesFolderModel.setSelectedSharedFolder(mDevice.userName, mSharesFolderList.get(index), this);
                }
            }
            // Manual mode returns to the camera folder list. CLEAR_TOP drops any activities above
            // it if it is already in the stack. Auto mode turns on auto upload only when the switch
            // is on and at least one share exists.
            if(mLaunchedFrom == LAUNCHED_FROM_MANUALUPLOAD) {
                Intent intent = new Intent(this, CameraFolderListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (mIsAutoUploadEnabled && mSharesFolderList != null && mSharesFolderList.size() > 0) {
                allowAutoUpload();
            }
            // The screen closes on every Done press, whichever branch ran above.
            finish();
        }
    }


    /**
     * Sets both upload timestamps to the same moment, sets the auto-upload flag and starts the
     * observer service with the intent limited to this app's package. It then re-applies the
     * existing-photos preference and logs two analytics events. Any exception is logged and the
     * remaining steps are skipped.
     */
    private void allowAutoUpload() {
        try {
            long time = System.currentTimeMillis();
            String orionDeviceID = mOrionDeviceId;

            mPreference.setUploadTimeStamp(orionDeviceID, time);
            mPreference.setUploadExistingTimeStamp(orionDeviceID, time);
            mPreference.setAutoUploadFlag(true);
            startService(new Intent(GlobalConstant.ACTION_MEDIA_STORE_OBSERVER_START).setPackage(getPackageName()));
            saveExistUploadFlag(mPreference.isUploadExistingPhotos());
            mPreference.setLastAskUploadTime(System.currentTimeMillis());

            Map<String, String> params = new HashMap<String, String>();
            params.put("Auto Upload", "Accepted");
            WDAnalytics.logEvent("Auto Upload", params);

            params = new HashMap<String, String>();
            params.put("WiFiOnly", String.valueOf(mPreference.isWiFiOnly()));
            params.put("PhotosOnly", String.valueOf(mPreference.isUploadPhotoOnly()));
            WDAnalytics.logEvent("Auto Upload", params);

        } catch (Exception e) {
            Log.e("AbstractActivity", e.getMessage());
        }
    }

    /**
     * Linear search of the stored device ids; a null or empty array gives false.
     */
    private boolean isDeviceSaved(String orionDeviceId) {
        boolean isSaved = false;
        String[] checkedOrionDeviceIds = mPreference.getSelectStorageDevice();
        if (null == checkedOrionDeviceIds || checkedOrionDeviceIds.length == 0) {
            return isSaved;
        }
        for (String checkedOrionDeviceId : checkedOrionDeviceIds) {
            if (checkedOrionDeviceId.equals(orionDeviceId)) {
                isSaved = true;
                break;
            }
        }
        return isSaved;
    }

    /**
     * Always stores the flag, but asks the upload camera manager to upload existing photos only
     * when the manager exists and the flag is true.
     */
    private void saveExistUploadFlag(boolean isCheckedOrion) {
        PrineTorApplication prineTorApplication = PrineTorApplication.getInstance();
        UploadCameraManager uploadCameraManager = prineTorApplication.uploadCameraManager;
        mPreference.setUploadExistingPhotos(isCheckedOrion);
        if (uploadCameraManager != null && isCheckedOrion) {
            uploadCameraManager.uploadExistingCamera();
        }
    }

    /**
     * A Device without a type gets one from the device manager, which is cached on the Device, so
     * later calls take the else branch.
     */
    private String getShareRootPath(Device dev) {
	
	String shareRootPath = null;
	
	if (dev.deviceType == null) {
	    DeviceType deviceType = PrineTorApplication.deviceManager.getDeviceType(dev);
	    shareRootPath = deviceType.rootPath;
	    dev.deviceType = deviceType;
	} else {
	    shareRootPath = dev.deviceType.rootPath;
	}
	
	return shareRootPath;
    }
	
    @Override
    public void onSharesReady(final List<String> sharesFoldersList) {
        // The list is stored before posting to the UI thread so that onClick and the adapter see
        // it as soon as it arrives.
        mSharesFolderList = sharesFoldersList;
        runOnUiThread(new Runnable() {

            public void run() {
                mDoneButton.setEnabled(true);
                // With no shares the switch is disabled and a warning shown, but Done stays
                // enabled and then only finishes the screen.
                if (mSharesFolderList == null || mSharesFolderList.size() == 0) {
                    mAutoUploadSwitch.setEnabled(false);
                    mProgress.setVisibility(View.INVISIBLE);
                    mViewFlipper.setDisplayedChild(VIEW_FLIPPER_INDEX_TEXTVIEW);
                    mSharesFolderTextView.setText(getString(R.string.NoSharesWarning));
                    return;
                } else if (mSharesFolderList.size() == 1) {
                    mViewFlipper.setDisplayedChild(VIEW_FLIPPER_INDEX_TEXTVIEW);
                    mContextTextView.setVisibility(View.INVISIBLE);
                    mSharesFolderTextView.setText(getString(R.string.SharesFolderLocation) + sharesFoldersList.get(0));
                } else if (mSharesFolderList.size() > 1) {
                    mContextTextView.setVisibility(View.VISIBLE);
                    mViewFlipper.setDisplayedChild(VIEW_FLIPPER_INDEX_LISTVIEW);
                    mListView.setAdapter(mSharesListAdapter);
                    mListView.setItemChecked(getPreviouslySelectedFolderIndex(), true);
                }
            }
        });
    }


    @Override
    public void onSharesFailed(String faileMessage) {
        Log.e(TAG, "Failed to ge the shares " + faileMessage);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mViewFlipper.showNext();
                if(mLaunchedFrom != LAUNCHED_FROM_MANUALUPLOAD) {
                    mAutoUploadSwitch.setEnabled(false);
                }
                Toast.makeText(SharesFolderActivity.this, R.string.UnableToConnectToInternet, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSharesUpdated(List<String> sharesFolderList) {
        // Only replaces the stored list; no view is refreshed here.
        mSharesFolderList = sharesFolderList;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View item, int index, long id) {
        Log.d(TAG, "i =  l = " + id);
        mSharesFolderModel.setSelectedSharedFolder(mDevice.userName, mSharesFolderList.get((int) index), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setting is saved immediately; invalidateViews makes getView run again so every row
        // picks up the new enabled state.
        mSharesFolderModel.setAutoUpload(mDevice.userName, isChecked, this);
        mIsAutoUploadEnabled = isChecked;
        mListView.invalidateViews();
        mListView.setEnabled(isChecked);
        if (isChecked) {
            mSharesFolderTextView.setTextColor(TEXT_COLOR_GRAY);
        } else {
            mSharesFolderTextView.setTextColor(TEXT_COLOR_LIGHT_GRAY);
        }
    }

    /**
     * Reads the activity's list and auto-upload flag directly; getItem returns the position
     * itself, not the folder name.
     */
    private class SharesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (null != mSharesFolderList) ? mSharesFolderList.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            // Recycled rows reuse the CheckedTextView kept in the tag, so inflation happens only
            // for new rows.
            View rowView = convertView;
            ViewHolder holder = null;
            if (rowView == null) {
                rowView = (View) LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.shares_folder_list_item_single_choice, parent, false);
                holder = new ViewHolder();
                holder.textView = (CheckedTextView) rowView.findViewById(R.id.shares_foler_text1);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.textView.setTextColor(getResources().getColor(R.color.title_text_color));
            holder.textView.setText(mSharesFolderList.get(index));
            holder.textView.setEnabled(mIsAutoUploadEnabled);
            return rowView;
        }

    }

    private static class ViewHolder {
        public CheckedTextView textView;
    }

    /**
     * Without a launch mode extra, onCreate treats the screen as the auto-upload one.
     */
    public static Intent getIntent(Activity context, String orionDeviceID) {

        Intent intent = new Intent(context, SharesFolderActivity.class);
        intent.putExtra(ORION_DEVICE_ID, orionDeviceID);
        return intent;
    }

    public static Intent getIntent(Activity context, String orionDeviceID, int launchedFrom) {

        Intent intent = new Intent(context, SharesFolderActivity.class);
        intent.putExtra(ORION_DEVICE_ID, orionDeviceID);
        intent.putExtra(LAUNCHED_FROM, launchedFrom);
        return intent;
    }

    /**
     * Chooses the row to check in this order: a folder equal, ignoring case, to the current user
     * name; then the first folder containing the saved selection; then the exact name Public; -1
     * if none match. For folders Public, Photos, user1 and user name USER1 the result is 2; with
     * no user name and a saved selection of Photo it is 1.
     */
    private int getPreviouslySelectedFolderIndex() {
        String currentAuthenticatedUserName = PrineTorApplication.getCurrentUserNameFromPrefs(this);
        if(currentAuthenticatedUserName != null) {
            int count = 0;
            for(String folder : mSharesFolderList) {
                if(folder.equalsIgnoreCase(currentAuthenticatedUserName)) {
                    return count;
                }
                count++;
            }
        }

        // The saved selection is looked up by the device's user name and type id.
        String previouslySelectedFolder = mSharesFolderModel.getSelectedSharedFolder(mDevice.userName, mDevice.deviceTypeId, this);
        if(previouslySelectedFolder != null && !previouslySelectedFolder.isEmpty()) {
            int count = 0;
            for(String folder : mSharesFolderList) {
                if(folder.contains(previouslySelectedFolder)) {
                    return count;
                }
                count++;
            }
            return mSharesFolderList.indexOf("Public");
        } else {
            return mSharesFolderList.indexOf("Public");
        }
    }
}
