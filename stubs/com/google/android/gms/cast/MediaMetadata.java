// Stand-in for Google Play services' MediaMetadata, which no registry serves: a media type with
// string fields (title ...) and images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
	public static final int MEDIA_TYPE_PHOTO = 4;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final int mMediaType;
	private final Map<String, String> mStrings = new HashMap<String, String>();
	private final List<WebImage> mImages = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	/**
	 * Any key takes a string here; Play services throws IllegalArgumentException for a predefined
	 * key of another type.
	 */
	public void putString(String key, String value) {
		mStrings.put(key, value);
	}

	public String getString(String key) {
		return mStrings.get(key);
	}

	public List<WebImage> getImages() {
		return mImages;
	}

	@Override
	public String toString() {
		return "MediaMetadata{type=" + mMediaType + ", " + mStrings + "}";
	}
}
