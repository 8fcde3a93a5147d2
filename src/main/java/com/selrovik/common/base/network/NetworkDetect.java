package com.selrovik.common.base.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * This class will collect information of the network connection.
 */
public class NetworkDetect implements NetworkState {

    // constants
    private static final boolean DEBUG = false;
    private static final String tag = Log.getTag(NetworkDetect.class);

    // Static variables
    private static Set<Integer> mActiveNetworkTypes;
    /**
     * Static and guarded by the class lock, which every static synchronized method takes.
     * detectNetwork iterates the list under that lock.
     */
    private static ArrayList<NetworkTypeChangeListener> mNetworkTypeChangeListenerList = new ArrayList<NetworkTypeChangeListener>();
    
    static final String NETWORK_DETECTION_HOST = "http://www.yahoo.com";
	public static final int INTERNET_TIMEOUT = 10;
    /**
     * Lies below every network type value, so "connected" is tested as status > -1.
     */
    private static final int TYPE_NO_CONNECTION = -1;
    /** Supplemental ConnectivityManager.TYPE_XX network type for WiMAX */
    private static final int TYPE_WIMAX = 6;
    
	/**
	 * Empty while the recorded types hold no Wi-Fi. Otherwise it is the SSID under which those
	 * types were taken, which may be null.
	 */
	private static String lastRouterSSID = "";

	/**
	 * Created once and reused. The receiver itself is registered again on each call.
	 */
	private static IntentFilter filter = null;
	
