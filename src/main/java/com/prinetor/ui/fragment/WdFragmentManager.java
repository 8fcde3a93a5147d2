/*
 * Process-wide singleton that swaps fragments into the right-hand panes of the photo and camera
 * screens. It remembers the fragments it created, so repeat requests update an existing fragment
 * instead of adding another. The photo pane R.id.right_image holds a SimpleImageBrowserFragment, a
 * DefaultImagesFragment or the TipsFragment, and the camera pane holds a CameraPhotosFragment tied
 * to cameraIndex. Most methods act only while the remembered fragment is non-null, and hideTip,
 * resetCurrentPhotoWhenBack and clearCamera drop those references so a fresh fragment can be
 * created. Every transaction here goes on the back stack.
 */
package com.prinetor.ui.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.selrovik.common.base.camera.CameraFolders;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.R;
import com.prinetor.ui.activity.CameraFolderListActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.base.AbstractActivity;

public class WdFragmentManager {
	/**
	 * Negative sentinel for no selection; clearCamera restores it so the next selection counts as
	 * new.
	 */
	private int cameraIndex = -5;
	private CameraPhotosFragment camerasFragment;
	private SimpleImageBrowserFragment photofragment;	
	public  TipsFragment tipFragment;
	private static final String tag = "WdFragmentManager";
	
	private static WdFragmentManager instance;
	private WdFragmentManager(){
		
	}
	
