// Stand-in for Google Play services' ConnectionResult, which no registry serves; it carries the error
// code of a failed GoogleApiClient connection (the stand-in client never fails).
package com.google.android.gms.common;

public final class ConnectionResult {

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + mErrorCode + "}";
	}
}
