/*
 * Can be configured before it is built. Setters store into fields and touch the views only when
 * they exist, and onCreate replays the stored values. The auto mode and real updates share
 * mProgressVal. Each auto tick continues from the current value, and setProgressAndStopAuto, a new
 * startAuto or onStop cancels the chain. The cancel flag is public state: after a click, dismiss()
 * does nothing until the owner resets it.
 */
package com.selrovik.common.core.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.common.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A progress dialog whose bar can also run by itself: from one value to another a step at a time,
 * up or down, until a real value stops it. With an onProgressCancelListener it gets a cancel
 * button; once that is clicked the dialog stays up, ignoring dismiss(), until
 * isCancelButtonClicked is cleared, so the bar can show the job winding down.
 */
public class ProgressDialog extends AlertDialog {
	/** Same value as android.app.ProgressDialog.STYLE_HORIZONTAL; anything else shows a spinner. */
	private static final int STYLE_HORIZONTAL = 1;

	/**
	 * compareAndSet on this flag makes only the first click count. The owner must set it back to
	 * false before dismiss() can close the dialog.
	 */
	public final AtomicBoolean isCancelButtonClicked = new AtomicBoolean(false);
	public OnProgressCancelListener onProgressCancelListener;

	private ProgressBar mProgress;
	private TextView mMessageView;
	private TextView mPercentView;
	private int mProgressStyle;
	private int mMax = 100;
	/**
	 * volatile, so getProgress sees a value written on another thread.
	 */
	private volatile int mProgressVal;
	private boolean mIndeterminate;
	private CharSequence mMessage;
	private Activity mActivity;

	/** Runs on the looper of the thread that builds the dialog. */
	private final Handler autoHandler = new Handler();
	private int autoTo;
	private int autoStep;
	private long autoPeriod;
	private boolean autoDismiss;
	private final Runnable autoRunnable = new Runnable() {
		@Override
		public void run() {
			// Clamps so the bar never passes to. From 0 to 100 in steps of 30 it shows 30, 60, 90,
			// then 100. If from is already past to in the step's direction, the first tick jumps
			// straight to to.
			int next = autoStep > 0 ? Math.min(mProgressVal + autoStep, autoTo) : Math.max(mProgressVal + autoStep, autoTo);
			setProgress(next);
			// The step must be nonzero and point toward to; otherwise the chain keeps posting
			// itself until it is cancelled.
			if (next != autoTo) {
				autoHandler.postDelayed(this, autoPeriod);
			} else if (autoDismiss) {
				// When the cancel flag is set, this dismiss() does nothing.
				dismiss();
			}
		}
	};

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The body of the dialog; it must hold a ProgressBar with id progress.
	 */
	protected View createProgressView(LayoutInflater inflater) {
		// A subclass may return its own view, as long as the view has a ProgressBar with id
		// progress.
		return inflater.inflate(mProgressStyle == STYLE_HORIZONTAL ? R.layout.alert_dialog_progress : R.layout.progress_dialog, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = createProgressView(LayoutInflater.from(getContext()));
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		// The message TextView has a different id in each of the two layouts.
		mMessageView = (TextView) view.findViewById(mProgressStyle == STYLE_HORIZONTAL ? R.id.progress_title : R.id.message);
		mPercentView = (TextView) view.findViewById(R.id.progress_percent);
		// The view and the button are set before super.onCreate, which builds the dialog from
		// them.
		setView(view);
		if (onProgressCancelListener != null) {
			setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the first click counts.
					if (isCancelButtonClicked.compareAndSet(false, true)) {
						Button btn = getButton(BUTTON_NEGATIVE);
						// Checked for null in case the button is not available.
						if (btn != null) {
							btn.setEnabled(false);
						}
						onProgressCancelListener.OnCancel();
					}
				}
			});
		}
		// Applies the values stored by setters called before onCreate.
		mProgress.setMax(mMax);
		setIndeterminate(mIndeterminate);
		setProgress(mProgressVal);
		setMessage(mMessage);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show() {
		// A finishing activity can no longer take a window.
		if (mActivity == null || !mActivity.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (!isCancelButtonClicked.get()) {
			super.dismiss();
		}
	}

	@Override
	protected void onStop() {
		// Stops the auto chain so it does not keep posting after the dialog has stopped.
		autoHandler.removeCallbacks(autoRunnable);
		super.onStop();
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setProgressStyle(int style) {
		mProgressStyle = style;
	}

	public void setMax(int max) {
		mMax = max;
		if (mProgress != null) {
			mProgress.setMax(max);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		mIndeterminate = indeterminate;
		if (mProgress != null) {
			mProgress.setIndeterminate(indeterminate);
		}
	}

	/**
	 * Safe from any thread: it reads the last value set, not the view.
	 */
	public int getProgress() {
		return mProgressVal;
	}

	public void setProgress(int value) {
		mProgressVal = value;
		if (mProgress != null) {
			mProgress.setProgress(value);
			// For example, value 37 with max 200 gives 18% through integer division. The mMax > 0
			// check avoids dividing by zero.
			if (mPercentView != null && mMax > 0) {
				mPercentView.setText(value * 100 / mMax + "%");
			}
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessage = message;
		if (mMessageView != null) {
			mMessageView.setText(message);
			// An empty or null message hides the view so it takes no space.
			mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		}
	}

	public void setProgressAndStopAuto(int value) {
		// A real value replaces the running animation.
		autoHandler.removeCallbacks(autoRunnable);
		setProgress(value);
	}

	/**
	 * Sets from, then adds step every period ms until to is reached.
	 */
	public void showAutoPregressRange(int from, int to, int step, long period) {
		startAuto(from, to, step, period, false);
	}

	/**
	 * Sets from, then takes off step every period ms until to is reached.
	 */
	public void showAutoPregressRangeDesc(int from, int to, int step, long period) {
		startAuto(from, to, -step, period, false);
	}

	/**
	 * Runs the bar up to its maximum, then dismisses the dialog.
	 */
	public void autoProgressAndDismiss(int step, long period) {
		// Starts from the current value; the dialog closes when the bar reaches mMax, unless
		// cancel was clicked.
		startAuto(mProgressVal, mMax, step, period, true);
	}

	private void startAuto(int from, int to, int step, long period, boolean dismissAtEnd) {
		// Removes any earlier chain so only one runs at a time.
		autoHandler.removeCallbacks(autoRunnable);
		autoTo = to;
		autoStep = step;
		autoPeriod = period;
		autoDismiss = dismissAtEnd;
		// from appears at once; the first step comes after one period.
		setProgress(from);
		autoHandler.postDelayed(autoRunnable, period);
	}

	public interface OnProgressCancelListener {
		void OnCancel();
	}
}