	/**
	 * Created on first call and held in a static field, so its fragment references outlive any
	 * single activity.
	 */
	public static WdFragmentManager getInstance(){
		if(instance == null){
			instance = new WdFragmentManager();
		}
		return instance;
	}
	
	
	public void showTip(PhotosDisplayActivity activity){	
		// A non-null tipFragment means tips are already shown, so repeat calls do nothing until
		// hideTip clears it.
		if(tipFragment == null){
			tipFragment = TipsFragment.newInstance();
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right); 
			ft.replace(R.id.right_image, tipFragment).addToBackStack(null).commit();		
		}		
	}
	
	public void hideTip(PhotosDisplayActivity activity){	
		  if(tipFragment != null){
			  // Refills the photo pane before the tips reference is dropped; nothing is replaced
			  // when activity.isPhone().
			  showGlobalRightPhotos(activity,true);
			  tipFragment = null;	
		  }
	}
	
	public void releasePhoto(){
		if (photofragment != null) {
			photofragment.release(false);
		}
	}

	public boolean isSameParent(String path) {
		boolean same = false;
		if (photofragment != null) {
			same = photofragment.isSameParent(path);
		}
		return same;
	}

	public boolean isPhotoShowingRight() {
		return photofragment != null;
	}
		
	public String getPhotosParentPath() {
		String path = null;
		if (photofragment != null) {
			path = photofragment.getParentPath();
		}
		return path;
	}
	
	public void showRightPhoto(PhotosDisplayActivity pActivity,int index) {
		
		// The first request creates and commits the browser; later ones only point it at the
		// current path and index.
		if (photofragment == null) {
			FragmentTransaction ft = pActivity.getSupportFragmentManager().beginTransaction();
			photofragment = SimpleImageBrowserFragment.newInstance(index,pActivity.getCurrentPath());
			ft.replace(R.id.right_image, photofragment);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		} else {
			photofragment.updateStatus(pActivity.getCurrentPath(),index);
		}

	}
	
	public void updateFaveritoteWhenBackFromSingleImage(){
		if(photofragment !=null){
			photofragment.setBackFromSingleImage(true);
		}
	}

	public void notifyRightDataChanged(int index) {
		if (photofragment != null) {
			photofragment.notifyDataChanged(index);
		}
	}

	public void notifyRightDataChanged() {
		if (photofragment != null) {
			photofragment.notifyChangeWhenDBupdate();
		}
	}
	
	public void showGlobalRightPhotos(AbstractActivity activity, boolean withAnim) {

		if (!activity.isPhone()) {
			String path = getPhotosParentPath();
			if (path != null) {
				// The old browser is released before a new instance replaces it for the same
				// parent path.
				releasePhoto();
				// The unboxing needs a value stored under this key; resetCurrentPhotoWhenBack
				// stores -1 there.
				int index = (Integer) StateHelper.getInstance().getStateData("PhotoBrowserActivity.index");
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			
				if (withAnim) {
					ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				}
				
				photofragment = SimpleImageBrowserFragment.newInstance(index, path);			
				ft.replace(R.id.right_image, photofragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
				
			} else {
				// With no photo folder open, the placeholder fragment fills the pane.
				DefaultImagesFragment imageFragment = DefaultImagesFragment.newInstance();           
				if (withAnim) {	
					 activity.getSupportFragmentManager().beginTransaction().
							 setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left).addToBackStack(null).replace(R.id.right_image, imageFragment).commit();
				} else {				
					activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.right_image, imageFragment).commit();
				 }
			 }
		 }
		
	}

	public void showDefaultPhoto(AbstractActivity activity) {
		if (activity instanceof PhotosDisplayActivity) {		
			// Clearing the browser first makes a later showGlobalRightPhotos take the placeholder
			// branch, because getPhotosParentPath then returns null.
			resetCurrentPhotoWhenBack();
			DefaultImagesFragment imageFragment = DefaultImagesFragment.newInstance();				
			activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.right_image, imageFragment).commit();	
		}
	}
	
	public void checkAndResetWhenLogin(AbstractActivity activity){
		// Switches to the placeholder only when the shown browser reports a changed device.
		if (photofragment != null && photofragment.checkDeviceChanged()) {	
			resetCurrentPhotoWhenBack();
			DefaultImagesFragment imageFragment = DefaultImagesFragment.newInstance();				
			activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.right_image, imageFragment).commit();	
	   }		
	}
	
	public void resetCurrentPhotoWhenBack(){
		releasePhoto();
		photofragment = null;	
		StateHelper.getInstance().setSingleImageState(null, 2, false);
		StateHelper.getInstance().setStateData("PhotoBrowserActivity.index", -1);
	}
	
	/**
	 * Synchronized on the singleton. A new index, or isFromCamera, loads the folder at that
	 * adapter position. Reselecting the same index only re-shows the layout on a portrait pad:
	 * with cameraIndex 2, index 2 and isFromCamera false, nothing reloads.
	 */
	public synchronized void showRightSelectCameras(CameraFolderListActivity cActivity,int index,boolean isFromCamera) {
		               		 
		if (index != cameraIndex || isFromCamera) {	
			cameraIndex = index;
			CameraFolders folders = cActivity.getAdapter().getItem(index);
			if (folders != null) {
				if (camerasFragment == null && folders != null) {
					FragmentTransaction ft = cActivity.getSupportFragmentManager().beginTransaction();
					camerasFragment = CameraPhotosFragment.newInstance(folders, index);			
					ft.replace(R.id.camera_right_image, camerasFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				} else {
					// Runs only when a camera fragment already exists, since folders is known to
					// be non-null here.
					camerasFragment.refreshNewFolder(folders, index);
				}
				cActivity.setCameraLayoutVisible(true);			
			}		
		} else {
			if (cActivity.isPortraitPad()) {
				cActivity.setCameraLayoutVisible(true);
			}
		}	
	}
	
	public  void updateIndexWhenCreateNewFolder(){
		// Shifts the remembered selection, so a later call with the incremented index counts as a
		// reselection.
		cameraIndex++;
	}
	
	public  void reSetCameraGrid(){
		if (camerasFragment != null) {
			camerasFragment.notifyGridWhenArgumentChanged();
		}
	}
	
	public  void setCameraPhotosMenuSelect(MenuItem item){
		if (camerasFragment != null) {
			camerasFragment.onOptionsItemSelected(item);
		}
	}
	
	public  boolean isRightCameraShowing(){
		return camerasFragment !=null;
	}
	
	public  void clearCamera(){
		// Restores the sentinel so the next selection reloads its folder.
		cameraIndex = -5;
			if (camerasFragment != null) {
				camerasFragment.clear();
				camerasFragment = null;
			}
		}
	
	public void showUpload(Device device,int what){
		// Forwarded only while a camera fragment is shown; otherwise the result is dropped.
		if(camerasFragment != null ){
			camerasFragment.onOpenDeviceSuccess(device,what);
		}
	}
	
	
}
