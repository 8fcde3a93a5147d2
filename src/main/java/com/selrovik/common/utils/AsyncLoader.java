/*
 * Wraps an inner AsyncTask so that a subclass's doInBackground may throw checked exceptions and
 * comes with a progress dialog. execute shows the dialog and starts the Task. The Task's callbacks
 * forward to the outer overridable methods, ending in either onPostExecute or onCancelled. The
 * dialog is state shared by all of these and is built lazily by getProgressDialog.
 */
package com.selrovik.common.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.selrovik.common.core.widget.ProgressDialog;

/**
 * Runs doInBackground off the UI thread while a progress dialog with mMessage is up, then hands
 * the result to onPostExecute on the UI thread. Unlike AsyncTask, doInBackground may throw: the
 * error is logged and onPostExecute gets null. Backing out of the dialog cancels the loader;
 * onPostExecute and onCancelled close the dialog, so overrides call super.
 */
public abstract class AsyncLoader<Params, Progress, Result> {
    private static final String tag = Log.getTag(AsyncLoader.class);

    protected final Activity mActivity;
    /**
     * Read only when the dialog is first built, so a later change does not reach a dialog that
     * already exists.
     */
    protected String mMessage;
    protected ProgressDialog mDialog;
    private final boolean mIndeterminate;
    /**
     * One AsyncTask per loader. An AsyncTask runs only once, so a loader can be executed only
     * once.
     */
    private final Task mTask = new Task();

    /**
     * @param indeterminate whether the default dialog shows a spinner rather than a bar
     */
    public AsyncLoader(Activity activity, String message, boolean indeterminate) {
        mActivity = activity;
        mMessage = message;
        mIndeterminate = indeterminate;
    }

    protected abstract Result doInBackground(Params... params) throws Exception;

    /**
     * Runs on the UI thread after the dialog is shown and before doInBackground.
     */
    protected void onPreExecute() {
    }

    /**
     * Shows an Integer progress on the dialog.
     */
    protected void onProgressUpdate(Progress... values) {
        if (values != null && values.length > 0 && values[0] instanceof Integer) {
            // Only values[0] is used; any further values and values that are not Integers are
            // ignored.
            getProgressDialog().setProgress((Integer) values[0]);
        }
    }

    protected void onPostExecute(Result result) {
        dismissDialog();
    }

    protected void onCancelled() {
        dismissDialog();
    }

    /**
     * The dialog shown while loading, made on first call: cancelable with the back key, which
     * cancels the loader.
     */
    public ProgressDialog getProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setActivity(mActivity);
            mDialog.setMessage(mMessage);
            mDialog.setIndeterminate(mIndeterminate);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) may interrupt the worker thread. AsyncTask then calls
                    // onCancelled instead of onPostExecute, and onCancelled dismisses the dialog.
                    cancel(true);
                }
            });
        }
        return mDialog;
    }

    /**
     * Shows the dialog and starts loading; call it on the UI thread, once.
     */
    public void execute(Params... params) {
        // The dialog is shown before the Task starts, so it is already up when onPreExecute runs.
        getProgressDialog().show();
        mTask.execute(params);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    /**
     * Safe from any thread; onProgressUpdate gets the values on the UI thread unless the loader
     * was cancelled.
     */
    protected void publishProgress(Progress... values) {
        mTask.publish(values);
    }

    private void dismissDialog() {
        try {
            // Skips a dialog that was never built or is already closed.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            // the window may already be gone with its activity
            Log.w(tag, "dismissDialog", e);
        }
    }

    private class Task extends AsyncTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            AsyncLoader.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            try {
                return AsyncLoader.this.doInBackground(params);
            } catch (Exception e) {
                Log.e(tag, "doInBackground", e);
                // A thrown exception turns into a null result, so onPostExecute cannot tell a
                // failure from a genuine null result.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AsyncLoader.this.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncLoader.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            AsyncLoader.this.onCancelled();
        }

        void publish(Progress... values) {
            // The outer class cannot call AsyncTask's protected publishProgress on mTask, so this
            // method gives it a way in.
            publishProgress(values);
        }
    }
}
