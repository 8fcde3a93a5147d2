/*
 * Lists the device's camera photo folders and opens the photos of the one the user picks. On
 * tablets it also splits the screen between a folder-list panel and a photo-grid panel. initData
 * loads the folders on a background AsyncLoader, then posts to mHandler, which either fills the
 * adapter or shows a "no photos" message. takePhotoOrVideo starts the camera, parks the
 * upload-notification setting and sets hasTakePhotos. onActivityResult and onResume then look for
 * new captures; when some are found, onResume puts them in a new folder at the top instead of
 * reloading. Picking a folder starts CameraPhotosActivity on phones; on tablets it goes through
 * the fragment manager's right-hand grid.
 */
package com.prinetor.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.camera.CameraFolders;
import com.selrovik.common.base.camera.CameraRecord;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.adapter.CameraFolderListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraFolderListActivity extends AbstractActivity {

    /**
     * Request code given to startActivityForResult in takePhotoOrVideo; onActivityResult ignores
     * results that carry any other code.
     */
    public static final int RESULT_CAMERA = 17125;// 拍照

    private static final String tag = "CameraRollActivity";

    // photo info related attributes
    private ListView mCameraRollListView;
    private CameraFolderListAdapter mCameraListAdapter;
    private TextView noPhotoFound;
    private List<CameraFolders> mFolders;
    /**
     * Captures found after the camera returns. They are wrapped into the new top folder in
     * onResume and emptied by removeNewFolder.
     */
    private ArrayList<Camera> newPhotos = null;

    /**
     * Lasts for one onResume pass and makes it add the new folder instead of calling initData. It
     * is reset at the end of that same pass.
     */
    private boolean isFromTakePhotos = false;
    private Preferences preference = Preferences.getInstance();
    /**
     * Set only after the camera intent starts. Cleared once new photos are found, or after the
     * second resume pass that finds none.
     */
    private final AtomicBoolean hasTakePhotos = new AtomicBoolean(false);

    private MenuItem selectAllMenu, uploadMenu;
    /**
     * Counts resume passes while hasTakePhotos is set. For example, a first pass with no photos
     * gives 1 and the check stays armed; a second empty pass gives 2, which is greater than 1, so
     * the count and the flag are cleared.
     */
    private int retryCheckTimesForSpecialDevice = 0;

    /**
     * Compared with Build.MODEL in takePhotoOrVideo to choose ACTION_IMAGE_CAPTURE over the
     * still-image camera action.
     */
    private static final String SPESCIAL_DEVICE_TYPE = "XT702";

    public static final String ORION_DEVICE_NAME = "DeviceName";

    /**
     * Last position passed to onItemSelect; onFirstInit only acts when it is asked about this same
     * position.
     */
    private int currentIndex = 0;
    /**
     * Created on the UI thread, so handleMessage runs there and may touch views after the
     * background load. The message content is ignored; only mFolders is read.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            try {
                // If mFolders is still null because the load failed, the exception is caught below
                // and only logged.
                if(mFolders.size() == 0){
                    noPhotoFound.setVisibility(View.VISIBLE);
                    noPhotoFound.setText(R.string.No_photos_were_found);
                }else{
                    noPhotoFound.setVisibility(View.GONE);
                    mCameraListAdapter.setBuckets(mFolders);
                    mCameraListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e(tag, "mHandler", e);
            }

        }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            initContentView(R.layout.camera_list, R.layout.camera_list_tablet, R.layout.camera_list_tablet);

            noPhotoFound = (TextView) findViewById(R.id.folderPhotoNoFoundView);
            mCameraRollListView = (ListView) findViewById(R.id.camera_list_view);
            mCameraListAdapter = new CameraFolderListAdapter(CameraFolderListActivity.this, 110);
            mCameraRollListView.setAdapter(mCameraListAdapter);
            mCameraRollListView.bringToFront();
            mCameraRollListView.setOnItemClickListener(cameraItemClickListener);

            // The two panels are looked up only on tablets, so on phones they stay null and
            // setCameraLayoutVisible does nothing.
            if(!isPhone()){
                cameraListPanel = (FrameLayout)findViewById(R.id.root_camera_list);
                cameraGridPanel = (FrameLayout)findViewById(R.id.camera_right_image);
            }
            setTitle(R.string.photoAlbums);
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage() , ex);
            // Any setup failure sends the user to PhotosDisplayActivity instead of leaving a
            // half-built screen.
            PhotosDisplayActivity.goToPhotosDisplay(this);
        }
    }

    public CameraFolderListAdapter getAdapter(){
        return mCameraListAdapter;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Second chance to detect captures when onActivityResult found none, for example when
            // the result arrives late.
            if (hasTakePhotos.get()) {
                retryCheckTimesForSpecialDevice++;
                newPhotos = CameraRecord.getCameraGridTakeData(this);
                if (newPhotos != null && newPhotos.size() > 0) {
                    retryCheckTimesForSpecialDevice = 0;
                    hasTakePhotos.set(false);
                    isFromTakePhotos = true;
                } else {
                    // With no new photos, the upload-notification setting saved in
                    // takePhotoOrVideo is written back, but only if the saved status is true.
                    if (PrineTorApplication.getInstance().previousNotificationStatus) {
                        preference.setUPloadNotification(PrineTorApplication.getInstance().previousNotificationStatus);
                    }
                }
                // Stops retrying after two passes, so a camera session that produced nothing does
                // not keep triggering queries.
                if (retryCheckTimesForSpecialDevice > 1) {
                    retryCheckTimesForSpecialDevice = 0;
                    hasTakePhotos.set(false);
                }
            }

            // A normal resume reloads every folder. After a capture, the new folder is prepended
            // and opened with fromCamera true, which skips the reload on this pass.
            if (!isFromTakePhotos) {
                initData();
            }else if(newPhotos != null){
                	CameraFolders newCameraFolder = new CameraFolders(getString(R.string.CameraRoll), newPhotos);
                    newCameraFolder.setNewFolderFlag(true);
                    newCameraFolder.displayName = getString(R.string.NewCameraFolderName);
                    newCameraFolder.setFake(false);
                    newCameraFolder.setCameraList(newPhotos);
                    mCameraListAdapter.addNewFolder(newCameraFolder);
                    getWdFragmentManager().updateIndexWhenCreateNewFolder();
                    mCameraRollListView.setSelection(0);
                    onItemSelect(0, true);
            }
            // Reset here so the next resume goes back to a normal initData reload.
            isFromTakePhotos = false;
        } catch (Exception ex) {
            Log.e(tag, "onResume", ex);
            PhotosDisplayActivity.goToPhotosDisplay(this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Reapplies the panel weights for the new orientation with portVisible true before the
            // grid fragment is reset.
            setCameraLayoutVisible(true);
            getWdFragmentManager().reSetCameraGrid();
        } catch (Exception ex) {
            Log.e(tag, "onConfigurationChanged", ex);
        }
    }

    /**
     * Replaces mFolders in the background and then refreshes the UI through mHandler. Errors are
     * logged and 0 is still returned, so the handler runs on every load.
     */
    public void initData() {
        new AsyncLoader<Void, Integer, Integer>(this, null, true) {

            @Override
            protected Integer doInBackground(Void... params) throws Exception {
            	CameraFolders newCameraFolder = null;
                try {
                    // A captured-photo folder at index 0 survives a reload. For example, [new, A,
                    // B] plus a query result of [A, B, C] becomes [new, A, B, C].
                    if(mFolders != null && mFolders.size() > 0 && mFolders.get(0).isNewFolder()){
                        newCameraFolder = mFolders.get(0);
                    }
                    mFolders = CameraRecord.getCameraFolders(CameraFolderListActivity.this.getBaseContext());
                    if(newCameraFolder != null){
                        mFolders.add(0, newCameraFolder);
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result){
                super.onPostExecute(result);
                // The result, always 0, is used only as the message code and mHandler ignores it.
                mHandler.sendEmptyMessage(result);
            }

        }.execute();
    }
    
    @Override
    protected void onDestroy() {
        try {
        	super.onDestroy();
            // Restores the parked upload-notification status if the camera flow left one saved.
            if (PrineTorApplication.getInstance().previousNotificationStatus) {
                preference.setUPloadNotification(PrineTorApplication.getInstance().previousNotificationStatus);
            }
            if (mCameraListAdapter != null) {
                mCameraListAdapter.clearData();
            }
            if (mFolders != null) {
                clearDate();
            }
            getWdFragmentManager().clearCamera();
        } catch (Exception ex) {
            Log.e(tag, "onDestroy", ex);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // isProtGrid is true only after a portrait-tablet call with portVisible true. Back
            // then swaps the weights and resets the title instead of leaving the screen.
            if(isProtGrid){
                setCameraLayoutVisible(false);
                setTitle(R.string.photoAlbums);
            }else{
                getWdFragmentManager().clearCamera();
                PhotosDisplayActivity.goToPhotosDisplay(this);
            }
        } catch (Exception ex) {
            Log.e(tag, "onBackPressed", ex);
            PhotosDisplayActivity.goToPhotosDisplay(this);
        }
    }

    /**
     * 平板上调整CameraList与CameraGridView的比例,Portrait时显示或隐藏CameraGridView
     * @param portVisible
     */
    public void setCameraLayoutVisible(boolean portVisible){
        // Phones have no split layout, so nothing changes there.
        if (!isPhone()) {
            boolean noChange = false;
            if (cameraListPanel != null && cameraGridPanel != null) {
                android.widget.LinearLayout.LayoutParams camerGridParams = (android.widget.LinearLayout.LayoutParams) cameraGridPanel.getLayoutParams();
                android.widget.LinearLayout.LayoutParams camerListParams = (android.widget.LinearLayout.LayoutParams) cameraListPanel.getLayoutParams();
                View line=findViewById(R.id.tablet_line);
                // Landscape always uses grid weight 1 and list weight 2, shows the divider line
                // and clears isProtGrid.
                if (isLandscapePad()) {
                    // Exact float comparisons detect weights that are already set; noChange then
                    // skips setLayoutParams and the re-layout it would cause.
                    if(camerGridParams.weight==1&&camerListParams.weight==2){
                        noChange=true;
                    }else{
                        camerGridParams.weight = 1f;
                        camerListParams.weight = 2f;
                        isProtGrid=false;
                        if(line!=null){
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (isPortraitPad()) {
                    // In portrait the select-all and upload items follow portVisible. Portrait
                    // with true sets grid 0, list 1; portrait with false sets grid 1, list 0; the
                    // divider is hidden in both cases.
                    setCameraPhotoMenuVisible(portVisible);
                    if (portVisible) {
                        if(camerGridParams.weight==0&&camerListParams.weight==1){
                            noChange=true;
                        }else{
                            camerGridParams.weight = 0f;
                            camerListParams.weight = 1f;
                        }
                        isProtGrid=true;
                    } else {
                        if(camerGridParams.weight==1&&camerListParams.weight==0){
                            noChange=true;
                        }else{
                            camerGridParams.weight = 1f;
                            camerListParams.weight = 0f;
                        }
                        isProtGrid=false;
                    }
                    if(line!=null){
                        line.setVisibility(View.GONE);
                    }
                }
                if(!noChange){
                    cameraGridPanel.setLayoutParams(camerGridParams);
                    cameraListPanel.setLayoutParams(camerListParams);
                }
            }else{
                Log.e(tag, "some view null when setCameraGridVisibleWhenPort, "
                                + "cameraGridPanel? " + (cameraListPanel == null)
                                + " , cameraListPanel? " + (cameraGridPanel == null));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_camera_menu, menu);

        // Kept so setCameraPhotoMenuVisible and getSelectAllMenu can reach them. They are null
        // until the menu is created, hence the null checks.
        selectAllMenu = menu.findItem(R.id.camera_menu_select_all);
        uploadMenu = menu.findItem(R.id.camera_menu_upload);
        return super.onCreateOptionsMenu(menu);
    }

    public void setCameraPhotoMenuVisible(boolean visible) {
        if (selectAllMenu != null) {
            selectAllMenu.setVisible(visible);
        }
        if (uploadMenu != null) {
            uploadMenu.setVisible(visible);
        }
    }
    
    public MenuItem getSelectAllMenu(){
        return selectAllMenu;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
	        switch (item.getItemId()) {
	            case R.id.camera_menu_select_all:
	            // Both items go to the fragment manager together with the clicked MenuItem.
	            case R.id.camera_menu_upload: {
	                getWdFragmentManager().setCameraPhotosMenuSelect(item);
	                break;
	            }
	            case R.id.camera_menu_take_photo: {
	                takePhotoOrVideo();
	                break;
	            }
	            case R.id.camera_menu_settings: {
	                startActivity(SharesFolderActivity.getIntent(this, PrineTorApplication.currentDevice.orionDeviceId ,101));
	                break;
	            }
	        }
        } catch (Exception ex) {
            Log.e(tag, "onOptionsItemSelected", ex);
        }
        // Returns false whichever item was handled.
        return false;
    }

    private void takePhotoOrVideo() {
        // Its return value is not used.
        CameraRecord.getLatestAddDate(this);
        try {
        	Intent cameraIntent;
        	if(android.os.Build.MODEL.equals(SPESCIAL_DEVICE_TYPE)){
        		cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	}else{
        		cameraIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA");        	
        	}
            startActivityForResult(cameraIntent, RESULT_CAMERA);
            // Parks the notification setting only when nothing is parked yet. For example, if the
            // saved status is false and the preference is true, the saved status becomes true and
            // the preference is turned off. Later restores act only when the saved status is true.
            if (!PrineTorApplication.getInstance().previousNotificationStatus) {
                PrineTorApplication.getInstance().previousNotificationStatus = preference.isUPloadNotification();
                preference.setUPloadNotification(false);
            }
            // Reached only when the camera activity started; ActivityNotFoundException skips it,
            // so no capture check is armed.
            hasTakePhotos.set(true);
        } catch (ActivityNotFoundException e) {
            Log.e(tag, "takePhotoOrVideo error", e);
            Toast.makeText(this, R.string.toast_no_viewer_available, 2000).show();
            if (PrineTorApplication.getInstance().previousNotificationStatus) {
                preference.setUPloadNotification(PrineTorApplication.getInstance().previousNotificationStatus);
            }
        }
        // The analytics event is logged whether or not a camera app opened.
        String uploadType = "Take a Photo or Video";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Upload Photo", uploadType);
        WDAnalytics.logEvent("Upload Photo", parameters);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the activity is finished.
        if (requestCode == RESULT_CAMERA) {
            try {
                // onActivityResult runs before onResume. When photos are found here, the flags
                // make the following onResume skip its retry block and add the folder.
                newPhotos = CameraRecord.getCameraGridTakeData(CameraFolderListActivity.this);
                if (newPhotos != null && newPhotos.size() > 0) {
                	hasTakePhotos.set(false);
                	isFromTakePhotos = true;
                } else {
                    if (PrineTorApplication.getInstance().previousNotificationStatus) {
                        preference.setUPloadNotification(PrineTorApplication.getInstance().previousNotificationStatus);
                    }
                }

            } catch (Exception ex) {
            	Log.e(tag, "onActivityResult", ex);
            }
        }
    }
    
    /**
     * Drops the new folder from the adapter and empties the captured-photo list.
     */
    public void removeNewFolder(){
    	if(mCameraListAdapter != null){
    		mCameraListAdapter.removeNewFolder();
    	}
    	if(newPhotos != null){
    		newPhotos.clear();
    	}
    }
    
    /**
     * True while a portrait tablet uses grid weight 0 and list weight 1; onBackPressed checks it.
     */
    private boolean isProtGrid = false;
    private FrameLayout cameraListPanel, cameraGridPanel;
    
    private AdapterView.OnItemClickListener cameraItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            try {
                onItemSelect(pos, false);
            } catch (Exception e) {
                Log.e(tag, "cameraItemClick", e);
            }
        }
    };
    
    /**
     * 横屏平板上右侧CameraGridView未显示时,选中当前的CameraFolder.
     * @param pos
     */
    public void onFirstInit(int pos) {
        // Acts only on a landscape tablet whose right grid is not yet showing, and only for the
        // current index. For example, with currentIndex still 0, a call with pos 0 opens the first
        // folder.
        if(isLandscapePad() && pos == currentIndex && !getWdFragmentManager().isRightCameraShowing()){
            onItemSelect(currentIndex, false);
        }
    }
    
    private void onItemSelect(int position, boolean fromCamera){
            // Recorded before branching so onFirstInit can match later calls against it.
            currentIndex = position;
            if (isPhone()) {
                // On phones the folder is serialized into the extras with its index and the
                // fromCamera flag for CameraPhotosActivity.
                CameraFolders folders = getAdapter().getItem(position);
                Intent intent = new Intent(this, CameraPhotosActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable(CameraPhotosActivity.INTENT_KEY_CONTENT, folders);
                extras.putInt(CameraPhotosActivity.INTENT_KEY_INDEX, position);
                extras.putBoolean(CameraPhotosActivity.INTENT_KEY_TAKE_PHOTO, fromCamera);
                intent.putExtras(extras);
                startActivity(intent);
            } else {
                getWdFragmentManager().showRightSelectCameras(this, position, fromCamera);
            }
    }
    
    /**
     * Empties the shared folder list in place; mFolders itself is not set to null.
     */
    public void clearDate(){
    	if(mFolders != null){
    		mFolders.clear();
    	}
    }
}
