// Stand-in for Google Play services' RemoteMediaPlayer, which no registry serves; no cast device
// plays anything: the player keeps the loaded MediaInfo and the play state and position the
// commands set, and reports each command as done at once.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

	private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	public interface MediaChannelResult extends Result {
	}

	private OnStatusUpdatedListener mStatusListener;
	private OnMetadataUpdatedListener mMetadataListener;
	private MediaInfo mMediaInfo;
	private MediaStatus mMediaStatus;
	private long mPosition;

	public RemoteMediaPlayer() {
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		mStatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		mMetadataListener = listener;
	}

	public MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	public MediaStatus getMediaStatus() {
		return mMediaStatus;
	}

	public long getStreamDuration() {
		return mMediaInfo == null ? 0L : mMediaInfo.getStreamDuration();
	}

	/**
	 * Stays where load, seek or stop put it, even while playing; Play services extrapolates it
	 * from the last status and the time elapsed since.
	 */
	public long getApproximateStreamPosition() {
		return mPosition;
	}

	/** The stand-in device sends no messages. */
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
	}

	/**
	 * customData is dropped, and the listeners run synchronously before the result is returned;
	 * Play services sends the request and reports status when the receiver replies.
	 */
	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
			long playPosition, JSONObject customData) {
		Cast.checkConnected(client);
		mMediaInfo = mediaInfo;
		mPosition = playPosition;
		if (mMetadataListener != null) {
			mMetadataListener.onMetadataUpdated();
		}
		return setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
		Cast.checkConnected(client);
		if (mStatusListener != null) {
			mStatusListener.onStatusUpdated();
		}
		return done();
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		Cast.checkConnected(client);
		return setState(MediaStatus.PLAYER_STATE_PLAYING);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
		Cast.checkConnected(client);
		return setState(MediaStatus.PLAYER_STATE_PAUSED);
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
		Cast.checkConnected(client);
		mPosition = 0L;
		return setState(MediaStatus.PLAYER_STATE_IDLE);
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
		Cast.checkConnected(client);
		mPosition = position;
		return done();
	}

	private PendingResult<MediaChannelResult> setState(int playerState) {
		if (mMediaInfo == null) {
			throw new IllegalStateException("No current media session");
		}
		mMediaStatus = new MediaStatus(playerState);
		if (mStatusListener != null) {
			mStatusListener.onStatusUpdated();
		}
		return done();
	}

	private static PendingResult<MediaChannelResult> done() {
		final Status status = new Status(Status.SUCCESS);
		return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
			public Status getStatus() {
				return status;
			}
		});
	}
}
