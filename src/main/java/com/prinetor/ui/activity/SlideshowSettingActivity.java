/*
 * Shows a preference screen for the slideshow (animation mode, seconds per photo, lock-screen and
 * shuffle flags) and keeps each choice in the slideshow preferences file named by
 * PhotoAutoAnimationManager. onCreate reads the stored values into cached fields, attaches change
 * listeners, and fills the summaries through initLabel. Each listener calls a setter that writes
 * through save only when the new value differs from the cached field, then updates that field. The
 * duration is edited in a number-picker dialog opened from a click listener that initLabel
 * attaches; onPrepareDialog seeds the picker from the cached duration, and its OK button saves the
 * new value and refreshes the summary.
 */
package com.prinetor.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrovik.common.core.widget.NumberPicker;
import com.selrovik.common.core.widget.photoslideshow.PhotoAutoAnimationManager;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractPreferenceActivity;

public class SlideshowSettingActivity extends AbstractPreferenceActivity {
    /**
     * Id passed to showDialog; onCreateDialog and onPrepareDialog match it as the literal case 0,
     * so the two must stay equal.
     */
    private static final int SECOND_PICKER_DIALOG = 0;
    private final static String tag = "SlideshowSettingActivity";
    
    private ListPreference animModePre;
    private NumberPicker secondPicker;
    private Preference slideshowDurationPreference;
    private Preference isShuffleModePreference;
    private Preference isLockScreenPreference;
    private String[] animModeArray;
    private String[] animModeTitleArray;
    private SharedPreferences sharedPreferences;
    /**
     * Cached copies of the stored values; each setter compares against its field to skip redundant
     * writes, so the fields must be loaded before any listener fires.
     */
    private String animationMode;
    private int slideshowDuration;
    private boolean isShuffleMode;
    private boolean isLockScreen;
    /**
     * Used both as the preference key on screen and as the key in the slideshow preferences file.
     */
    private static final String Key_Shuffle_Mode = "shuffleMode";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            
            this.addPreferencesFromResource(R.xml.preferences_slide_show);
            this.setTitle(R.string.SlideShowSettings);

            // Must run before the getters below, which all read from this file rather than from
            // the screen's default preference storage.
            sharedPreferences = getSharedPreferences(
                    PhotoAutoAnimationManager.SLIDE_SHOW_PREFERENCES_FILE,
                    Context.MODE_PRIVATE);
            
            slideshowDuration = getSlideshowDuration();
            animationMode = getAnimationMode();
            isLockScreen = getIsLockScreen();
            
            slideshowDurationPreference = (Preference) this
                    .findPreference("slideshowDuration");
            
            animModePre = (ListPreference) this
                    .findPreference("animationMode");
            
            isLockScreenPreference = (Preference) this
                    .findPreference("lockScreen");
            
            animModePre
                    .setOnPreferenceChangeListener(animModePreferenceChangeListener);
            
            isLockScreenPreference
                    .setOnPreferenceChangeListener(onIsLockScreenPreferenceChangeListener);

            animModeTitleArray = getResources().getStringArray(
                    R.array.anim_list_preference);
            
            animModeArray = getResources().getStringArray(
                    R.array.animvalues_list_preference);
            
            // Makes the list show the stored mode rather than whatever the screen's own storage
            // holds.
            animModePre.setValue(animationMode);
            isLockScreenPreference.getEditor().putBoolean("lockScreen", isLockScreen);
            slideshowDurationPreference.getEditor().putInt("slideshowDuration", slideshowDuration);
            
