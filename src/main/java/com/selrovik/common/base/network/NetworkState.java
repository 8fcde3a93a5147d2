package com.selrovik.common.base.network;

import java.util.Set;

/**
 * This interface is used to get current connectivity status of phone.
 * An instance of this interface is usually created per network change
 * event and passed to the listeners.
 */
public interface NetworkState {

	/**
	 * This method returns the active network types.
	 * 
	 * @return the set of network types
	 */
	public Set<Integer> getActiveNetworkTypes();
		
	/**
	 * This method returns the network connectivity. You can know if you have any
	 * connectivity with this method.
	 * If there isn't any connectivity will return false, otherwise will return true.
	 * 
	 * @return true if having connectivity, otherwise false.
	 */
	public boolean hasConnectivity();

	/**
	 * This method returns the Wi-Fi connectivity. You can know if you have any
	 * Wi-Fi connectivity with this method.
	 * If there isn't any Wi-Fi connectivity will return false, otherwise will return true.
	 * 
	 * @return true if having Wi-Fi connectivity, otherwise false.
	 */
	public boolean hasWifi();
	
	/**
	 * This method returns the Mobile connectivity. You can know if you have any
	 * Mobile connectivity with this method.
	 * If there isn't any Mobile connectivity will return false, otherwise will return true.
	 * 
	 * @return true if having Mobile connectivity, otherwise false.
	 */
	public boolean isMobile();
}
