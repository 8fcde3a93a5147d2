/*
 * Collects a 12-digit device activation code split over three 4-digit fields, then either starts
 * activation or opens a help page for the chosen device type. Text watchers push a fifth typed
 * digit into the next field, and key listeners move focus back to the previous field when delete
 * is pressed in an empty one. Every text change re-runs checkBtnActivate, so the Activate button
 * is enabled only while all three fields hold exactly four characters. The shared dac*_value
 * fields are overwritten by whichever callback ran last and are read again before each use.
 */
package com.prinetor.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.ActiveDeviceLoader;

import java.util.HashMap;
import java.util.Map;

/** Activity to add external drive to the app */
public class AddOrionDeviceActivity extends AbstractActivity {
	private static final int SHOW_SOFT_INPUT = 0;
	private static final String tag = "AddOrionDeviceActivity";
	
	/**Intent key param, for helping identifying which device type is being added*/
	public static final String INTENT_PARAM_DEVICE_TYPE = "device_type";
	/**post fix to used to identify to call web app help page is from prinetor client*/
	public static final String APP_HELP = "?app=prinetor";
	/**
	 * Read from the intent in onCreate and may be null, in which case Guide Me falls back to the
	 * url_help and device_type string extras.
	 */
	private DeviceType deviceType;
	
	//DAC segments
	private String dac1_value;
	private String dac2_value;
	private String dac3_value;

	private EditText dac1;
	private EditText dac2;
	private EditText dac3;
	
	private Button btnActivate;
	private Button btnGuideMe;
	private InputMethodManager inputMgr;


	/****************************************************************************************************
	 * Activity Methods
	 */

	/** 
	 * Moves the focus back to the previous DAC field when delete is pressed on an empty field. 
	 */
	class DacKeyChangeListener implements View.OnKeyListener {
		/**
		 * Only dac_2 and dac_3 are handled, because dac1 has no field before it.
		 */
		private EditText curDac;
     