            // Needs both string arrays and slideshowDurationPreference assigned first, since
            // initLabel reads them all.
            initLabel(animModePre.getValue());
            isShuffleMode=getShuffleMode();
            isShuffleModePreference =(Preference) this
            		.findPreference(Key_Shuffle_Mode);
            isShuffleModePreference.getEditor().putBoolean(Key_Shuffle_Mode, isShuffleMode);
            isShuffleModePreference.setOnPreferenceChangeListener(onShuffleModePreferenceChangeListener);
            
        } catch (Exception e) {
            // Any failure in setup is only logged, so the screen can remain partly wired.
            Log.w(tag, "onCreate()", e);
        }
    }

    /**
     * Attached in initLabel rather than onCreate; returns true only when both the dialog and the
     * delayed keyboard request were issued without an exception.
     */
    private Preference.OnPreferenceClickListener slideshowDurationOnClickListener = new Preference.OnPreferenceClickListener() {

        @Override
		public boolean onPreferenceClick(Preference preference) {
			boolean isSuccess = false;
			try {
				SlideshowSettingActivity.this.showDialog(SECOND_PICKER_DIALOG);
				// After 500 ms the handler asks the application to show the soft keyboard, so the
				// picker's text field can be typed into once the dialog is up.
				SlideshowSettingActivity.this.handler.sendEmptyMessageDelayed(0, 500);
				isSuccess = true;
			} catch (Exception e) {
				Log.w(tag, "slideshowDurationOnClick", e);
			}
			return isSuccess;
		}
    };
    
    /**
     * Returning true lets the ListPreference accept the new value; a null value or an exception
     * returns false, which rejects the change.
     */
    private Preference.OnPreferenceChangeListener animModePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isSuccess = false;
            if (newValue != null) {
                try {
                    setAnimationMode(newValue.toString());
                    initLabel(newValue.toString());
                    isSuccess = true;
                } catch (Exception e) {
                    Log.w(tag, "animModePreferenceChange", e);
                }
            }
            return isSuccess;
        }
    };
    
    private Preference.OnPreferenceChangeListener onIsLockScreenPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isSuccess = false;
            if (newValue != null) {
                try {
                    // The value goes through toString and Boolean.valueOf, so only a
                    // case-insensitive "true" gives true and anything else gives false.
                    setIsLockScreen(Boolean.valueOf(newValue.toString()));

                    isSuccess = true;
                } catch (Exception e) {
                    Log.w(tag, "animModePreferenceChange", e);
                }
            }
            return isSuccess;
        }
    };
    
    private Preference.OnPreferenceChangeListener onShuffleModePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isSuccess = false;
            if (newValue != null) {
                try {
                    setShuffleMode(Boolean.valueOf(newValue.toString()));
                    // The analytics event is logged only when setShuffleMode returned without
                    // throwing.
                    WDAnalytics.logEvent("Slideshow Shuffle");
                    isSuccess = true;
                } catch (Exception e) {
                    Log.w(tag, "ShuffleMode click error ", e);
                }
            }
            return isSuccess;
        }
    };
    
    /**
     * Sets the summaries. For a non-null mode it scans animModeArray from the end for an equal
     * value and shows the title at the same index, so the two arrays must be parallel: if
     * "pageCurl" sits at index 0, title 0 is shown. A null mode skips this part, which the
     * dialog's OK button uses to refresh only the duration. The duration summary is read from
     * storage, e.g. a stored 4 gives "4 " plus the Seconds string. The click listener is attached
     * again on each call.
     */
    private void initLabel(final String animMode) {
        if (animMode != null) {
            int currentLabelIndex;
            for (currentLabelIndex = animModeArray.length - 1; currentLabelIndex >= 0; currentLabelIndex--) {
                if (animMode.equals(animModeArray[currentLabelIndex])) break;
            }
            String animModeTitle = animModeTitleArray[currentLabelIndex];
            animModePre.setSummary(animModeTitle);
        }

        String seconds = getString(R.string.Seconds);
        
        slideshowDurationPreference.setSummary(getSlideshowDuration() + " "
                + seconds);
        slideshowDurationPreference.setOnPreferenceClickListener(slideshowDurationOnClickListener);
    }
    
    /**
     * Message contents are ignored; every message just asks for the soft keyboard.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                PrineTorApplication.getInstance().showSoftInput();
            } catch (Exception e) {
                Log.w(tag, "showSoftInput", e);
            }
        }
    };
    
    /**
     * Activity caches the result per id, so the picker is built once and reset in onPrepareDialog
     * before each show. Case 0 falls into default, which only breaks.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0: // Second picker dialog
            try {
                LayoutInflater factory = LayoutInflater.from(this);
                final View formEnterView = factory.inflate(
                        R.layout.slideshow_second_picker, null);

                secondPicker = (NumberPicker) formEnterView
                        .findViewById(R.id.slideshow_setting_second_picker);
                // The two-character input limit and two-digit formatter suit durations of at most
                // 99 seconds.
                secondPicker.setLengthInputFilter(2);
                secondPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

                // speed control
                secondPicker.setSpeed(10);
                String[] rangeValue = getResources().getStringArray(
                        R.array.slideshow_duration_values);
                // The range comes from the first and last entries of slideshow_duration_values. If
                // the last is smaller, the maximum is clamped to the minimum, e.g. values "10" …
                // "3" give a fixed range of 10 to 10.
                int minValue = Integer.valueOf(rangeValue[0]);
                int maxValue = Integer.valueOf(rangeValue[rangeValue.length - 1]);
                if (maxValue<minValue){
                    maxValue=minValue;
                }
                secondPicker.setRange(minValue, maxValue);
                secondPicker.requestFocus();

                TextView seconSuffix = (TextView) formEnterView
                        .findViewById(R.id.slideshow_setting_label);
                seconSuffix.setText(R.string.Seconds);
                
                String title = getResources().getString(
                        R.string.SettingDuration);
                String ok = getResources().getString(android.R.string.ok);
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reads the picker at the moment OK is pressed; the setter writes only
                        // when the value changed, and initLabel(null) refreshes just the duration
                        // summary.
                        int seconds = secondPicker.getCurrent();
                        setSlideshowDuration(seconds);
                        initLabel(null);
                    }
                };
                String cancel = getResources().getString(android.R.string.cancel);
                DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                };
                
                dialog = new AlertDialog.Builder(this).setTitle(title)
                        .setView(formEnterView)
                        .setPositiveButton(ok, okClick)
                        .setNegativeButton(cancel, cancelClick).create();

            } catch (Exception e) {
                // On failure the method returns a null dialog.
                Log.w(tag, "onCreateDialog()", e);
            }
        default:
            break;
        } // switch end

        return dialog;
    }
    
    /**
     * Runs before every show, so a value left on the picker by a cancelled edit is replaced by the
     * cached duration.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 0: // Second picker dialog
            try {
                // Set the default value
            	secondPicker.setCurrent(slideshowDuration);
            } catch (Exception e) {
                Log.w(tag, "onPrepareDialog", e);
            }
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        try {
        	// Refreshes the cached duration from storage so the next dialog opens on the saved
        	// value.
        	slideshowDuration=getSlideshowDuration();
        	super.onPause();
        } catch (Exception e) {
            Log.w(tag, "onPause", e);
        }
    }
    
    /**
     * Falls back to 4 seconds when no duration has been stored.
     */
    private int getSlideshowDuration() {
        return sharedPreferences.getInt(
                "slideshowDuration",
                4);
    }

    private void setSlideshowDuration(int slideshowDuration) {
        if (this.slideshowDuration != slideshowDuration) {
            save("slideshowDuration",
                    slideshowDuration);

            this.slideshowDuration = slideshowDuration;
        }
    }
    
    /**
     * Stored under "isLockScreen", a different key from the "lockScreen" preference on screen.
     */
    public boolean getIsLockScreen() {
        return sharedPreferences.getBoolean(
                "isLockScreen",
                false);
    }

    private void setIsLockScreen(boolean isLockScreen) {
        if (this.isLockScreen != isLockScreen) {
            save("isLockScreen",
                    isLockScreen);

            this.isLockScreen = isLockScreen;
        }
    }
    
    /**
     * Falls back to "pageCurl" when no mode has been stored.
     */
    public String getAnimationMode() {
        return sharedPreferences.getString(
                "animationMode",
                "pageCurl");
    }

    private void setAnimationMode(String animationMode) {
        // Relies on animationMode having been loaded in onCreate for the comparison.
        if (!this.animationMode.equals(animationMode)) {
            save("animationMode",
                    animationMode);

            this.animationMode = animationMode;
        }
    }

	/**
	 * Chooses the typed put by the runtime type of value; null removes the key and any type not
	 * listed is stored as its toString. commit writes synchronously, and its result decides which
	 * log line is written; exceptions are logged with their message only.
	 */
	private void save(String key, Object value) {
		try {
			SharedPreferences.Editor mEditor = sharedPreferences.edit();
			if (value == null) {
				mEditor.remove(key);
			} else if (value instanceof Integer) {
				mEditor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				mEditor.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				mEditor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				mEditor.putFloat(key, (Float) value);
			} else {
				mEditor.putString(key, value.toString());
			}
			boolean isSuccess = mEditor.commit();
			if (!isSuccess) {
				Log.e(tag, "save failed! key[" + key + "]=" + value);
			}else{
				Log.d(tag, "== save key="+key+", value="+value);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
	
	public boolean getShuffleMode(){
		return sharedPreferences.getBoolean(Key_Shuffle_Mode, false);
	}
	
	private void setShuffleMode(boolean isShuffleMode){
		if (this.isShuffleMode !=isShuffleMode){
			save(Key_Shuffle_Mode, isShuffleMode);
			this.isShuffleMode=isShuffleMode;
		}
	}
}
