// Stand-in for Google Play services' CastMediaControlIntent, which no registry serves: the media route
// control category of cast devices able to run a given receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

	public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId cannot be null");
		}
		return CATEGORY_CAST + "/" + applicationId;
	}
}
