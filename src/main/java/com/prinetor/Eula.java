/*
 * Shows a full-screen dialog with a locale-specific EULA HTML asset until the user accepts it.
 * Acceptance is stored in private "eula" preferences under a key that includes CURRENT_VERSION, so
 * changing that constant asks every user again. Next stores acceptance and dismisses the dialog.
 * Cancel, or cancelling with back, calls refuse, which finishes the host activity. Callers
 * construct an Eula and then call show, which returns true only if the EULA was accepted earlier.
 */
package com.prinetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.prinetor.ui.widget.EulaWebView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Eula implements View.OnClickListener{
	private static String CURRENT_VERSION = "A08-1";
	private static String ASSET_EULA = "EULA";
	
	private static final String PREFERENCES_EULA = "eula";
	/**
	 * With the current values the key is "eula.acceptedA08-1".
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted" + CURRENT_VERSION;

	private SharedPreferences preferences;
	/**
	 * Static so the static refuse can dismiss it. Each new Eula replaces the dialog held here.
	 */
	private static Dialog mDialog;
	
	private Button cancel;
	private Button next;
	
	private Activity activity;
	
	public Eula(Activity activity) {
		this.activity = activity;
		this.preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		initDialog();
    }
	
	private void initDialog() {
		LayoutInflater lInflater = activity.getLayoutInflater();
		View view = lInflater.inflate(R.layout.eula, null);
		mDialog = new Dialog(activity, R.style.EulaDialog);
		
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		cancel = (Button) view.findViewById(R.id.eula_cancel);
		next = (Button) view.findViewById(R.id.eula_next);
		
		EulaWebView wv = (EulaWebView)view.findViewById(R.id.eula_webView);
		
        String url = "file:///android_asset/" + getEulaAsset();
        wv.loadUrl(url);
		cancel.setOnClickListener(this);
		next.setOnClickListener(this);
		mDialog.setContentView(view);
		// Back-button cancel goes to refuse. Touches outside the dialog do not cancel it.
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				refuse(activity);
			}
			
		});
		mDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Returns immediately and does not wait for the user. It returns false while the dialog is
	 * being shown.
	 */
	public boolean show() {
		String accepted = PREFERENCE_EULA_ACCEPTED;

		boolean result = preferences.getBoolean(accepted, false);
		if (!result) {
			// refuse sets the dialog to null, so it is rebuilt here before showing.
			if (mDialog == null)
				initDialog();
			mDialog.show();
		}
		else {
			result = true;
		}
		return result;
	}
	
	private static void accept(SharedPreferences preferences, String eula) {
		// commit writes the preference synchronously before returning.
		preferences.edit().putBoolean(eula, true).commit();
	}

	private static void refuse(Activity activity) {
		activity.finish();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Reads the locale-specific asset line by line, appending '\n' after each line, and returns an
	 * empty string on IOException.
	 */
	public static CharSequence readEula(final Activity activity) {
		BufferedReader in = null;
		try {
				ASSET_EULA = getEulaAsset();
				in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
				String line;
				StringBuilder buffer = new StringBuilder();
				while ((line = in.readLine()) != null) {
					buffer.append(line).append('\n');
				}
				return buffer;
			}
			catch (IOException e) {
				return "";
			}
			finally {
				closeStream(in);
			}
	}
	
	/**
	 * Errors while closing are swallowed.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (final IOException e) {
			}
		}
	}
	
	/**
	 * Returns null when the package name is not found.
	 */
	private PackageInfo getPackageInfo(final Activity activity) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		}
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
	
	/**
	 * Chooses the asset by comparing the default locale's English display language. For example,
	 * de_DE gives "German", so "EULA-DE.html" is chosen. Chinese is matched on the whole locale,
	 * so zh_CN and zh_TW match but zh_HK falls through to the default at the end.
	 */
	private static String getEulaAsset(){
		String assetFile = null;
		String language;
		try {
			Locale currLocale = Locale.getDefault();
			// Passing Locale.US yields English language names whatever the device language is.
			language = currLocale.getDisplayLanguage(Locale.US);
			if((language == null) || (language.equalsIgnoreCase("English"))){
				assetFile =  "EULA-EN.html";
			}
            else if (language.equalsIgnoreCase("German")){
				assetFile =  "EULA-DE.html";
			}
			else if (language.equalsIgnoreCase("Spanish")){
				assetFile =  "EULA-ES.html";
			}
			else if (language.equalsIgnoreCase("French")){
				assetFile =  "EULA-FR.html";
			}
			else if (language.equalsIgnoreCase("Italian")){
				assetFile =  "EULA-IT.html";
			}
			else if (language.equalsIgnoreCase("Japanese")){
				assetFile =  "EULA-JA.html";
			}
			else if (language.equalsIgnoreCase("Korean")){
				assetFile =  "EULA-KO.html";
			}
			else if (language.equalsIgnoreCase("Portuguese")){
				assetFile =  "EULA-PT.html";
			}
			else if (language.equalsIgnoreCase("Russian")){
				assetFile =  "EULA-RU.html";
			}
			else if (currLocale.equals(Locale.SIMPLIFIED_CHINESE)){
				assetFile =  "EULA-ZH-CN.html";
			}
			else if (currLocale.equals(Locale.TRADITIONAL_CHINESE)){
				assetFile =  "EULA-ZH-TW.html";
			}
		}catch (Exception e) {
	    }
		
		// Used for any language not listed above, or if the lookup throws.
		if(assetFile == null){
			assetFile =  "EULA-EN";			
		}
		
		return assetFile;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.eula_cancel:
			refuse(activity);
			break;
		case R.id.eula_next:
			accept(preferences, PREFERENCE_EULA_ACCEPTED);
			mDialog.dismiss();
			break;
		}
		
	}
}
