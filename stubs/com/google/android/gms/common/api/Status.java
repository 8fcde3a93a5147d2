// Stand-in for Google Play services' Status, which no registry serves; a code of 0 or less is success.
package com.google.android.gms.common.api;

public final class Status implements Result {

	public static final int SUCCESS = 0;

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= SUCCESS;
	}

	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
