/*
 * Fills a device grid for AddDeviceActivity from a linked email account. The constructor reads
 * stored device ids from Preferences and resolves them to Device objects. It then starts a
 * background thread that fetches the account's device list from the server. Results are posted
 * back through the Handler and merged by updateLinkedDevice, which marks known devices, appends
 * new ones, and sends a message that refreshes both the activity's grid and this adapter. With no
 * linked account, the grid has a single fixed cell.
 */
package com.prinetor.ui.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.AddDeviceActivity;
import com.prinetor.ui.fragment.EmailLoginFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebDeviceTypeAdapter extends BaseAdapter {

    private static final String tag = "WebDeviceTypeAdapter";

    private AddDeviceActivity activity;
    private List<Device> list;
    /**
     * Example: stored ids null and password empty gives false, so the grid shows one cell with a
     * null item. Either stored ids or a non-empty password gives true, and the list is shown.
     */
    public boolean hasLinkedEmailAccount = false;
    private int itemSize;

    private int layoutHeight;

    /**
     * Bound to the constructing thread's Looper. Runnables posted from the fetch thread run there
     * without reaching handleMessage. Only sendEmptyMessage leads to refreshWebGrid and
     * notifyDataSetChanged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            activity.refreshWebGrid();
            notifyDataSetChanged();
        }
    };

    public WebDeviceTypeAdapter(AddDeviceActivity activity, int itemSize, int layoutHeight) {
        this.activity = activity;
        this.list = new ArrayList<Device>();
        this.itemSize = itemSize;
        this.layoutHeight = layoutHeight;
        // Runs in the constructor, so stored devices are already in the list before the first
        // getView.
        initDate();
    }

    public void initDate() {
        String[] devicesString = Preferences.getInstance().getEmailAccountDevices();
        String emailPswd = Preferences.getInstance().getEmailPassword();
        hasLinkedEmailAccount = devicesString != null || StringUtils.isNotEmpty(emailPswd);
        if (hasLinkedEmailAccount) {
            try {
                if (devicesString != null) {
                    for (String orionId : devicesString) {
                        if (StringUtils.isEmpty(orionId)) {
                            continue;
                        }
                        Device device = PrineTorApplication.getInstance().getDeviceManager().getDeviceByOrionDeviceId(orionId);
                        // Ids that resolve to no Device are dropped. A device already contained,
                        // by equals, is not added twice.
                        if (device != null && !list.contains(device)) {
                            list.add(device);
                        }
                    }
                }

                Preferences pre = Preferences.getInstance();
                // Reached whenever an account is linked, even with no stored ids. OrionException
                // from the lookups above skips this fetch.
                checkAndUpdateEmailAccount(pre.getEmailAccount(), pre.getEmailPassword());
            } catch (OrionException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    }

    /**
     * Starts a new thread on each call; the server request runs off the calling thread.
     */
    private void checkAndUpdateEmailAccount(final String userName, final String password) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = EmailLoginFragment.getStringUrl(userName, password);
                    final List<Device> newList = PrineTorApplication.getInstance().getDeviceManager()
                            .getEmailDevices(activity, url, false, PrineTorApplication.serverAddress, Preferences
                                    .getInstance().getKeycCode());
                    // A null result leaves the list unchanged. Failures are only logged.
                    if (newList != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLinkedDevice(newList);
                            }
                        });
                    }
                } catch (OrionException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    @Override
    public int getCount() {
        return hasLinkedEmailAccount ? list.size() : 1;
    }

    @Override
    public Device getItem(int position) {
        return hasLinkedEmailAccount ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Synchronized, and reached through handler.post, so merges run one at a time on the handler's
     * thread.
     */
    private synchronized void updateLinkedDevice(List<Device> newList) {

        if (newList != null) {
            Device newDevice;
            boolean hasFound;
            for (int i = 0, j = newList.size(); i < j; i++) {
                newDevice = newList.get(i);
                if (newDevice == null) {
                    continue;
                } else {
                    hasFound = false;
                }

                for (Device oldDevice : list) {
                    if (oldDevice == null) {
                        continue;
                    }
                    // Devices are matched by orionDeviceId. A match sets mark 12 on the existing
                    // entry, and the server's copy is not added.
                    if (StringUtils.isEquals(oldDevice.orionDeviceId, newDevice.orionDeviceId)) {
                        oldDevice.webDeviceMark = 12;
                        hasFound = true;
                        break;
                    }
                }
                // An unmatched device that Preferences doesn't list as email-linked gets mark 11
                // and is appended. Unmatched devices that are email-linked are left out.
                if (!hasFound && !Preferences.getInstance().isEmailLinkedDevice(newDevice.orionDeviceId)) {
                    newDevice.webDeviceMark = 11;
                    if (!list.contains(newDevice)) {
                        list.add(newDevice);
                    }
                }
            }
            // Message 1 reaches handleMessage, which refreshes the activity's grid and then this
            // adapter.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            // Inflates a fresh view for every position, and convertView is not reused.
            view = activity.getLayoutInflater().inflate(R.layout.gallery_devices_item, null);

            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.choose_item);
            if (relativeLayout != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, layoutHeight);
                relativeLayout.setLayoutParams(params);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.device_type_icon);
            TextView label = (TextView) view.findViewById(R.id.device_type_label);

            Device device = getItem(position);
            if (device != null) {
                if (icon != null) {
                    DeviceType type = device.deviceType;
                    if (type != null) {
                        Bitmap iconBitmap =null;
                        boolean hasCachedFile = false;
                        // device types above the built-in ones use a cached icon file
                        if (Integer.valueOf(type.orionDeviceTypeId).intValue() > Integer.valueOf("6").intValue()) {
                            String cachePath = PrineTorApplication.getInstance().getCacheDirManager().getIconCacheFilePath(type);
                            if(cachePath != null){
                                File cacheFile = new File(cachePath);
                                if(cacheFile.exists()){
                                    hasCachedFile=true;
                                    iconBitmap = BitmapUtil.openBitmapByScale(cacheFile, icon.getWidth(), icon.getHeight());
                                }
                            }
                        }

                        // Falls back to the type's drawable resource when there is no cached file
                        // or it didn't decode.
                        if (hasCachedFile && iconBitmap != null) {
                            icon.setBackgroundDrawable(null);
                            icon.setImageBitmap(iconBitmap);
                        } else {
                            icon.setBackgroundResource(type.getDrawableResId());
                        }
                    } else {
                        Log.e("WebDeviceTypeAdapter", "Web email device type == null from db");
                    }
                }
                if (label != null) {
                    label.setText(device.deviceName);
                }

                ImageView iconAddIcon = (ImageView) view.findViewById(R.id.deviceBadgeView);
                if (iconAddIcon != null) {
                    // Every mark except 11, including 12 and unmarked stored devices, gets the
                    // active badge, a gray label and a green background. The badge view is made
                    // visible in both branches.
                    switch (device.webDeviceMark) {
                    // newly found devices get no badge
                    case 11:
                        break;
                    default:
                        iconAddIcon.setBackgroundResource(R.drawable.actived_device);
                        label.setTextColor(activity.getResources().getColor(R.color.bg_gray_color));
                        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.device_transparent_green));
                        break;
                    }
                    iconAddIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // The null item of the single unlinked cell shows the cloud icon and the title
                // string.
                if (icon != null) {
                    icon.setImageResource(R.drawable.mycloud);
                }
                if (label != null) {
                    label.setText(R.string.wd2go_com_title);
                }

            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return view;
    }
}
