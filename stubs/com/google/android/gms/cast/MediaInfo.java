// Stand-in for Google Play services' MediaInfo, which no registry serves: the media sent to a cast
// device (content id, here its URL; stream type, content type, metadata).
package com.google.android.gms.cast;

public final class MediaInfo {

	public static final int STREAM_TYPE_NONE = 0;
	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;
	private int mStreamType = STREAM_TYPE_NONE;
	private String mContentType;
	private MediaMetadata mMetadata;

	private MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public MediaMetadata getMetadata() {
		return mMetadata;
	}

	/** No builder call sets a duration, so it is unknown: 0. */
	public long getStreamDuration() {
		return 0L;
	}

	@Override
	public String toString() {
		return "MediaInfo{" + mContentId + ", " + mContentType + ", streamType=" + mStreamType + ", " + mMetadata + "}";
	}

	public static final class Builder {
		private final MediaInfo mInfo;

		public Builder(String contentId) {
			if (contentId == null || contentId.length() == 0) {
				throw new IllegalArgumentException("content ID cannot be empty");
			}
			mInfo = new MediaInfo(contentId);
		}

		public Builder setStreamType(int streamType) {
			mInfo.mStreamType = streamType;
			return this;
		}

		public Builder setContentType(String contentType) {
			mInfo.mContentType = contentType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mInfo.mMetadata = metadata;
			return this;
		}

		/**
		 * Builds with no check; the Play services builder throws IllegalArgumentException when no
		 * content type or no valid stream type was set.
		 */
		public MediaInfo build() {
			return mInfo;
		}
	}
}
