package com.selrovik.mobile.common.chromecast;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.selrovik.mobile.common.chromecast.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class CastManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = CastManager.class.getSimpleName();
	private GoogleApiClient mApiClient;
	private static CastManager mCastManager = null;
	private MediaRouteSelector mRouteSelector;
	private MediaRouter mRouter;
	private RouterCallback mRouterCallback;
	private CastDevice mConnectedDevice;
	private Handler mHandler = new Handler();

	private String mCastAppId;
	private RemoteMediaPlayer mRemoteMediaPlayer;
	private boolean mIsCastAppLaunched;
	private OnPositionChangeListener mPositionListener;

	private List<CastConsumerListener> mConsumers = new ArrayList<CastConsumerListener>();
	private List<CastDevice> mDeviceList = new ArrayList<CastDevice>();

	private Application mApp;
	private String mMediaType = MediaType.IMAGE;
	private int mRetryCount = 0;
	private boolean mIsCallBacking = false;
	private boolean mWaitingForReconnect = false;

	private interface MediaType {
		String IMAGE = "image/*";
		String VIDEO = "video/*";
		String MUSIC = "audio/*";
	}

	private CastManager(Application context, String applicationID) {
		mApp = context;
		// An empty or null id falls back to the default media receiver.
		if (TextUtils.isEmpty(applicationID)) {
			mCastAppId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
		} else {
			mCastAppId = applicationID;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, ">> onConnectionFailed >> ConnectionResult =" + connectionResult);
		// The device and client are cleared; consumers get no callback for a failed client connection.
		mConnectedDevice = null;
		mApiClient = null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, ">> onConnected >> Bundle =" + connectionHint + ", isGoogleApiClientConnect =" + isGoogleApiClientConnect());
		try {
			// The app launch, or the re-attach after a suspension, always starts from here once
			// the client connects.
			launchCastApp();
		} catch (Exception e) {
			Log.e(TAG, "onConnected", e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, ">> onConnectionSuspended >> " + cause);
		// Read by launchCastApp once onConnected fires again, to choose re-attach over a fresh
		// launch.
		mWaitingForReconnect = true;
	}

	/**
	 * an interface to consume google cast's status
	 * need to implement the interface and delegate to cast manager.
	 * 
	 */
	public interface CastConsumerListener {

		/**
		 * invoke when the list of available cast devices changed.
		 * 
		 */
		public void OnDeviceChange();

		/**
		 * Called when the cast app is launched / Connected.
		 * 
		 */
		public void onApplicationConnected();

		/**
		 * Called when the cast app launched failed.
		 * 
		 */
		public void onApplicationConnectionFailed();

		/**
		 * Called when the chromecast device that is connected got disconnected
		 * or the cast manager released its resources.
		 * 
		 */
		public void onApplicationDisConnected();

	}

	/**
	 * get the singleton instance of this class,constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param applicationID
	 *            cast receiver app id; the default media receiver is used when empty.
	 * @return singleton instance.
	 */
	public static synchronized CastManager getInstance(Application context, String applicationID) {
		// Only the first call's arguments are used; later calls return the existing instance
		// unchanged.
		if (mCastManager == null) {
			mCastManager = new CastManager(context, applicationID);
		}
		return mCastManager;
	}

	/**
	 * get the singleton instance of this class, or null if it was not created yet.
	 * 
	 * @return singleton instance.
	 */

	public static CastManager getInstance() {
		// Returns null until getInstance(Application, String) has run.
		return mCastManager;
	}

	public void setOnPositionChangeListener(OnPositionChangeListener position) {
		this.mPositionListener = position;
	}

	/**
	 * register cast consumer listener to listen the cast's state.
	 * 
	 * @param listener
	 *            implemented {@link CastConsumerListener}
	 */
	public void registerConsumerListener(CastConsumerListener listener) {
		// A listener already registered is not added twice, so it gets each event once.
		if (!mConsumers.contains(listener)) {
			mConsumers.add(listener);
			Log.d(TAG, ">> registerConsumerListener >> listener =" + listener);
		}
	}

	/**
	 * unregister cast consumer listener.
	 * 
	 * @param listener
	 *            implemented {@link CastConsumerListener}
	 */
	public void unRegisterConsumerListener(CastConsumerListener listener) {
		mConsumers.remove(listener);
		Log.d(TAG, ">> unRegisterConsumerListener >> listener =" + listener);
	}

	/**
	 * Checks if google cast are ready for use. Checks that the remote media
	 * player exists, the google api client is connected and the cast app
	 * has been launched.
	 * 
	 */
	public boolean isReady() {
		// All three are needed: the player exists only after a successful launch attaches it, and
		// the launch needs a connected client.
		boolean ret = mRemoteMediaPlayer != null && isGoogleApiClientConnect() && mIsCastAppLaunched;
		Log.d(TAG, ">> isReady >> ret =" + (ret ? "true" : "false, mRoutePlayer =" + mRemoteMediaPlayer + ", mIsCastAppLaunched =" 
		+ mIsCastAppLaunched + ", isGoogleApiClientConnect =" + isGoogleApiClientConnect()));

		return ret;
	}

	/**
	 * To check if there is any cast device to use.
	 * 
	 * @return true if has cast device.
	 * @see getCastDevice
	 */
	public boolean hasCastDevice() {
		return mDeviceList != null && mDeviceList.size() > 0;
	}

	/**
	 * get the cast devices that have been discovered.
	 * 
	 * @return cast device list.
	 */
	public List<CastDevice> getCastDevice() {
		// Returns the live list that the router callback changes, not a copy.
		return mDeviceList;
	}
	
	public boolean isGoogleApiClientConnect() {
	    return mApiClient != null && mApiClient.isConnected();
	}

	/**
	 * judge current device is connected the cast device or not.
	 * 
	 * @param device
	 *            The cast device need checked.
	 * @return true if the device selected is already connected to device.
	 */
	public boolean isChromeCastConnected(CastDevice device) {
		// Devices are compared by IP address, not by device id as in the route callbacks.
		return mConnectedDevice != null && device.getIpAddress().equals(mConnectedDevice.getIpAddress());
	}

	/**
	 * Enables or disables debug logging.
	 * 
	 * @param enable
	 *            true to enable debug logging.
	 */
	public void setDebugEnable(boolean enable) {
		Log.initDebugLevel(enable);
	}

	/**
	 * init cast manager, register a cast selector and confirm the user' cast appid;
	 * 
	 */
	public void init() {
		mRouter = MediaRouter.getInstance(mApp);
		mRouterCallback = new RouterCallback();

		// The control category is tied to the receiver app id, so only devices able to run that
		// receiver are discovered.
		mRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(mCastAppId))
		.build();
		Log.d(TAG, ">> init >> mCastAppId =" + mCastAppId);
	}

	/**
	 * Called when the user wants to start scaning for devices. 
	 * 
	 */
	public void startScan() {
		// Requires init() first. Discovery reports only routes matching the selector for
		// mCastAppId.
		mRouter.addCallback(mRouteSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		Log.d(TAG, ">> startScan >> add router callback with requested flag =" + MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	/**
	 * connect to received cast device, it will check the google api client
	 * thread safe. if the google api client is already connected, it launches
	 * the cast app directly; otherwise it connects the client and the cast app
	 * is launched once the connection is established.
	 * 
	 * @param device
	 *            The cast device that want to connect.
	 */
	public synchronized void connectToCast(CastDevice device) {
		// An already connected client for the same device skips connect(), because onConnected would
		// not fire again to start the launch. A client for another device is released first.
		if (isGoogleApiClientConnect()) {
			if (isChromeCastConnected(device)) {
				Log.d(TAG, ">> connectToCast >> current google client has already connected, will launch receiver directly.");
				launchCastApp();
				return;
			}
			disConnected();
		}
		// The device is bound into the Cast options only when the client is built here.
		// disConnected() clears mApiClient, so the next call builds a client for the new device.
		if (mApiClient == null) {
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(device, new Cast.Listener() {

				@Override
				public void onApplicationDisconnected(int statusCode) {
					super.onApplicationDisconnected(statusCode);
					Log.d(TAG, ">> onApplicationDisconnected >> google client disconnected, statusCode=" + statusCode
					+ ", will release all resources.");
					disConnected();
				}

				@Override
				public void onApplicationStatusChanged() {
					super.onApplicationStatusChanged();
					try {
						if (mApiClient != null) {
							Log.d(TAG, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
						}
					} catch (Exception e) {
						Log.w(TAG, e.getMessage(), e);
					}
				}
			});
			apiOptionsBuilder.setVerboseLoggingEnabled(Log.DEBUG.get());
			mApiClient = new GoogleApiClient.Builder(mApp).addApi(Cast.API, apiOptionsBuilder.build())
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		}
		mApiClient.connect();
		Log.d(TAG, ">> connectToCast >> connecting to google client...");
		// Set before the connection completes, so isChromeCastConnected() is already true while
		// connecting. onConnectionFailed or a failed launch clears it.
		mConnectedDevice = device;
	}

	private void attachCustomMediaChannel() {
		Log.d(TAG, ">> attachCustomMediaChannel >> mApiClient =" + mApiClient + ", mRemoteMediaPlayer =" + mRemoteMediaPlayer);
		try {
			// The player is created once per connection; disConnected()
			// nulls the player so the next attach makes a new one.
			if (mRemoteMediaPlayer == null) {
				mRemoteMediaPlayer = new RemoteMediaPlayer();
				mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

					@Override
					public void onStatusUpdated() {
						try {
							MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
							Log.d(TAG, ">> mRemoteMediaPlayer >> onStatusUpdated " + (mediaStatus == null ? null : Integer.valueOf(mediaStatus.getPlayerState())));
							if (mediaStatus != null) {
								// position callbacks only run while audio is playing
								if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && MediaType.MUSIC.equals(mMediaType)) {
									mIsCallBacking = true;
								} else {
									mIsCallBacking = false;
								}
							}

						} catch (Exception e) {
							Log.e(TAG, ">> mRemoteMediaPlayer >> onStatusUpdated error:", e);
						}
					}
				});
				mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
					@Override
					public void onMetadataUpdated() {
						String title = null;
						Uri webImgUrl = null;
						try {
							MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
							if (mediaInfo != null) {
								MediaMetadata metadata = mediaInfo.getMetadata();
								if (metadata != null) {
									title = metadata.getString(MediaMetadata.KEY_TITLE);

									List<WebImage> webImages = metadata.getImages();
									if (webImages != null && !webImages.isEmpty()) {
										WebImage webImg = webImages.get(0);
										webImgUrl = webImg.getUrl();
									}
								}
							}

							Log.d(TAG, ">> mRemoteMediaPlayer >> onMetadataUpdated. metadata title =" + title + ", WebImage url =" + webImgUrl);
						} catch (Exception e) {
							Log.e(TAG, ">> mRemoteMediaPlayer >> onMetadataUpdated error:", e);
						}
					}
				});
			}
			// Routes messages on the player's namespace to the player so its status and
			// metadata listeners fire.
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
		} catch (Exception e) {
			Log.e(TAG, "attachCustomMediaChannel", e);
		}
	}

	private void requestMediaStatus() {
		if (mRemoteMediaPlayer != null) {
			PendingResult<RemoteMediaPlayer.MediaChannelResult> status = mRemoteMediaPlayer.requestStatus(mApiClient);
			status.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					try {
						Log.d(TAG, ">> mRemoteMediaPlayer >> requestStatus, result =" + result.getStatus());
						if (!result.getStatus().isSuccess()) {
							Log.w(TAG, ">> mRemoteMediaPlayer >> requestStatus error: " + result.getStatus().getStatusCode());
						}
					} catch (Exception e) {
					}
				}
			});

		}
	}

	/**
	 * Called when the cast device is connected by Google API client,it will
	 * launch your applications receiver based on your web app id.
	 * 
	 */
	public void launchCastApp() {
		try {
			if (isGoogleApiClientConnect()) {
				try {
					Cast.CastApi.requestStatus(mApiClient);
				} catch (Exception e) {
				}
				// After a suspension the receiver app is still running, so the media channel is
				// re-attached and its status requested instead of launching the app again.
				if (mWaitingForReconnect) {
					mWaitingForReconnect = false;
					attachCustomMediaChannel();
					requestMediaStatus();
				} else {
					PendingResult<Cast.ApplicationConnectionResult> statue = Cast.CastApi.launchApplication(mApiClient, mCastAppId);
					statue.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(Cast.ApplicationConnectionResult result) {
							Log.d(TAG, ">> launchCastApp >> onResult, result =" + result.getStatus());

							// The launch result decides isReady(); a failed launch leaves it
							// false.
							mIsCastAppLaunched = result.getStatus().isSuccess();

							if (mIsCastAppLaunched) {
								mRetryCount = 0;
								attachCustomMediaChannel();
								requestMediaStatus();
								onApplicationConnected();
							} else {
								mRetryCount++;
								// The first failure retries once; the second reports failure to
								// consumers and drops the connected device. The count is only
								// reset on a successful launch.
								if (mRetryCount < 2) {
									launchCastApp();
								} else {
									onApplicationConnectionFailed();
									mConnectedDevice = null;
								}
							}
						}
					});
					Log.d(TAG, ">> launchCastApp >> try to launch receiver on cast side.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "launchCastApp", e);
		}
	}

	/**
	 * send a video to google cast.
	 * 
	 * @param mediaName
	 *            send media name.
	 * @param url
	 *            video url ,it can be your server address.Must be public else
	 *            castDevice can not access to your video.
	 */
	public void sendVideo(String mediaName, String url) {
		sendMedia(MediaType.VIDEO, MediaMetadata.MEDIA_TYPE_MOVIE, mediaName, url);
		// The media type is recorded even when sendMedia did nothing because the cast was not
		// ready.
		mMediaType = MediaType.VIDEO;
	}

	/**
	 * send a image to google cast.
	 * 
	 * @param mediaName
	 *            send media name
	 * @param url
	 *            image url ,it can be your server address.Must be public else
	 *            castDevice can not access to your image.
	 */
	public void sendImage(String mediaName, String url) {
		sendMedia(MediaType.IMAGE, MediaMetadata.MEDIA_TYPE_PHOTO, mediaName, url);
		mMediaType = MediaType.IMAGE;
	}

	/**
	 * send a music to google cast.
	 * 
	 * @param mediaName
	 *            send media name
	 * @param url
	 *            music url ,it can be your server address.Must be public else
	 *            castDevice can not access to your audio.
	 */
	public void sendAudio(String mediaName, String url) {
		sendMedia(MediaType.MUSIC, MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, mediaName, url);
		mMediaType = MediaType.MUSIC;
	}

	/**
	 * send a media to google cast.
	 * 
	 * @param contentType
	 *            send media content type.
	 * @param mediaType
	 *            media metadata type.
	 * @param mediaName
	 *            send media name
	 * @param url
	 *            media url ,it can be your server address.Must be public else
	 *            castDevice can not access to your media.
	 */
	public void sendMedia(String contentType, int mediaType, String mediaName, String url) {
		try {
			Log.d(TAG, ">> sendMedia >> contentType =" + contentType + ", mediaType =" + mediaType + ", mediaName =" + mediaName + ", url =" + url);
			if (isReady()) {
				MediaMetadata movieMetadata = new MediaMetadata(mediaType);
				movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaName);

				// Images have no stream, so they use STREAM_TYPE_NONE; video and audio are
				// buffered.
				int mediaStreamType = MediaInfo.STREAM_TYPE_BUFFERED;
				if (contentType.equalsIgnoreCase(MediaType.IMAGE)) {
					mediaStreamType = MediaInfo.STREAM_TYPE_NONE;
				}
				MediaInfo mediaInfo = new MediaInfo.Builder(url).setStreamType(mediaStreamType).setContentType(contentType)
				.setMetadata(movieMetadata)
				.build();
				// Autoplay from position 0 with no custom data. A failed load is only logged.
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, 0L, null).setResultCallback(
				new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
					@Override
					public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
						Log.d(TAG, ">> sendMedia >> mRemoteMediaPlayer onResult, result =" + result);
						int statusCode = result.getStatus().getStatusCode();
						if (!result.getStatus().isSuccess()) {
							Log.w(TAG, ">> sendMedia >> mRemoteMediaPlayer onResult failure, statue =" + result.getStatus());
							showErrorToast(statusCode);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "sendMedia", e);
		}
	}

	/**
	 * play current media that already shared to google cast
	 * 
	 * @return true if the play command was requested.
	 */
	public boolean play() {
		Log.d(TAG, ">> play >> ");
		if (!isReady()) {
			return false;
		}
		// Status is requested first so the player has a current media status before the command.
		// The method returns true before the command is actually sent.
		mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
				try {
					mRemoteMediaPlayer.play(mApiClient);
					Log.d(TAG, ">> play >> mRoutePlayer send play command to cast.");
				} catch (Exception e) {
					Log.e(TAG, "play", e);

				}
			}
		});
		return true;
	}

	/**
	 * pause the media that is playing
	 * 
	 * @return true if the pause command was requested.
	 */
	public boolean pause() {
		Log.d(TAG, ">> pause >> ");
		if (!isReady()) {
			return false;
		}
		// Same order as play(): status first, then the pause command from the callback.
		mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
				try {
					mRemoteMediaPlayer.pause(mApiClient);
					Log.d(TAG, ">> play >> mRoutePlayer send pause command to cast.");
				} catch (Exception e) {
					Log.e(TAG, "pause", e);
				}
			}
		});

		return true;
	}

	/**
	 * stop the media
	 * 
	 * @return true if the cast was ready and the stop command was attempted.
	 */
	public boolean stopPlay() {
		Log.d(TAG, ">> stopPlay >>");
		if (!isReady()) {
			return false;
		}
		try {
			mRemoteMediaPlayer.stop(mApiClient);
			Log.d(TAG, ">> stopPlay >> mRoutePlayer send stop command to cast.");
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * set change play position by percent
	 * 
	 * @param persent
	 *            current progress in the play time. min = 0, max = 100;
	 * @return true if the seek command was sent.
	 */
	public boolean changePlayPosition(int persent) {
		if (!isReady()) {
			return false;
		}
		// Percent to stream time: 40 percent of 200000 ms seeks to 80000 ms. Values outside 0 to
		// 100 are not clamped.
		MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
		if (mediaInfo == null) {
			return false;
		}
		double total = mediaInfo.getStreamDuration();
		double showDuration = (persent * total) / 100;
		Log.i(TAG, "changePlayPosition is %s" + showDuration);
		mRemoteMediaPlayer.seek(mApiClient, (long) showDuration);
		return true;
	}

	/**
	 * set google cast's volume
	 * 
	 * @param volume
	 *            current volume of the cast.
	 */
	public void setVolume(double volume) {
		try {
			// The Cast API takes volume as 0.0 to 1.0. Calling without a connected client throws,
			// which is only logged here.
			Cast.CastApi.setVolume(mApiClient, volume);
			Log.i(TAG, "setVolume is %s" + volume);
		} catch (Exception e) {
			Log.e(TAG, "setVolume", e);
		}
	}

	/**
	 * disconnect the cast
	 */
	public synchronized void disConnected() {
		// Stops position callbacks first, so RemindTask does not touch a player that is about to
		// be nulled.
		mIsCallBacking = false;
		if (isGoogleApiClientConnect()) {
			try {
				// Leave the app and drop the channel callbacks while the client is still
				// connected, then disconnect it.
				Cast.CastApi.leaveApplication(mApiClient);
				if (mRemoteMediaPlayer != null) {
					Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
					mRemoteMediaPlayer = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception while removing channel", e);
			}
			mApiClient.disconnect();
		}
		// Fields are reset and consumers notified even when no client was connected, so repeated
		// calls each fire onApplicationDisConnected.
		mApiClient = null;
		mConnectedDevice = null;
		mIsCastAppLaunched = false;
		mWaitingForReconnect = false;
		onApplicationDisConnected();
		Log.d(TAG, ">> disConnected >> release all resources.");
	}

	/**
	 * shutdown the cast manager
	 */
	public void shutdown() {
		// Requires init() to have run; mRouter and mRouterCallback are only created there.
		mRouter.removeCallback(mRouterCallback);
		mDeviceList.clear();
		disConnected();
		Log.d(TAG, ">> shutdown chromecast manager >> ");
	}

	private void onApplicationConnected() {
		Log.d(TAG, ">> onApplicationConnected >> mConsumers =" + mConsumers);
		if (mConsumers != null) {
			// The list is iterated directly, so consumers must not register or unregister from
			// inside these callbacks.
			for (CastConsumerListener consumer : mConsumers) {
				if (consumer != null) {
					consumer.onApplicationConnected();
				}
			}
		}
	}

	private void onApplicationConnectionFailed() {
		Log.d(TAG, ">> onApplicationConnectionFailed >> mConsumers =" + mConsumers);
		if (mConsumers != null) {
			for (CastConsumerListener consumer : mConsumers) {
				if (consumer != null) {
					consumer.onApplicationConnectionFailed();
				}
			}
		}
	}

	private void onApplicationDisConnected() {
		Log.d(TAG, ">> onDisConnection >> mConsumers =" + mConsumers);
		if (mConsumers != null) {
			for (CastConsumerListener consumer : mConsumers) {
				if (consumer != null) {
					consumer.onApplicationDisConnected();
				}
			}
		}
	}

	private void onDeviceChange() {
		Log.d(TAG, ">> onDeviceChange >> mConsumers =" + mConsumers + ", mDeviceList =" + mDeviceList);
		if (mConsumers != null) {
			for (CastConsumerListener consumer : mConsumers) {
				if (consumer != null) {
					consumer.OnDeviceChange();
				}
			}
		}
	}

	/**
	 * Every status code reaches the default branch and is only logged.
	 */
	private void showErrorToast(int statusCode) {
		switch (statusCode) {
			default:
			{
				Log.w(TAG, ">> error statusCode: [" + statusCode + "] >>");
				break;
			}
		}
	}

	/**
	 * the Router Callback to find available google cast devices.
	 * 
	 */
	class RouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
			if (castDevice != null) {
				// Devices are keyed by device id; a route for a device already listed adds nothing
				// and fires no change.
				for (CastDevice device : mDeviceList) {
					if (device.getDeviceId().equals(castDevice.getDeviceId())) {
						return;
					}
				}
				mDeviceList.add(castDevice);
				Log.d(TAG, ">> onRouteAdded >> add new cast :" + castDevice.getDeviceId());
				onDeviceChange();
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			if (device != null) {
				Log.d(TAG, ">> onRouteRemoved >> device =" + device);

				for (CastDevice castDevice : mDeviceList) {
					if (castDevice.getDeviceId().equals(device.getDeviceId())) {
						// Returns right after removing so the loop never continues over the
						// modified list.
						mDeviceList.remove(castDevice);
						onDeviceChange();
						return;
					}
				}
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteSelected(router, route);
			Log.d(TAG, ">> onRouteSelected >> RouteInfo =" + route);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteUnselected(router, route);
			Log.d(TAG, ">> onRouteUnselected >> RouteInfo =" + route);
		}
	}

	public interface OnPositionChangeListener {
		/**
		 * Called with the playback progress in percent and the stream position.
		 */
		public void OnPositionChange(int demo, long realy);
	}

	class RemindTask extends TimerTask {
		@Override
		public void run() {
			// mIsCallBacking is set by onStatusUpdated, so positions are only polled while audio
			// is playing.
			if (mIsCallBacking && null != mPositionListener) {
				long streamDuration = mRemoteMediaPlayer.getStreamDuration();
				long moviePosition = mRemoteMediaPlayer.getApproximateStreamPosition();
				// Progress in percent from milliseconds: 30000 of 120000 gives 25. A zero duration
				// makes the double division NaN (cast to 0) or Infinity (cast to
				// Integer.MAX_VALUE).
				final int show = (int) (moviePosition * 100.0 / streamDuration);
				final long position = moviePosition;
				final long duration = streamDuration;
				// TimerTask runs on the timer's thread, so the listener call is posted to
				// mHandler, which is bound to the thread that created this manager.
				mHandler.post(new Runnable() {
					public void run() {
						if (null != mPositionListener) {
							mPositionListener.OnPositionChange(show, position);
							Log.i(TAG, String.format("duration is %s position is %s ", duration, position));
							Log.i(TAG, "mIsCallBacking is doing  " + show);
						}
					}
				});

			}
		}
	}

}
