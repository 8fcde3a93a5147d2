/*
 * Shows the photos of one camera folder in a CameraPhotosFragment. The folder, its index and a
 * take-photo flag arrive as intent extras, normally from CameraFolderListActivity. onCreate builds
 * the fragment from those extras, or finishes when there are none. Configuration changes and
 * device-open callbacks are passed on to the fragment when it exists.
 */
package com.prinetor.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.selrovik.common.base.camera.CameraFolders;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.fragment.CameraPhotosFragment;

public class CameraPhotosActivity extends AbstractActivity{

    private static final String tag = "CameraPhotosActivity";
    public static final String INTENT_KEY_CONTENT = "cameraphotos.content";
    public static final String INTENT_KEY_INDEX = "cameraphotos.index";
    public static final String INTENT_KEY_TAKE_PHOTO = "cameraphotos.fromtakephoto";

    private CameraFolders folder;
    private CameraPhotosFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                folder = (CameraFolders)extras.getSerializable(INTENT_KEY_CONTENT);
                int index = extras.getInt(INTENT_KEY_INDEX);
                // A missing flag counts as false, which selects the regular container.
                boolean isFromTakePhoto = extras.getBoolean(INTENT_KEY_TAKE_PHOTO, false);
                setContentView(R.layout.cameras_upload);
                fragment = CameraPhotosFragment.newInstance(folder, index);
                
                int containerId;
                // A tablet opened straight after a capture uses the dialog container; every other
                // case uses the main container.
                if(isFromTakePhoto && !isPhone()){
                	containerId = R.id.camera_fragment_dialog_container;
                }else{
                	containerId = R.id.camera_fragment_container;
                }
                
                // replace swaps out any fragment already in that container.
                getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
            }else{
                finish();
            }
        }catch(Exception e){
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// fragment stays null when the extras were missing or setup threw, so the callbacks are
    	// skipped.
    	if(fragment != null){
    		fragment.notifyGridWhenArgumentChanged();
    	}
    }
    
    public void onOpenDeviceSuccess(Device device, int what) {
    	if(fragment != null){
    		fragment.onOpenDeviceSuccess(device, what);
    	}
    }
}
