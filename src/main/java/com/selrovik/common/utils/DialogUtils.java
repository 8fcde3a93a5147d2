/*
 * Builds and shows Android alert and confirm dialogs for an Activity, and provides factory methods
 * that only create dialogs for the caller to show. Dialogs from showDialog, showDialogExt, confirm
 * and makeConfirmDialogExt are stored in the public static alertDialog, which therefore always
 * holds the most recent one. Button tasks run through activity.runOnUiThread in the alert helpers
 * and through ThreadPool.excuteShortTask in confirm. The other factory methods neither show nor
 * store their dialog.
 */
package com.selrovik.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DialogUtils
{
    private static final String tag = Log.getTag(DialogUtils.class);
    /**
     * Overwritten by each show call and by makeConfirmDialogExt. It is never cleared on dismiss,
     * so it can refer to a dialog that is already closed.
     */
    public static AlertDialog alertDialog = null;

    private DialogUtils() {};

    /**
     * info, error, warn and alert all go through showDialog with the same button behaviour, and
     * only warn and alert hand the dialog back to the caller.
     */
    public static void info(final Activity activity, final String title, final String message,
            final String okBtnText, final Runnable runnable)
    {
        showDialog(activity, android.R.drawable.ic_dialog_info, title, message, okBtnText,
                runnable);
    }

    public static void error(final Activity activity, final String title, final String message,
            final String okBtnText, final Runnable runnable)
    {
        showDialog(activity, android.R.drawable.ic_dialog_alert, title, message, okBtnText,
                runnable);
    }

    public static AlertDialog warn(final Activity activity, final String title,
            final String message, final String okBtnText, final Runnable runnable)
    {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, title, message, okBtnText,
                runnable);
    }

    public static AlertDialog warnExt(final Activity activity, final String title,
            final String message, final String okBtnText, final Runnable runnable)
    {
        return showDialogExt(activity, android.R.drawable.ic_dialog_alert, title, message,
                okBtnText, runnable);
    }

    public static AlertDialog alert(final Activity activity, final String title,
            final String message, final String okBtnText, final Runnable runnable)
    {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, title, message, okBtnText,
                runnable);
    }

    public static AlertDialog showDialog(final Activity activity, Integer iconResId,
            final String title, final String message, final String okBtnText,
            final Runnable runnable)
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A null runnable still gives a working button: the dialog closes and nothing else
                // runs.
                if (runnable != null) {
                    // runOnUiThread runs the task immediately when already on the UI thread, which
                    // is where click callbacks arrive, so the task finishes before onClick
                    // returns.
                    activity.runOnUiThread(runnable);
                }
            }
        };
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Logs only when Log.DEBUG holds true.
                if (Log.DEBUG.get()) {
                    Log.d(tag, "AlertDialog Dismiss!");
                }
                
                if (dialog != null) {
                    // The dialog is already closing when this runs, so dismissing it again has no
                    // further effect.
                    dialog.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setPositiveButton(okBtnText, clickListener);

        alertDialog = builder.create();
        alertDialog.setOnDismissListener(dismissListener);
        // The dialog is shown immediately, so the activity must still be running. The dialog
        // returned to the caller is already visible.
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog showDialogExt(final Activity activity, Integer iconResId,
            final String title, final String message, final String okBtnText,
            final Runnable runnable)
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (runnable != null) {
                    activity.runOnUiThread(runnable);
                }
            }
        };
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "AlertDialog Dismiss!");
                }
                
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        // No builder message is set here, because the text goes into a TextView that becomes the
        // dialog's content view below.
        builder.setPositiveButton(okBtnText, clickListener);

        alertDialog = builder.create();
        TextView tv = new TextView(activity);
        tv.setSingleLine(false);
        tv.setText(message);
        tv.setTextSize(16.0F);
        // setPadding takes pixels, and setTextSize(float) takes scaled pixels.
        tv.setPadding(16, 9, 16, 9);
        tv.setTextColor(Color.WHITE);
        // FILL_PARENT lets the text span the content area, and setSingleLine(false) lets long
        // messages wrap.
        tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        // Set after create but before show, so the text view is in place when the dialog first
        // appears.
        alertDialog.setView(tv);
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
        return alertDialog;
    }

    public static void confirm(final Activity activity, final String title, final String message,
            final int yesBtnTextResId, final int noBtnTextResId, final Runnable yesTask,
            final Runnable noTask)
    {
        // Passes a null icon id, and both overloads build the same dialog.
        confirm(activity, null, title, message, yesBtnTextResId, noBtnTextResId, yesTask, noTask);
    }

    public static void confirm(final Activity activity, Integer iconResId, final String title,
            final String message, final int yesBtnTextResId, final int noBtnTextResId,
            final Runnable yesTask, final Runnable noTask)
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // One listener serves both buttons, and which tells them apart. Anything other
                // than BUTTON_POSITIVE, which here can only be the negative button, runs noTask.
                if (Dialog.BUTTON_POSITIVE == which) {
                    if (yesTask != null) {
                        // Tasks go to ThreadPool.excuteShortTask rather than to
                        // activity.runOnUiThread as in showDialog.
                        ThreadPool.excuteShortTask(yesTask);
                    }
                } else {
                    if (noTask != null) {
                        ThreadPool.excuteShortTask(noTask);
                    }
                }
            }
        };
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "ConfirmDialog Dismiss!");
                }
                
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        // Button labels here are string resource ids, not strings. Cancelling with the back key
        // calls neither button listener, so neither task runs.
        builder.setPositiveButton(yesBtnTextResId, clickListener);
        builder.setNegativeButton(noBtnTextResId, clickListener);

        alertDialog = builder.create();
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
    }

    public static Dialog makeConfirmDialogExt(Activity activity, String message,
            int yesButTextResourceId, int noButTextResourceId,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        // The dialog is created but not shown, so the caller must show it. It also replaces the
        // shared alertDialog.
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title).setPositiveButton(yesButTextResourceId, okListener)
                .setNegativeButton(noButTextResourceId, cancelListener).create();
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextSize(16.0F);
        tv.setPadding(16, 9, 16, 9);
        tv.setTextColor(Color.WHITE);
        tv.setSingleLine(false);
        tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        alertDialog.setView(tv);
        return alertDialog;
    }

    public static Dialog makeAlertDialogWithSpecifyTitle(Context context, String title,
            String message, DialogInterface.OnClickListener listener)
    {
        // Created but neither shown nor stored in alertDialog.
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).create();
        return dialog;
    }

    public static Dialog makeAlertDialogWithSpecifyTitle(Activity activity, String title,
            String message, DialogInterface.OnClickListener listener, boolean isCancelAbled)
    {
        Dialog dialog = new AlertDialog.Builder(activity).setCancelable(isCancelAbled).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).create();

        // consume every key event
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {

                // Returning true consumes every key, including back, so no key can cancel the
                // dialog even when isCancelAbled is true.
                return true;
            }
        };
        dialog.setOnKeyListener(onKeyListener);
        return dialog;
    }

    public static Dialog makeConfirmDialogYes(Activity activity, String title, String message,
            String yesButText, String noButText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener)
    {
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(yesButText, okListener).setNegativeButton(noButText, cancelListener)
                .create();
        // Not cancelable, so the back key and outside touches leave it open until a button is
        // pressed.
        dialog.setCancelable(false);
        return dialog;
    }
}
