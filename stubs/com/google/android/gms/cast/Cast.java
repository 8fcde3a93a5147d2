// Stand-in for Google Play services' Cast API, which no registry serves; no cast device is reached:
// the receiver is imagined, so launching any receiver app succeeds at once and messages go nowhere.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

	public static final CastApi CastApi = new CastApi();

	private Cast() {
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result {
	}

	/** The stand-in receiver never stops on its own, so these are never called. */
	public abstract static class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions {
		private final CastDevice mDevice;
		private final Listener mListener;

		private CastOptions(CastDevice device, Listener listener) {
			mDevice = device;
			mListener = listener;
		}

		public static Builder builder(CastDevice device, Listener listener) {
			return new Builder(device, listener);
		}

		public static final class Builder {
			private final CastDevice mDevice;
			private final Listener mListener;

			private Builder(CastDevice device, Listener listener) {
				mDevice = device;
				mListener = listener;
			}

			public Builder setVerboseLoggingEnabled(boolean enabled) {
				return this;
			}

			public CastOptions build() {
				return new CastOptions(mDevice, mListener);
			}
		}
	}

	public static final class CastApi {
		private String mApplicationId;

		private CastApi() {
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
			checkConnected(client);
			mApplicationId = applicationId;
			final Status status = new Status(Status.SUCCESS);
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				public Status getStatus() {
					return status;
				}
			});
		}

		public PendingResult<Status> leaveApplication(GoogleApiClient client) {
			checkConnected(client);
			mApplicationId = null;
			return new PendingResult<Status>(new Status(Status.SUCCESS));
		}

		/**
		 * Gives "Running " plus the launched id, or null after leaving; Play services returns the
		 * status text that the receiver app reports.
		 */
		public String getApplicationStatus(GoogleApiClient client) {
			checkConnected(client);
			return mApplicationId == null ? null : "Running " + mApplicationId;
		}

		public void requestStatus(GoogleApiClient client) throws IOException {
			checkConnected(client);
		}

		/**
		 * The volume is dropped here; Play services sends it to the device.
		 */
		public void setVolume(GoogleApiClient client, double volume) throws IOException {
			checkConnected(client);
		}

		/**
		 * The callback is not kept, so it never runs; Play services registers it for messages on
		 * that namespace.
		 */
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
				throws IOException {
			checkConnected(client);
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			checkConnected(client);
		}
	}

	static void checkConnected(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