		public DacKeyChangeListener(final EditText dac) {
			curDac=dac;
		}
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			try {
				switch(curDac.getId()) {
					case R.id.dac_2: 
						dac2_value = dac2.getText().toString().trim();
						// Returning true consumes this key event once focus has moved back.
						if (keyCode == KeyEvent.KEYCODE_DEL && dac2_value.length() == 0) {
							dac1.requestFocus();
							return true;
						}
						break;
					case R.id.dac_3:
						dac3_value = dac3.getText().toString().trim();
						if (keyCode == KeyEvent.KEYCODE_DEL && dac3_value.length() == 0) {
							dac2.requestFocus();
							return true;
						}
						break;
				}
	
			}catch (Exception e) {
				String leg="";
				switch(curDac.getId()){
					case 	R.id.dac_1:leg="dac1";break;
					case	R.id.dac_2:leg="dac2";break;
					case	R.id.dac_3:leg="dac3";break;
				}
				Log.e(tag,leg+"->OnKeyListener", e);
			}
			// Any other key, or delete in a non-empty field, falls through to normal editing.
			return false;
		}
    }		
    
	public class DacTextWatcher implements TextWatcher{
		private EditText mNext;
		private EditText mCur;
		private String curValue;
		/**
		 * sourceLength and canelStart are recorded in beforeTextChanged so that afterTextChanged
		 * can locate the characters just inserted.
		 */
		int sourceLength;
		int canelStart;
		public DacTextWatcher(EditText cur,EditText next){
			mCur=cur;
			mNext = next;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try{
				// Example: the field holds "1234" and "5" is typed at the end, giving start 4,
				// sourceLength 4 and s "12345", so delete(4, 4+5-4) removes the "5". That delete
				// re-enters beforeTextChanged with start 4 and after 0, which carries "5" into the
				// next field. A digit inserted elsewhere, say at index 1, is removed the same way
				// but is not carried, because start is not 4. Only a result of exactly five
				// characters is trimmed.
				if(s.length() == 5) {
					s.delete(canelStart,canelStart+s.length()-sourceLength);
				}
				checkBtnActivate();
			} catch (Exception e) {
				String leg="";
				switch(mCur.getId()){
					case 	R.id.dac_1:leg="dac1";break;
					case	R.id.dac_2:leg="dac2";break;
					case	R.id.dac_3:leg="dac3";break;
				}
				Log.e(tag,leg+"->afterTextChanged", e);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			try{
				canelStart=start;
				curValue = mCur.getText().toString().trim();
				sourceLength = curValue.length();
				//do not allow to input more than 4 digits
				if (s.length() > 4 && start == 4 && after == 0) {
					mNext.requestFocus();
					mNext.setText("");
					mNext.append(curValue.substring(4, 5));
				}
			}catch (Exception e) {
				String leg="";
				switch(mCur.getId()){
					case 	R.id.dac_1:leg="dac1";break;
					case	R.id.dac_2:leg="dac2";break;
					case	R.id.dac_3:leg="dac3";break;
				}
				Log.e(tag,leg+"->onTextChanged", e);
			}
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}
	
	View.OnClickListener activateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dac1_value = dac1.getText().toString().trim();
				dac2_value = dac2.getText().toString().trim();
				dac3_value = dac3.getText().toString().trim();
				// The button is normally disabled unless all three lengths are 4. These checks
				// repeat that rule and focus the first short field instead of activating.
				if (dac1_value.length() != 4) {
					dac1.requestFocus();// focus
				}else if (dac2_value.length() != 4) {
					dac2.requestFocus();// focus
				}else if (dac3_value.length() != 4) {
					dac3.requestFocus();// focus
				}else {
					// The code is the three fields concatenated in order, e.g. "1234", "5678" and
					// "9012" give "123456789012".
					StringBuffer dacCode = new StringBuffer(16);
					dacCode.append(dac1_value).append(dac2_value)
							.append(dac3_value);

					ActiveDeviceLoader activeDeviceLoader = new ActiveDeviceLoader(
																	AddOrionDeviceActivity.this,
																	getString(R.string.ActivateInfo),
																	true,deviceType );
					activeDeviceLoader.execute(PrineTorApplication.serverAddress,
							dacCode.toString());
				}
			} catch (Exception e) {
				Log.e(tag, "activateOnClick", e);
			}
		}
	};
	
	View.OnClickListener guideMeOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				// With no network, only a dialog is shown, and no help page or analytics event
				// follows.
				if(!NetworkDetect.isNetworkOk(AddOrionDeviceActivity.this)){
					PrineTorApplication.showNetWorkUnavailableDialog(AddOrionDeviceActivity.this);
				} else{
					Intent intent = new Intent();	
				    // helpLink is a format string that takes the cloud server address. APP_HELP and the key
				    // code are then appended as query text.
				    // The older chooser sends the type's name and its help link (url_help) instead.
				    String link = deviceType != null ? String.format(deviceType.helpLink,PrineTorApplication.serverAddress) : getIntent().getStringExtra("url_help");
				    // Example: a link L becomes L + "?app=prinetor&" + the stored key code.
				    link+=APP_HELP+"&"+Preferences.getInstance().getKeycCode();
				    intent.putExtra("url_help", link);
					intent.setClass(AddOrionDeviceActivity.this, HelpActivity.class);
					startActivity(intent);
					Map<String, String> postMap = new HashMap<String, String>();
					// The analytics value follows the same choice as the link: typeName from the
					// parcelable, otherwise the string extra under the same key.
					postMap.put("Guide Me", deviceType != null ? deviceType.typeName : getIntent().getStringExtra(INTENT_PARAM_DEVICE_TYPE));
					WDAnalytics.logEvent("Guide Me", postMap);
				}
			} catch (Exception e) {
				Log.e(tag, "guideMeOnClick", e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			initDialogTheme();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.add_orion_device);
			setTitle(getTitle());
			dac1 = (EditText) findViewById(R.id.dac_1);
			dac2 = (EditText) findViewById(R.id.dac_2);
			dac3 = (EditText) findViewById(R.id.dac_3);
			dac1.setInputType(InputType.TYPE_CLASS_NUMBER);
			btnActivate = (Button) findViewById(R.id.btn_activate);
			btnGuideMe = (Button) findViewById(R.id.btn_guide_me);
			deviceType=(DeviceType) getIntent().getParcelableExtra(INTENT_PARAM_DEVICE_TYPE);

			// dac1 gets no key listener because no field precedes it, and dac3 gets a watcher that
			// only refreshes the button because no field follows it.
			dac2.setOnKeyListener(new DacKeyChangeListener(dac2));
			dac3.setOnKeyListener(new DacKeyChangeListener(dac3));
			dac1.addTextChangedListener(new DacTextWatcher(dac1,dac2));
			dac2.addTextChangedListener(new DacTextWatcher(dac2,dac3));
			dac3.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					try{
						checkBtnActivate();
					} catch (Exception e) {
						Log.e(tag, "dac3->onTextChanged", e);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
			});

			btnActivate.setOnClickListener(activateOnClickListener);
			btnGuideMe.setOnClickListener(guideMeOnClickListener);
			inputMgr= (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		} catch (Exception e) {
			// Any exception during setup is logged and the user is sent to the photos display.
			Log.e(tag, "onCreate", e);
			PhotosDisplayActivity.goToPhotosDisplay(this);
		}
	}
	@Override
	protected void onResume() {
		try {
			// Called before super.onResume. The keyboard toggle itself happens about 400 ms later,
			// through handler.
			showSoftInput(false);
			super.onResume();
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
			PhotosDisplayActivity.goToPhotosDisplay(this);
		}
	}
	
	/**
	 * Values are re-read from the views rather than taken from dac*_value, which are refreshed
	 * here as a side effect.
	 */
	private void checkBtnActivate(){
		dac1_value = dac1.getText().toString().trim();
		dac2_value = dac2.getText().toString().trim();
		dac3_value = dac3.getText().toString().trim();
		if (dac1_value.length() != 4 ){
			btnActivate.setEnabled(false);
		} else if (dac2_value.length() != 4) {
			btnActivate.setEnabled(false);
		} else if (dac3_value.length() != 4) {
			btnActivate.setEnabled(false);
		}else{
			btnActivate.setEnabled(true);
		}
	}

	/****************************************************************************************************
	 * show keyboard sometimes need delay until the activity is resumed
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case SHOW_SOFT_INPUT:
						// toggleSoftInput flips the current state, so a keyboard that is already
						// showing is hidden.
						inputMgr.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
					default:
						break;
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}
	};
    public void showSoftInput(boolean force) {
    	boolean showsoft = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 || !isPhone()) {
    		// 11 <= version <= 13, or not a cell phone
    		showsoft = false;
    	}
    	// onResume passes force as false, so on API 11 to 13, or when isPhone() is false, the
    	// keyboard is never toggled from there.
    	if(showsoft || force){
			// The handler switches on what, which stays at its default 0 here and so matches
			// SHOW_SOFT_INPUT. arg1 is not read by the handler.
			Message msg = new Message();
			msg.arg1 = SHOW_SOFT_INPUT;
			handler.sendMessageDelayed(msg, 400);
    	}
	}
    @Override
    public boolean onSearchRequested() {
    	// disable search key
    	return false;
    }
}
