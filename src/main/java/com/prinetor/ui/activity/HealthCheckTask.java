/*
 * Base for the background checks of HealthCheckActivity: subclasses probe the device in
 * doInBackground, and checkStatusCodeIsSuccess records each request in the activity's report.
 * onPostExecute then shows the outcome in the check's row and lets the activity start the next
 * check.
 */
package com.prinetor.ui.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;
import com.prinetor.R;

import java.io.IOException;

/**
 * One check of HealthCheckActivity. The subclass's doInBackground sets isSuccess; when it is done
 * the check's row shows the outcome and the activity goes on to the next check.
 */
abstract class HealthCheckTask extends AsyncTask<Void, Void, Boolean> {

	HealthCheckActivity mActivity;
	Device mDevice;
	RelativeLayout layout;
	boolean isSuccess = false;

	/**
	 * GETs the url; true for a 2xx status. Every request goes into the report with its status,
	 * and a failed one with its body or error too.
	 */
	boolean checkStatusCodeIsSuccess(String url, DefaultWdHttpClient httpClient) {
		WdHttpResponse response = null;
		try {
			response = httpClient.executeGet(url);
			boolean success = response.isSuccess();
			mActivity.appendRequestResponse(url, "HTTP " + response.getStatusCode(), success ? null : response.getSimpleString());
			return success;
		} catch (IOException e) {
			// A network error has no status, so the exception text takes its place in the report
			// and the check fails.
			mActivity.appendRequestResponse(url, e.toString(), null);
			return false;
		} finally {
			if (response != null) {
				// The response is released on every path, including after its body was read for
				// the report.
				response.release();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		View progress = layout.findViewById(R.id.item_progress);
		TextView status = (TextView) layout.findViewById(R.id.item_status);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		if (status != null) {
			// Only Boolean.TRUE shows passed; false or a null result shows failed.
			status.setText(Boolean.TRUE.equals(result) ? R.string.health_check_passed : R.string.health_check_failed);
			status.setVisibility(View.VISIBLE);
		}
		// Called last, after the row is updated, so the next check starts only once this one is
		// shown.
		mActivity.processHealthCheckMonitor();
	}
}
