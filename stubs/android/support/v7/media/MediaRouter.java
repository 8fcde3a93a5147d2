// Stand-in for the support library's MediaRouter (android.support.v7.media), which no registry serves;
// no network is searched: discovery finds one cast device standing for this machine (loopback
// address), able to run any cast receiver app, and reports it on the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Callback> mCallbacks = new ArrayList<Callback>();
	private final RouteInfo mCastRoute;

	private MediaRouter() {
		Bundle extras = new Bundle();
		new CastDevice("local-cast", "Cast device (this machine)", InetAddress.getLoopbackAddress()).putInBundle(extras);
		mCastRoute = new RouteInfo("Cast device (this machine)", extras);
	}

	/**
	 * The context is ignored and may be null, and any thread may call this; the support library
	 * throws IllegalArgumentException for a null context and requires the main thread.
	 */
	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
		// A callback that is already added keeps its old selector and flags; the support library
		// updates them instead.
		if (mCallbacks.contains(callback)) {
			return;
		}
		mCallbacks.add(callback);
		if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && isCastSelector(selector)) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mCallbacks.contains(callback)) {
						callback.onRouteAdded(MediaRouter.this, mCastRoute);
					}
				}
			});
		}
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	private static boolean isCastSelector(MediaRouteSelector selector) {
		for (String category : selector.getControlCategories()) {
			if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
				return true;
			}
		}
		return false;
	}

	public abstract static class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {
		private final String mName;
		private final Bundle mExtras;

		RouteInfo(String name, Bundle extras) {
			mName = name;
			mExtras = extras;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		@Override
		public String toString() {
			return "RouteInfo{" + mName + "}";
		}
	}
}
