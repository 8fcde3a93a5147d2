// Stand-in for Google Play services' PendingResult, which no registry serves; the stand-in calls
// finish at once, so the result is ready and goes to the callback as soon as one is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	/**
	 * Calls back at once on the calling thread; Play services delivers the result through a
	 * handler, on the main thread by default.
	 */
	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
