// Stand-in for Google Play services' MediaStatus, which no registry serves: the play state the cast
// device reports for the loaded media.
package com.google.android.gms.cast;

public final class MediaStatus {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;

	private final int mPlayerState;

	MediaStatus(int playerState) {
		mPlayerState = playerState;
	}

	public int getPlayerState() {
		return mPlayerState;
	}
}
