/*
 * Builds a rename dialog whose single-line field starts with the old name fully selected; OK
 * passes the typed text and the pattern to the activity's doRename. Each edit re-checks the text,
 * disabling OK while the trimmed name is empty or contains a match of the pattern. A non-null new
 * name adds a message naming it. getDialog returns the dialog for the caller to show.
 */
package com.prinetor.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.R;
import com.prinetor.ui.activity.PhotoBrowserActivity;

import java.util.regex.Pattern;

public class RenameDialog implements DialogInterface.OnCancelListener,DialogInterface.OnShowListener, TextWatcher {
	private AlertDialog mRenameDialog = null;
	private String mOldName = null;
	private String mNewName = null;
	private PhotoBrowserActivity mActivity;
	/**
	 * Any match found anywhere in the trimmed input disables OK.
	 */
	private Pattern mVerifyPattern;
	private static final String tag = Log.getTag(RenameDialog.class);
	private EditText mInput = null;

	
	public RenameDialog(PhotoBrowserActivity activity,String oldName,String newName,Pattern verifyPattern)
	{
		mActivity = activity;
		mOldName = oldName;
		mNewName = newName;
		mVerifyPattern = verifyPattern;
		
		// Any failure while building is logged and leaves mRenameDialog null, so getDialog then
		// returns null.
		initDialog();
	}
	
	private void initDialog()
	{
		try{
			mInput = new EditText(mActivity);
			mInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			mInput.setSingleLine(true);
			// The text is set before the listener is added, so no check runs yet and OK starts
			// enabled until the first edit.
			mInput.setText(mOldName);
			int length = mInput.length();
			mInput.setSelected(true);
			// Selects the whole old name so typing replaces it.
			mInput.setSelection(0,length);
			mInput.addTextChangedListener(this);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.Menu_Rename);
			if(mNewName != null)
				builder.setMessage(mActivity.getString(R.string.Rename_File_Duplicate_Name, mNewName));
			builder.setView(mInput);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		RenameDialog.this.onClick();
	        	}
	        });
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		
	        	}
	        });
			mRenameDialog = builder.create();
			// Asks for the soft keyboard to be shown with the dialog.
			mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			mRenameDialog.setOnCancelListener(this);
			mRenameDialog.setOnShowListener(this);
			
		}catch(Exception e){
			Log.w(tag,e.getMessage(),e);
		}
	}

	private void onClick()
	{
		try{
			String inputName = mInput.getText().toString();
			// Errors from doRename are logged at info level only.
			mActivity.doRename(inputName,mVerifyPattern);
		}catch(Exception e){
			Log.i(tag,e.getMessage(),e);
		}
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		
	}
	
	public Dialog getDialog()
	{
		return mRenameDialog;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// -1 is DialogInterface.BUTTON_POSITIVE; getButton returns null before the dialog is
		// shown, hence the null check below.
		Button button = mRenameDialog.getButton(-1);
		boolean enabled = true;
		try{
			String inputName = s.toString().trim();
			// Example: "  " trims to empty and disables OK.
			if(StringUtils.isEmpty(inputName) || mVerifyPattern.matcher(inputName).find())
			{
				enabled = false;
			}
		}catch(Exception e){
			Log.e(tag,e.getMessage(),e);
		}
		if(button != null)button.setEnabled(enabled);
		 
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
