/*
 * Decides for one Device whether it is reachable, and whether over the local network or the
 * internet, by trying a LAN login and a WAN login through the AbstractTryDoubleProcess base and
 * mapping its detect result: 1 means LAN succeeded, 2 WAN, 0 both failed. After a detection run
 * the device gets the winning login's http client, or null when offline, and an online detector
 * registers itself so a network-type change reruns detection. A single-permit semaphore lets one
 * thread detect at a time; other callers wait on a lock, then return the shared result or rethrow
 * the stored exception. Equality and hashing combine the device with primeNumber.
 */
package com.selrovik.common.core.device;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.selrovik.common.base.network.AbstractTryDoubleProcess;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.network.NetworkState;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class WanLanDetector extends AbstractTryDoubleProcess 
							implements NetworkDetect.NetworkTypeChangeListener, DeviceWanLanState {

	private DeviceManager deviceManager;
	private NetworkDetect networkDetect;
	public Device device;
	
	/**
	 * Meaningful only while isOnLine is true; both are written by detectDeviceWanlan and cleared
	 * together on failure.
	 */
	private boolean isLan;
	public boolean isOnLine;
	
	/**
	 * Multiplier in hashCode and compared in equals; the four-argument constructor adds primeNum,
	 * e.g. 31 + 2 = 33, so detectors for one device built with different offsets are not equal.
	 */
	private int primeNumber = 31; 
	
	private static final boolean DEBUG = true;
	
	/**
	 * Notified only when detect returns something other than 0, 1 or 2; null entries are skipped
	 * when notifying.
	 */
	public ArrayList<DeviceWanLanChangeListener> listeners = new ArrayList<DeviceWanLanChangeListener>();
	
	/**
	 * wan/lan(internet/intranet) of device change listener 
	 * <br>
	 */
	public interface DeviceWanLanChangeListener {
		void onDeviceWanLanChanged(DeviceWanLanState deviceWanLanChangeEvent);
	}
	
	
	public WanLanDetector(DeviceManager _deviceManager, Device _device, DeviceWanLanChangeListener listener) {
		this.deviceManager = _deviceManager;
		this.device = _device;
		listeners.add(listener);
		networkDetect = new NetworkDetect(_deviceManager.context);
	}
	
	public void setIsLan ( boolean lan) {
		this.isLan = lan;
		
	}
	
	public WanLanDetector(DeviceManager _deviceManager, Device _device, DeviceWanLanChangeListener listener, int primeNum) {
		this(_deviceManager, _device, listener);
		primeNumber += primeNum;
	}

	/**
	 * tryAcquire below does not block, so a caller that finds the permit taken goes to the waiting
	 * branch instead of queueing.
	 */
	private Semaphore avail = new Semaphore(1, true);
	/**
	 * Reset at the start of each run and set on failure; waiting threads rethrow it when the
	 * device ended offline.
	 */
	public DeviceException lastDetectException = null;
	/**
	 * Waiting callers block on this monitor; it is notified after the permit is released.
	 */
	private Object lock = new Object();
	/**
	 * Uses the detector's own NetworkDetect as the current state, with byName false so a failed
	 * login may trigger one redirect-and-retry.
	 */
	public Device detectDevice() throws DeviceException {
		return detectDevice(networkDetect, false);
	}
	
	private Device detectDevice(NetworkState currentNetworkState, boolean byName) throws DeviceException {
		if( this.avail.tryAcquire()) {
			try {
				lastDetectException = null;
				detectDeviceWanlan(currentNetworkState, byName);
			} catch (DeviceException e) {
				lastDetectException = e;
				isOnLine = false;
				// The failure is always recorded, but only rethrown when there is connectivity;
				// with none, e.g. NETWORK_NOT_ACCESS, the caller gets the device back with
				// isOnLine false.
				if( currentNetworkState.hasConnectivity())
					throw e;
			} catch(Exception e) {
				Log.w("AbstractTryDoubleProcess", "detectDevice", e);
				lastDetectException = new DeviceException(0, e.getMessage());
				isOnLine = false;
			} finally {
				try {
					// Runs on success and failure alike, so the device's client always matches the
					// outcome: LAN client, WAN client, or null.
					if( isOnLine ) {
						NetworkDetect.addNetworkTypeChangeListener(this);
						
						if (this.isLan)
							device.setWdHttpClient(this.lanResponseHttpClient);
						else
							device.setWdHttpClient(this.wanResponseHttpClient);
					} else {
						device.setWdHttpClient(null);
					}
				} catch(Exception e) {
					Log.w("AbstractTryDoubleProcess", "detectDevice >> finally error:", e);
				}
				// Permit is released before notifying, so a woken waiter sees the run finished.
				this.avail.release();
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		} else {
			// another thread is detecting; wait for its result
			synchronized (lock) {
				try {
					Log.d("AbstractTryDoubleProcess", "detectDevice -> waiting for other thread to do the detecter done...");
					// Skips waiting when the permit is already back, so a run that ended between
					// tryAcquire and this check does not leave the caller blocked.
					if( this.avail.availablePermits() == 0 )
						lock.wait();
					// Unlike the detecting thread, a waiter rethrows even a no-connectivity
					// failure.
					if( !isOnLine && lastDetectException != null ) {
						Log.d("AbstractTryDoubleProcess", "detectDevice -> other thread detecte done, but happen exception...");
						throw lastDetectException;
					}
				} catch (InterruptedException e) {
					Log.w("AbstractTryDoubleProcess", "detectDevice -> wait", e);
				}
			}
		}
		return device;
	}

	/**
	 * Fresh clients per login attempt, kept in fields so breakProcessOne and breakProcessTwo can
	 * close them.
	 */
	public DefaultWdHttpClient lanHttpClient = null;
	public DefaultWdHttpClient wanHttpClient = null;
	/**
	 * Per-attempt login failures, cleared before each detect and used for the failure message and
	 * the 401 check.
	 */
	public OrionException lanException = null;
	public OrionException wanException = null;
	
	/**
	 * Clients returned by a successful login; the one for the winning path is attached to the
	 * device.
	 */
	public WdHttpClient lanResponseHttpClient = null;
	public WdHttpClient wanResponseHttpClient = null;
	
	@Override
	public boolean doProcessOne() {
		boolean result = true;
		try {
			lanHttpClient = new DefaultWdHttpClient(30000, 30000);
			lanResponseHttpClient = null;
			lanResponseHttpClient = deviceManager.loginDevice(lanHttpClient, device, true);
		} catch (OrionException e) {
			Log.e("WanLanDetector", "Lan login device got failed >> "+e.getMessage());
			lanException = e;
		}
		result = lanResponseHttpClient == null ? false : true;
		return result;
	}

	@Override
	public boolean doProcessTwo() {
		boolean result = false;
		try {
			wanHttpClient = new DefaultWdHttpClient(90000, 90000);
			wanResponseHttpClient = null;
			wanResponseHttpClient = deviceManager.loginDevice(wanHttpClient, device, false);
		} catch (OrionException e) {
			Log.w("WanLanDetector", "Wan login device got failed >> "+e.getMessage());
			wanException = e;
		}
		result = wanResponseHttpClient == null ? false : true ;
		return result;
	}

	@Override
	public void breakProcessOne() {
		try {
			super.breakProcessOne();
			if( lanHttpClient != null ) {
				lanHttpClient.close();
				lanHttpClient = null;
			}
		} catch(Exception e ) {
			Log.e("AbstractTryDoubleProcess", e.getMessage(), e);
		}
	}

	@Override
	public void breakProcessTwo() {
		try {
			super.breakProcessTwo();
			if( wanHttpClient != null ) {
				wanHttpClient.close();
				wanHttpClient = null;
			}
		} catch(Exception e ) {
			Log.e("AbstractTryDoubleProcess", e.getMessage(), e);
		}
	}

	@Override
	public void onNetworkTypeChanged(NetworkState newNetworkState) throws DeviceException {
		detectDevice(newNetworkState, false);
	}

	/**
	 * Sets isOnLine and isLan or throws; for ordinary devices it first fills in missing addresses,
	 * then lets detect race the logins it has addresses for.
	 */
	private void detectDeviceWanlan(NetworkState currentNetworkState, boolean byName) throws DeviceException {
		
		// The exception has a null description, so its message comes from
		// DeviceException.getDescription, e.g. "900 orion exception!(900)" with no map entry.
		if(!currentNetworkState.hasConnectivity() ) {
			isOnLine = false;
			isLan = false;
			Log.d("AbstractTryDoubleProcess", "NETWORK_NOT_ACCESS");
			throw new DeviceException(DeviceException.NETWORK_NOT_ACCESS, null);
		}
		
		// Returns without touching isOnLine or isLan, so the previous state stands.
		if(device == null) {
			Log.d("AbstractTryDoubleProcess", "detectDeviceWanlan() ==> Device is null. <==");
			return;
		}
		
		// Demo devices skip login: a successful redirect alone counts as online over WAN.
		if(device.isDemo) {	
			Log.d("AbstractTryDoubleProcess", "is demo device");
			try {
				isLan = false;
				this.deviceManager.redirectDevice( device);
				
				isOnLine = true;
			} catch(OrionException e) {
				isOnLine = false;
				throw new DeviceException(e.getStatusCode(), e.getMessage());
			}
		} else {
        	Set<Integer> types = currentNetworkState.getActiveNetworkTypes();
        	// LAN is tried only on Wi-Fi or an emulator.
        	boolean needLanLogin = types.contains(ConnectivityManager.TYPE_WIFI) ||(PhoneInfoUtils.IS_EMULATOR)?true:false;
        	boolean needWanLogin = true;
        	
        	Log.d("AbstractTryDoubleProcess", "wifi="+types.contains(ConnectivityManager.TYPE_WIFI)+"; lanAddress="+device.getLanUrl()+"; subdomain="+device.getWanUrl());
        	
        	// make device address fit anywhere environment
			if( TextUtils.isEmpty( device.getLocalAddress()) && !TextUtils.isEmpty( device.domainAddress ) &&
				!TextUtils.isEmpty( device.serverAddress ) && !TextUtils.isEmpty(device.deviceUserId) && !TextUtils.isEmpty(device.deviceUserAuth) ) { 
				// With no local address but a domain, server and credentials known, a redirect
				// fills in the addresses before any login.
				try {
					this.deviceManager.redirectDevice(device);
				} catch(OrionException e) {
					throw new DeviceException(e.getStatusCode(), e.getMessage());
				}
			}
			if( TextUtils.isEmpty( device.domainAddress )) { 
				this.deviceManager.redirectDeviceForDomainAddress(device);
			}
			
			// WAN is tried only with a domain address, and LAN additionally needs a local address.
			needWanLogin                 = !TextUtils.isEmpty( device.domainAddress );
			needLanLogin                 = needLanLogin && !TextUtils.isEmpty( device.getLocalAddress() );
			lanException = null;
			wanException = null;
			int detectResult = detect(needLanLogin, needWanLogin);
			// detect returns 0 when both attempts failed, 1 when LAN succeeded, 2 when WAN
			// succeeded.
			if( detectResult == 0 ) {
				isLan = false;
				isOnLine = false;
				Log.d("AbstractTryDoubleProcess", "detectDevice was failed all ===================FAIL_ALL===========");
				
				int lastErrorCode = DeviceException.OFFLINE;
				String lastErrorMsg = String.format("[%s], [%s], lan error[%s], wan error[%s]", device.getLanUrl(), device.getWanUrl(), ( lanException == null ? "unknow" : lanException.getMessage()), ( wanException == null ? "unknow" : wanException.getMessage()));
				
				// The retry call below passes byName true, so there is at most one
				// redirect-and-retry per detection and no endless recursion.
				if(byName){
					// && binds tighter than ||, so a 401 from either attempt replaces OFFLINE
					// (1000) and its combined message with the 401 description.
					if( lanException != null && lanException.getStatusCode() == 401 || wanException != null && wanException.getStatusCode() == 401 ) {
						lastErrorCode = 401;	//Account and pass is error, when login nas device
						lastErrorMsg = OrionException.getDescription(lastErrorCode, null);
					}
					throw new DeviceException(lastErrorCode, lastErrorMsg);
				} else {
					// The retry uses the detector's own NetworkDetect rather than the state passed
					// in.
					if( redirectDeviceAndCompare()) {	//这里可能会重置地址，对于静默登录来判断是否重置地址, 这种情况一般是LAN机无法访问的情况下才会发生的，比如更换了IP地址
						detectDeviceWanlan(networkDetect, true);
					} else {
						if( lanException != null && lanException.getStatusCode() == 401 || wanException != null && wanException.getStatusCode() == 401 ) {
							lastErrorCode = 401;	//Account and pass is error, when login nas device
							lastErrorMsg = OrionException.getDescription(lastErrorCode, null);
						}
						throw new DeviceException(lastErrorCode, lastErrorMsg);
					}
				}
			}  else if( detectResult == 1 ) {
				isLan = true;
				isOnLine = true;
				Log.d("AbstractTryDoubleProcess", "detectDevice is going Lan ==================OK_ONE============");
			} else if( detectResult == 2 ) {
				isLan = false;
				isOnLine = true;
				Log.d("AbstractTryDoubleProcess", "detectDevice is going Wan ================OK_TWO==============");
			} else {
				// Listeners hear only of results outside 0 to 2; isLan and isOnLine are left
				// unchanged in that case.
				for( DeviceWanLanChangeListener l : listeners) {
					if(l != null) {
						Log.d("AbstractTryDoubleProcess", "DeviceWanLanChangeListener ================onDeviceWanLanChanged==============");
						l.onDeviceWanLanChanged(this);
					}
				}
			}
		}
	}

	/**
	 * Copies the current URLs, redirects, and reports whether a previously known URL changed.
	 * Example: old LAN X, new Y gives true; old LAN empty, new Y gives false.
	 */
	private synchronized boolean redirectDeviceAndCompare() throws DeviceException {
		String oldLanAddress                = null;
		String oldWanAddress                = null;
		if( !StringUtils.isEmpty(device.getLanUrl())) {
			oldLanAddress                = String.copyValueOf(device.getLanUrl().toCharArray());
		}
		if( !StringUtils.isEmpty(device.getWanUrl())) {
			oldWanAddress                = String.copyValueOf(device.getWanUrl().toCharArray());
		}
		try {
			this.deviceManager.redirectDevice(device);
		}catch(OrionException e) {
			throw new DeviceException(e.getStatusCode(), e.getMessage());
		}
		if(Log.DEBUG.get()) {
			Log.d("AbstractTryDoubleProcess", "detectDeviceWanlan() >> oldLanAddress == "+oldLanAddress+"\n  newLanAddress === "+device.getLanUrl());
			Log.d("AbstractTryDoubleProcess", "detectDeviceWanlan() >> oldWanAddress == "+oldWanAddress+"\n  newWanAddress === "+device.getWanUrl());
		}
		return (!StringUtils.isEmpty(oldLanAddress) && !StringUtils.isEquals(oldLanAddress, device.getLanUrl())) || 
				(!StringUtils.isEmpty(oldWanAddress) && !StringUtils.isEquals(oldWanAddress, device.getWanUrl()));
	}

	@Override
	public boolean isLan() {
		return isLan;
	}

	@Override
	public boolean isOnLine() {
		return isOnLine;
	}
	
	/**
	 * Example: with the default 31 and a device hashing to 10, the result is 31 * 1 + 10 = 41; a
	 * null device gives 31.
	 */
	@Override
    public int hashCode() {
	    int result = 1;
	    result = primeNumber * result + ((device == null) ? 0 : device.hashCode());
	    return result;
    }

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    if (getClass() != obj.getClass())
		    return false;
	    WanLanDetector other = (WanLanDetector) obj;
	    if( other.primeNumber != this.primeNumber )
	    	return false;
	    if (device == null) {
		    if (other.device != null)
			    return false;
	    } else if (!device.equals(other.device))
		    return false;
	    return true;
    }

	@Override
	public String toString() {
	    return "WanLanDetector [hashCode() = "+hashCode()+", device=" + device +"]";
	}

}
