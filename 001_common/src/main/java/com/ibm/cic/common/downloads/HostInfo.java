/*
 * Concrete host information type; both constructors defer to AbstractHostInfo.
 */
package com.ibm.cic.common.downloads;

/**
 * Provides basic host information.
 *
 */
public class HostInfo extends AbstractHostInfo {
	
	public HostInfo() {
	}
	
	public HostInfo(String host, int port) {
		super(host, port);
	}
	
}
