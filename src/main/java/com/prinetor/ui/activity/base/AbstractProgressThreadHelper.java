/*
 * Runs a two-stage job on a worker thread and reports each stage to a Handler, which shows,
 * updates and dismisses a progress dialog. ProgressRunnable calls checkBeforeProgress and
 * doProcess off the UI thread and posts codes in Message.what, and the handler turns them into the
 * subclass callbacks. The handler is created with the no-argument Handler constructor in a field
 * initializer, so the helper must be built on a thread with a Looper. interruptProgress, which
 * also runs when the dialog is cancelled, sets isProcessAbort so that later results skip their
 * callbacks.
 */
package com.prinetor.ui.activity.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.selrovik.common.utils.Log;

/**
 * Helper class for threads that show a progress dialog as it's working.
 */
public abstract class AbstractProgressThreadHelper {
    protected static final String tag = "AbstractProgressThreadHelper";
    protected static final int HANDLE_KEY_CHECK_FAILED = 0;
    protected static final int HANDLE_KEY_SHOW_PROGRESS_DIALOG = 1;
    protected static final int HANDLE_KEY_PROCESS_EXCEPTION = 2;
    protected static final int HANDLE_KEY_PROCESS_FAILED = 3;
    protected static final int HANDLE_KEY_PROCESS_SUCCESS = 4;
    protected static final int HANDLE_KEY_UPDATE_MESSAGE = 5;
    private static final String HANDLE_BUNDLE_KEY_MESSAGE = "message";

    protected ProgressDialog progressDialog;
    protected Thread progressThread;
    /**
     * Set by interruptProgress and never reset here, so after a cancel this helper keeps
     * suppressing callbacks.
     */
    protected boolean isProcessAbort;

    public AbstractProgressThreadHelper() {
    }

    protected abstract boolean checkBeforeProgress();

    protected abstract ProgressDialog getProgressDialog();

    protected abstract void onCheckFailed();

    protected abstract boolean doProcess();

    protected abstract void onProcessSuccessBefore();

    protected abstract void onProcessSuccessAfter();

    protected abstract void onProcessFailed();

    protected abstract void onProcessException();

    /**
     * Runs on the worker thread. A false check reports CHECK_FAILED and never shows the dialog.
     * Otherwise SHOW_PROGRESS_DIALOG is queued before doProcess, so the dialog exists before any
     * result message is handled, because the one handler processes messages in order.
     */
    protected class ProgressRunnable implements Runnable {
        public void run() {
            try {
                if (!checkBeforeProgress()) {
                    // An interrupt from interruptProgress stops this message, so a job cancelled
                    // during the check reports nothing.
                    if (!Thread.currentThread().isInterrupted()) {
                        handler.sendEmptyMessage(HANDLE_KEY_CHECK_FAILED);
                    }
                    return;
                } else {
                    handler.sendEmptyMessage(HANDLE_KEY_SHOW_PROGRESS_DIALOG);

                    if (!Thread.currentThread().isInterrupted()) {
                        try {
                            // A false result is posted even if the thread was interrupted
                            // meanwhile. The handler then relies on isProcessAbort to skip
                            // onProcessFailed.
                            if (!doProcess()) {
                                handler.sendEmptyMessage(HANDLE_KEY_PROCESS_FAILED);
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(tag, "doProcess", e);
                            if (!Thread.currentThread().isInterrupted()) {
                                handler.sendEmptyMessage(HANDLE_KEY_PROCESS_EXCEPTION);
                            }
                            return;
                        }

                        if (!Thread.currentThread().isInterrupted()) {
                            handler.sendEmptyMessage(HANDLE_KEY_PROCESS_SUCCESS);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "ProgressRunnable", e);
            }

        }

    }

    /**
     * Must be called before any message arrives, because the handler reads progressThread without
     * a null check.
     */
    public void startProgressThread(String threadName) {
        progressThread = new Thread(new ProgressRunnable());
        progressThread.setName(tag + " --> " + threadName);
        progressThread.start();
    }

    public void interruptProgress() {
        // The flag is set before the interrupt so that messages already queued see the abort.
        // Dismissing only has an effect once SHOW_PROGRESS_DIALOG has created the dialog.
        isProcessAbort = true;
        if (progressDialog != null)
            progressDialog.dismiss();
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

    public void show() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case HANDLE_KEY_CHECK_FAILED:
                    if (!progressThread.isInterrupted() && !isProcessAbort)
                        onCheckFailed();
                    break;
                case HANDLE_KEY_SHOW_PROGRESS_DIALOG:
                    // The subclass supplies the dialog for each run. Attaching cancelListener
                    // means that cancelling the dialog aborts the job.
                    progressDialog = getProgressDialog();
                    progressDialog.setOnCancelListener(cancelListener);
                    progressDialog.show();
                    break;
                case HANDLE_KEY_PROCESS_EXCEPTION:
                    progressDialog.dismiss();
                    if (!progressThread.isInterrupted() && !isProcessAbort) {
                        onProcessException();
                    }
                    break;
                case HANDLE_KEY_PROCESS_FAILED:
                    progressDialog.dismiss();
                    if (!progressThread.isInterrupted() && !isProcessAbort) {
                        onProcessFailed();
                    }
                    break;
                case HANDLE_KEY_PROCESS_SUCCESS:
                    // onProcessSuccessBefore runs even after an abort. The after-callback and the
                    // dismiss run only when the job was not cancelled, because a cancel has
                    // already dismissed the dialog through interruptProgress.
                    onProcessSuccessBefore();
                    if (!progressThread.isInterrupted() && !isProcessAbort) {
                        onProcessSuccessAfter();
                        progressDialog.dismiss();
                    }
                    break;
                case HANDLE_KEY_UPDATE_MESSAGE:
                    progressDialog.setMessage(msg.getData().getString(HANDLE_BUNDLE_KEY_MESSAGE));
                    break;
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }
    };

    /**
     * Can be called from the worker thread, because the text travels in the message bundle and is
     * applied to the dialog on the handler's thread.
     */
    public void updateMessage(String msg) {
        Message message = new Message();
        message.getData().putString(HANDLE_BUNDLE_KEY_MESSAGE, msg);
        message.what = HANDLE_KEY_UPDATE_MESSAGE;
        handler.sendMessage(message);
    }

    protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            interruptProgress();
        }
    };
}
