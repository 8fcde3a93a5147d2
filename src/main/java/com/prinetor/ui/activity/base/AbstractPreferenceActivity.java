/*
 * Base for settings screens: it fetches the Preferences singleton in onCreate, so subclasses can
 * use the preferences field only after calling super.onCreate.
 */
package com.prinetor.ui.activity.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.prinetor.Preferences;

/**
 * 为了便于使用根据keyName获取preference值的方法。<br/>
 * 如果Activity中需要使用preference，则需要继承本类.<br/>
 * 
 */
public class AbstractPreferenceActivity extends PreferenceActivity {
	protected Preferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = Preferences.getInstance();
	}
}
