/*
 * Base fragment for the photo screens. It gives subclasses empty hooks to override (sorting,
 * refreshing, selection and adapter release) and shared lifecycle handling. Once the activity
 * exists, it records the screen orientation and sets the title: the search result text when a
 * filter is on, the device name for a root folder, or the folder name otherwise. The host is cast
 * and cached once as a PhotosDisplayActivity. Errors during setup or destroy send the user back to
 * the device list, and start and stop are reported to the tracing agent's application state
 * monitor.
 */
package com.prinetor.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.PhotosDisplayActivity;

import java.util.concurrent.atomic.AtomicBoolean;

@Instrumented
public class AbstractPhotoFragment extends Fragment implements TraceFieldInterface {

	public static final String tag = Log.getTag(AbstractPhotoFragment.class);

	/**
	 * These default hooks do nothing, so callers can invoke them on any subclass; subclasses that
	 * hold a list override them.
	 */
	public void sort(int sortMode) {
	}

	public void refreshList() {
	}

	public void refreshList(PhotoFile parent, int ViewType) {
	}

	public void refreshNow() {
	}

	public void releaseAdapter() {
	}

	public void showNoPhotosFound(boolean show) {
	}
	
	protected PhotoFile parent;
	protected int viewType;
	protected PhotosDisplayActivity activity;
	
	/**
	 * Updated by onActivityCreated and onConfigurationChanged; subclasses read it when sizing
	 * their layouts.
	 */
	protected int mOrientation;

	/**
	 * Returns false when there is no parent; otherwise the activity's fragment manager decides by
	 * the parent's virtual path.
	 */
	public boolean isSameParentWithRightPagers() {
		return parent == null ? false : getMainActivity().getWdFragmentManager().isSameParent(parent.getVirtualPath());
	}
	
	/**
	 * The cast throws if the host is not a PhotosDisplayActivity; once the field is set,
	 * getActivity is not asked again.
	 */
	public PhotosDisplayActivity getMainActivity(){
		if(activity==null)
			activity = (PhotosDisplayActivity) getActivity();
		return activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			mOrientation = getResources().getConfiguration().orientation;
			
			if(PrineTorApplication.searchFilterHelper.isSearchFilterApplied()){
				getMainActivity().setTitle( R.string.SearchResult );
			}else{
				// With no filter applied, a null parent throws here, and the catch below returns
				// to the device list.
				if(parent.isRoot){
					String titleTxt = PrineTorApplication.currentDevice.deviceName;
					getMainActivity().setTitle(titleTxt);
				}else{
					String titleTxt = parent.getName();
					String thisFolderName = getString(R.string.Pictures_In);
					// Strips the localized prefix, so a folder whose name starts with it shows
					// only the remainder.
					if(titleTxt.startsWith(thisFolderName)){
						titleTxt = titleTxt.substring(thisFolderName.length());
					}
					getMainActivity().setTitle(titleTxt);
				}
				
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			goBackDevice();// back to device list
		}
	}

	protected void goBackDevice(){
		// back to device list
		getMainActivity().goToDevicesList(new AtomicBoolean(true));
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
	}

	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
			
			// releaseAdapter also runs from onDestroy, so overrides must cope with being called
			// twice.
			releaseAdapter();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			
			releaseAdapter();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			goBackDevice();// back to device list
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

	public void updateGridItemSelect(int newPos) {
	}

	/**
	 * TraceFieldInterface asks for it; no trace is kept here.
	 */
	public void _nr_setTrace(Trace trace) {
	}

}
