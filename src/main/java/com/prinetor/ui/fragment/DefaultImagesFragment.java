/*
 * Placeholder pane: it only inflates a fixed layout and keeps no state, arguments or listeners, so
 * re-creation always gives the same view.
 */
package com.prinetor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinetor.R;

/**
 * Fills the tablet's right pane while no photo is selected.
 */
public class DefaultImagesFragment extends Fragment {

	/**
	 * Takes no arguments, so nothing needs restoring when the system re-creates the fragment.
	 */
	public static final DefaultImagesFragment newInstance() {
		return new DefaultImagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_default_images, container, false);
	}
}
