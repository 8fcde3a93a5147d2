package com.prinetor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.prinetor.R;

public class DialogUtils {
    private final static String tag = "DialogUtils";

    private DialogUtils() {
    }

    /**
     * Create an indeterminate, cancelable progress dialog which cannot search and calls the
     * <code>cancelListener</code> when cancelled.
     * 
     * @param context
     * @param msg
     * @param cancelListener
     */
    public static ProgressDialog makeAccessDialog(Context context, String msg,
            DialogInterface.OnCancelListener cancelListener) {
        // Returning false from onSearchRequested stops the search key from opening search over
        // this dialog.
        ProgressDialog simpleLoadingDialog = new ProgressDialog(context) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        simpleLoadingDialog.setMessage(msg);
        simpleLoadingDialog.setIndeterminate(true);
        // Because the dialog is cancelable, the back key dismisses it and cancelListener runs.
        // With a null listener it simply closes.
        simpleLoadingDialog.setCancelable(true);
        simpleLoadingDialog.setOnCancelListener(cancelListener);

        return simpleLoadingDialog;
    }

    /**
     * Alert dialog.
     * 
     * @param act
     * @param message
     * @param yesListener
     */
    public static Dialog makeAlertDialog(Activity act, String message, DialogInterface.OnClickListener yesListener) {
        // A null yesListener is allowed, and OK still dismisses the dialog. The dialog stays
        // cancelable, so back closes it without calling yesListener.
        Dialog alertDialog = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.AppName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .create();
        return alertDialog;
    }

    /**
     * Message dialog with info icon.
     * 
     * @param act
     * @param message
     * @param yesListener
     */
    public static Dialog makeMessageDialog(Activity act, String message,
            DialogInterface.OnClickListener yesListener) {
        Dialog alertDialog = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.AppName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .create();
        return alertDialog;
    }

    /**
     * Logout confirm dialog built with CustomDialog.
     * 
     * @param act
     * @param message
     * @param yesListener
     * @param noListener
     */
    public static Dialog makeCustomConfirmDialog(Activity act, String message,
            DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(act);
        customBuilder.setTitle(act.getString(R.string.AppName))
                .setMessage(R.string.VerifyLogout)
                .setNegativeButton(act.getString(R.string.Cancel), noListener)
                .setPositiveButton(act.getString(R.string.OK), yesListener);
        Dialog alertDialog = customBuilder.create();
        return alertDialog;
    }

    /**
     * Confirm dialog with OK and Cancel buttons.
     * 
     * @param act
     * @param message
     * @param yesListener
     * @param noListener
     */
    public static Dialog makeConfirmDialog(Activity act, String message,
            DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        Dialog alertDialog = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.AppName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, noListener).create();
        return alertDialog;
    }

    /**
     * Make Alert dialog with Yes or No button.
     * 
     * @param act
     * @param message
     * @param yesListener
     * @param noListener
     */
    public static Dialog makeConfirmDialogYes(Activity act, String message,
            DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // The Yes and No labels come from the app's resources, not the platform OK and Cancel used
        // by makeConfirmDialog.
        Dialog alertDialog = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.AppName)
                .setMessage(message)
                .setPositiveButton(act.getString(R.string.Yes), yesListener)
                .setNegativeButton(act.getString(R.string.No), noListener).create();
        return alertDialog;
    }

    /**
     * Dialog for choose device errors, with OK and Guide me buttons.
     * 
     * @param act
     * @param message
     * @param okListener
     * @param cancelListener
     */
    public static Dialog makeChooseDeviceErrorDialog(Activity act, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // The negative button carries the Guide me label, so cancelListener handles the guide
        // action, not a plain cancel.
        Dialog alertDialog = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.AppName)
                .setMessage(message)
                .setPositiveButton(act.getString(R.string.OK), okListener)
                .setNegativeButton(act.getString(R.string.Guide_me), cancelListener).create();
        return alertDialog;
    }

    /**
     * Alert dialog which can specify the dialog's title.
     * 
     * @param act
     * @param title
     * @param message
     * @param yesListener
     */
    public static Dialog makeAlertDialogWithSpecifyTitle(Activity act, String title,
            String message, DialogInterface.OnClickListener yesListener) {
        // Builder defaults leave this cancelable, so back closes it without calling yesListener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener);
        Dialog alertDialog = dialogBuilder.create();
        return alertDialog;
    }

    /**
     * Alert dialog which can specify the dialog's title; all key events are consumed.
     * 
     * @param act
     * @param title
     * @param message
     * @param yesListener
     * @param cancelAble
     */
    public static Dialog makeAlertDialogWithSpecifyTitle(Activity act, String title,
            String message, DialogInterface.OnClickListener yesListener, boolean cancelAble) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(cancelAble)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener);

        Dialog alertDialog = dialogBuilder.create();
        // Returning true consumes every key, including back. The dialog's own key handling never
        // runs, so back never cancels it, whatever cancelAble says.
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return true;
            }
        };
        alertDialog.setOnKeyListener(onKeyListener);
        return alertDialog;
    }

    /**
     * Display dialog when network was not available.
     */
    public static void showNetWorkUnavailableDialog(Activity act) {
        // Any failure, such as show() on a window that is already gone, is swallowed. Callers get
        // no signal that nothing appeared.
        try {
            Dialog dialog = makeAlertDialog(act, act.getString(R.string.UnableToConnectToInternet), null);
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showNetWorkErrorWithForgetPswd(Activity act) {
        try {
            // A null listener means OK only dismisses the dialog.
            Dialog dialog = makeAlertDialogWithSpecifyTitle(act, act.getString(R.string.ForgotPasswordTitle),
                    act.getString(
                            R.string.UnableToDisplayForgetInfo), null);
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static boolean showNetWorkErrorWithLogin(Activity act) {
        // Stays false unless the dialog was both built and shown without an exception.
        boolean result = false;
        try {
            Dialog dialog = makeAlertDialogWithSpecifyTitle(act, act.getString(
                    R.string.LoginTitle), act.getString(R.string.UnableToLoginWithoutNet), null);
            dialog.show();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
    
    public static void showDeviceNoFoundDialog(Activity act) {
        try {
            Dialog dialog = makeAlertDialog(act, act.getString(R.string.No_MioNet_Device_were_found), null);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Show alert dialog with specify messages.
     * 
     * @param act
     * @param errorMsg
     */
    public static Dialog showAlertDialogWithMessage(Activity act, String errorMsg) {
        // Returns null when building fails. If only show() throws, the unshown dialog is returned.
        Dialog dialog = null;
        try {
            dialog = makeAlertDialog(act, errorMsg, null);
            dialog.show();
        } catch (Exception e) {
        }
        return dialog;
    }

}
