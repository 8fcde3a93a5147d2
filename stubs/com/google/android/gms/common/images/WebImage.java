// Stand-in for Google Play services' WebImage, which no registry serves: an image given by its URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

	private final Uri mUrl;

	public WebImage(Uri url) {
		mUrl = url;
	}

	public Uri getUrl() {
		return mUrl;
	}
}
