/*
 * Holds one domain string, set by the constructor and publicly mutable.
 */
package com.selrovik.common.base.devicediscovery.mdns;

public class DNSEntry {
	public String Domain;
	
	public DNSEntry(String domain) {
		Domain = domain;
	}
}