	/**
	 * This receiver will be called when connection changed
	 * and will notify the listeners of the new connection status.
	 */
	private static BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast arrives on the main thread. detectNetwork gives each listener its own
			// thread, so listener work does not run there.
			NetworkDetect.detectNetwork(context);
		}
		
	};

	
	// Interface methods =============================================================
	
	public NetworkDetect(Context c) {
	}

	/**
	 * Register the receiver for connectivity changes and
	 * initialize the active network types.
	 */
	public static synchronized void startUpConnectionChangeReceiver(Context context) {
		
		// Create change receiver
		if ( null == filter ) {
			filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		
		
		context.registerReceiver(mConnectionChangeReceiver, filter);

		// init the active types
		Set<Integer> types = PhoneInfoUtils.getActiveNetworkTypes(context);
		// Seeds the types without notifying any listener.
		setActiveNetworkTypes(types, context);
	}
	
	/**
	 * Add listener for monitoring the network changed.
	 * Once the listener had be added into list, it will be notified whenever the network
	 * changed.
	 * 
	 * @param listener The listener for monitoring network changed.
	 */
	public static synchronized void addNetworkTypeChangeListener(NetworkTypeChangeListener listener){
		Log.d(tag,"addNetworkTypeChangeListener >> listener=" + listener + ", has Contain = " 
					+ mNetworkTypeChangeListenerList.contains(listener) );
		if(!mNetworkTypeChangeListenerList.contains(listener))
			mNetworkTypeChangeListenerList.add(listener);
	}
	
	/**
	 * The method that removes specific listener from network monitoring list.
	 * From that, it won't be notified when network be changed.
	 * 
	 * @param listener The listener that want to be removed.
	 */
	public static synchronized void removeNetworkTypeChangeListener(NetworkTypeChangeListener listener){
		Log.d(tag,"removeNetworkTypeChangeListener >> listener=" + listener );
		mNetworkTypeChangeListenerList.remove(listener);
	}
	
	/**
	 * This method will be called when the network type change happen. It will collect
	 * the network information. Once it is completed, it will notify the types of connectivity that phone has. We can know
	 * if we have just a mobile or a Wi-Fi connection, also if we have connectivity.
	 * 
	 * @param context Must be create with the application context
	 */
	private static synchronized void detectNetwork(Context context){
		try {
			// get the new active network types.
			Set<Integer> types = PhoneInfoUtils.getActiveNetworkTypes(context);
			
			setActiveNetworkTypes(types, context);

			// notify connectivity changes to listener
			if(NetworkDetect.mNetworkTypeChangeListenerList != null){
				Log.d(tag,"networkTypeChangeListener.onNetworkTypeChanged, listener size = " + mNetworkTypeChangeListenerList.size());
				for(final NetworkTypeChangeListener listener : mNetworkTypeChangeListenerList){
					Log.d(tag,"networkTypeChangeListener.onNetworkTypeChanged, listener = " + listener);
					
					// One thread per listener per event, so listeners may run in any order and
					// events may overlap.
					Thread connectivtyReceiverThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// This NetworkState reads the static types when a method is
								// called, not when the event fired, so it can reflect a later
								// change. Its hasConnectivity also requires isNetworkOk, unlike
								// the instance method.
								listener.onNetworkTypeChanged(new NetworkState() {
									
									@Override
									public Set<Integer> getActiveNetworkTypes() {
										synchronized (this) {
											return mActiveNetworkTypes;
										}
									}
									
									@Override
									public boolean hasConnectivity() {
										synchronized (this) {
											return !mActiveNetworkTypes.isEmpty() && isNetworkOk(context);
										}
									}
									
									@Override
									public boolean hasWifi() {
										synchronized (this) {
											return mActiveNetworkTypes.contains(ConnectivityManager.TYPE_WIFI);
										}
									}
									
									@Override
									public boolean isMobile() {
										synchronized (this) {
											return !mActiveNetworkTypes.contains(ConnectivityManager.TYPE_WIFI)
													&& !mActiveNetworkTypes.isEmpty();
										}
									}
								});
							} catch (Exception e) {
								Log.w(tag, "Detect the network failed --> onNetworkTypeChanged", e);
							}
						}
					});
					connectivtyReceiverThread.start();
				}
			}
			
		} catch (Exception ex){
			Log.w(tag, "detectNetwork", ex);
		}
	}

	/**
	 * The method will set the new active network types, unless Wi-Fi was active
	 * and the router SSID is unchanged.
	 * 
	 * @param types The new active network types
	 * @param context The application context
	 */
	private static synchronized void setActiveNetworkTypes(Set<Integer> types, Context context) {
		
		Log.d(tag, "lastRouterSSID --> [" + lastRouterSSID + "]");
		
		// The test uses the previous types, not the new ones. While Wi-Fi was active and the SSID
		// is non-null and unchanged, the new types are dropped. For example, Wi-Fi plus mobile
		// going to Wi-Fi only on the same router keeps the old set, although listeners are still
		// notified.
		if((mActiveNetworkTypes != null) && (mActiveNetworkTypes.contains(ConnectivityManager.TYPE_WIFI))) {
			Log.d(tag, "setActiveNetworkTypes ---> ConnectivityManager.TYPE_WIFI");
			String newRouterSSID = PhoneInfoUtils.getWifiSSID(context);

			if(newRouterSSID != null && TextUtils.equals(lastRouterSSID, newRouterSSID)){
				Log.d(tag, "lastRouterSSID == newRouterSSID --> " + newRouterSSID);
				return;
			}
			lastRouterSSID = newRouterSSID;
		} else {
			// With no previous Wi-Fi, the SSID is cleared and the new types are always stored.
			lastRouterSSID = "";
		}
		// update active network types.
		mActiveNetworkTypes = types;
	}
	
	/**
	 * This method is used to recognize if we have Internet connectivity.
	 * Only a Wi-Fi connection is checked against the remote host; a mobile or
	 * WiMAX connection is treated as connected.
	 */
	public static boolean reachabilityForInternetConnection(Context context) {
		// Only a connected Wi-Fi network gets the HTTP check, with a connect timeout of 10 * 1000
		// = 10000 ms. Mobile and WiMAX count as reachable without a request, and no connection
		// gives false.
		boolean result = false;
		int nStatus = getNetworkStatus(context);
		if(nStatus > TYPE_NO_CONNECTION){
			if ( nStatus != ConnectivityManager.TYPE_MOBILE 
					&& nStatus != TYPE_WIMAX){
				try {
					String action = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("networkDetectionHost", NETWORK_DETECTION_HOST).toLowerCase();
					if (!action.startsWith("http://") && !action.startsWith("https://"))
						action = "http://" + action;

					URL url = new URL(action);
					HttpURLConnection urlc = null;
					try {
						urlc = (HttpURLConnection) HttpInstrumentation.openConnection(url
								.openConnection());
						urlc.setConnectTimeout(INTERNET_TIMEOUT * 1000);
						urlc.connect();
					} finally {
						if (urlc != null)
							urlc.disconnect();
					}
					result = true;
				} catch (Exception e) {
					Log.d(tag, e.getMessage(), e);
				}
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * get current network status.
	 * 
	 * @param context the application context.
	 * @return the connection type.
	 * 	-1 : no connection.
	 * 	0 : mobile connection.
	 * 	1 : WIFI connection.
	 * 	6 : WiMAX connection.
	 */
	public static int getNetworkStatus(Context context){
		NetworkInfo info = getSystemNetworkInfo(context);
		boolean ok = false;
		// The TYPE_MOBILE default is never returned, because ok is set only together with a real
		// type. A connected network of any other type, or a network that is not connected, yields
		// -1.
		int status = ConnectivityManager.TYPE_MOBILE;
		try {
			if(info != null){
				int nType = info.getType();
				status = nType;
				if((nType == ConnectivityManager.TYPE_WIFI 
						|| nType == ConnectivityManager.TYPE_MOBILE
						|| nType == TYPE_WIMAX) 
						&& info.isConnected()) {
					ok = true;
				}
			}
		} catch(Exception ex){
			Log.w(tag, ex.toString());
		}
		return ok ? status : TYPE_NO_CONNECTION;
	}

	/**
	 * get android phone system Network State information
	 * 
	 * @param context
	 * @return the active network information, or null
	 */
	public static NetworkInfo getSystemNetworkInfo(Context context) {
		NetworkInfo info = null;
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no default network. Callers treat
			// null as no connection.
			info = mConnectivity.getActiveNetworkInfo();
		} catch (Exception ex) {
			Log.w(tag, "getSystemNetworkInfo", ex);
		}
		return info;
	}
	
	/**
	 * This method will get information from the system connectivity manager
	 * and will judge the real connectivity status.
	 * 
	 * @param context The application context.
	 * @return true -> have connectivity; false -> no connective.
	 */
	public static boolean isNetworkOk(Context context) {
		return getNetworkStatus(context) > TYPE_NO_CONNECTION;
	}
	
	/**
	 * 
	 * @param context
	 * @return whether the active network is Wi-Fi
	 */
	public static boolean isWiFi(Context context) {		
		NetworkInfo info = getSystemNetworkInfo(context);
		boolean result = false;
		if (info != null) {
			try {
				int nType = info.getType();
				// Checks the type only, not isConnected, so this can be true where
				// getNetworkStatus gives -1.
				result = nType == ConnectivityManager.TYPE_WIFI ? true : false;
			} catch (Exception ex) {
				Log.w(tag, "isWiFi", ex);
			}
		}

		return result;
	}
	
	/**
	 * This listener will be notified if the network connection changed
	 * and will report the current connectivity status to customer.
	 * Remember to remove it from the manager's list when you no need to receive
	 * connectivity changed information.
	 */
	public static interface NetworkTypeChangeListener{
		
		/**
		 * This method will be called if connectivity changed and will 
		 * report this changing information to customer.
		 * 
		 * A new NetworkState object is created for each change event. If your connection changed
		 * very fast, you may receive more than one event.
		 */
		public void onNetworkTypeChanged(NetworkState networkState) throws Exception;
	}


	/**
	 * The instance methods read the static types. These are null until
	 * startUpConnectionChangeReceiver or a broadcast has set them, and every method except
	 * getActiveNetworkTypes needs them set.
	 */
	@Override
	public Set<Integer> getActiveNetworkTypes() {
		synchronized (this) {
			return mActiveNetworkTypes;
		}
	}

	/**
	 * Any active type counts here, with no reachability or isConnected check.
	 */
	@Override
	public boolean hasConnectivity() {
		synchronized (this) {
			return !mActiveNetworkTypes.isEmpty();
		}
	}

	@Override
	public boolean hasWifi() {
		synchronized (this) {
			return mActiveNetworkTypes.contains(ConnectivityManager.TYPE_WIFI);
		}
	}

	@Override
	public boolean isMobile() {
		synchronized (this) {
			// Any non-empty set without Wi-Fi counts as mobile.
			return !mActiveNetworkTypes.contains(ConnectivityManager.TYPE_WIFI)
					&& !mActiveNetworkTypes.isEmpty();
		}
	}
}
