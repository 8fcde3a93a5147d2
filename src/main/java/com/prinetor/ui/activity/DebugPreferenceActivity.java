/*
 * Debug settings screen built from a preference XML resource. The debug checkbox writes to the
 * stored preferences when clicked. The two server lists parse the chosen value as an integer and
 * pass it to the application's URL setters, showing the resulting URL as their summary. The
 * key-code field stores a trimmed value and shows it masked. The log-file field starts copying
 * logcat to the given name. Leaving the screen reloads the stored preferences.
 */
package com.prinetor.ui.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractPreferenceActivity;
import com.prinetor.ui.activity.helper.CreateLogCatFile;

public class DebugPreferenceActivity extends AbstractPreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private static final String tag = Log.getTag(DebugPreferenceActivity.class);

    private CheckBoxPreference debugBox;
    private ListPreference mMionetList;
    private ListPreference mOrionList;
	private EditTextPreference mKeyCodeEdit;
	private EditTextPreference mlogFileEdit;
	
	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            String value = (String) newValue;
            // An empty value is rejected, so the list keeps its previous selection.
            if (StringUtils.isEmpty(value)) {
                return false;
            }
            // A non-numeric value throws here. The exception is logged and the method still
            // returns true, so the list stores the value.
            int serverType = Integer.parseInt(value);
            String key = preference.getKey();
            if (key.equals("orion_server")) {
            	// The setter returns the URL it applied, which becomes the visible summary.
            	String orion = PrineTorApplication.getInstance().setOrionBaseURL(serverType);
            	Log.i(tag, "--Save-------orion----"+orion);
            	mOrionList.setSummary(orion);
            } else if (key.equals("mionet_server")) {
            	String mionet = PrineTorApplication.getInstance().setBaseURL(serverType);
            	Log.i(tag, "--Save-------mionet----"+mionet);
            	mMionetList.setSummary(mionet);
            } else {
            	// Unknown keys are only logged and still accepted.
            	Log.i(tag, "PreferenceChanged error: key--"+key+"--Value--"+serverType);
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();
            if (key.equals("debug.enable")) {
                // The checkbox has already toggled when the click listener runs, so isChecked
                // gives the new state. Returning false leaves default click handling in place.
                preferences.setDebug(debugBox.isChecked());
            } else {
                Log.d(tag, "PreferenceClicked: " + key);
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            addPreferencesFromResource(R.xml.preference_debug);
            setTitle(R.string.Debug);
            getListView().setSelector(R.drawable.selector_listview);
            // init debug
            debugBox = (CheckBoxPreference) findPreference("debug.enable");
            // The checked state comes from the app's preferences rather than the checkbox's own
            // stored value.
            debugBox.setChecked(preferences.isDebug());
            debugBox.setOnPreferenceClickListener(this);
            
            // init orion server url setting
            mOrionList = (ListPreference) findPreference("orion_server");
            String orionStr = mOrionList.getValue();
            // With nothing stored yet, the first entry is selected. The summary still shows the
            // URL currently in use.
            if (TextUtils.isEmpty(orionStr)) {
            	mOrionList.setValueIndex(0);
            }
            mOrionList.setSummary(preferences.getOrionURL());
            mOrionList.setOnPreferenceChangeListener(this);
            
            // init mionet server url setting
            mMionetList = (ListPreference) findPreference("mionet_server");
            String mionetServer = mMionetList.getValue();
            if (TextUtils.isEmpty(mionetServer)) {
            	mMionetList.setValueIndex(0);
            }
            mMionetList.setSummary(PrineTorApplication.getInstance().getBaseURL());
            mMionetList.setOnPreferenceChangeListener(this);
            
            //Set keycode of debug mode.
            mKeyCodeEdit = (EditTextPreference) findPreference("keycode");
            setKeyCodeSummary(preferences.getDebugKeyCode());
            mKeyCodeEdit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A null value rejects the change. The trimmed text goes to preferences under
					// the same key "keycode", so false keeps the EditTextPreference from writing
					// the untrimmed input over it.
					String mString = (String)newValue;					
					if(null == mString)
						return false;
					else
						mString = mString.trim();
					
					Log.i(tag, "----You set the key code------->>>");
					// The summary is masked with asterisks, so the code is never shown in plain
					// text.
					setKeyCodeSummary(mString);
					preferences.setKeyCode(mString);  //Store key code
					
					return false;
				}
			});
            
            //Set log file name
            mlogFileEdit = (EditTextPreference) findPreference("logfile");
            mlogFileEdit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The trimmed name goes to the logcat copier. Returning true lets the
					// preference store the raw input; only null is rejected.
					String mString = (String)newValue;
					if(null == mString)
						return false;
					else
						mString = mString.trim();
									
					Log.i(tag, "----You set the file name as as:------->>>"+mString);
					CreateLogCatFile.startCopyingLogCat(mString);
										
					return true;
				}
			});
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
    }

	private void setKeyCodeSummary(String newValue) {
		// mKeyCodeEdit is assigned in onCreate; before that the summary update is skipped.
		if (mKeyCodeEdit != null) {
			// Empty input shows a prompt. Otherwise one asterisk is shown per character, so "abc1"
			// becomes "****".
			if (StringUtils.isEmpty(newValue)) {
				mKeyCodeEdit.setSummary("Enter key-code");
			} else {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < newValue.length(); i++) {
					sb.append("*");
				}
				mKeyCodeEdit.setSummary(sb.toString());
			}
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        // Exceptions from the reload are logged, so leaving the screen still completes.
        try{
        	//Reload to take effect.
        	preferences.reload();
        }catch(Exception ex){
        	Log.e(tag, ex.getMessage(), ex);
        }
    }

}
