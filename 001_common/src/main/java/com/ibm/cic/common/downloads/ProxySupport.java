/*
 * Holds three flags saying whether authentication, protocol-specific proxies and SOCKS proxies are
 * supported; each flag is set at construction and can be changed later through its setter.
 */
package com.ibm.cic.common.downloads;

/**
 * Object for capturing which proxy features are supported
 */
public class ProxySupport {
	private boolean supportsAuthentication;
	private boolean supportsProtocolProxy;
	private boolean supportsSocksProxy;
	
	/**
	 * Each argument is stored unchanged in the field of the same name.
	 */
	public ProxySupport(boolean supportsAuthentication,
						boolean supportsProtocolProxy,
						boolean supportsSocksProxy) {
		super();
		this.supportsAuthentication = supportsAuthentication;
		this.supportsProtocolProxy = supportsProtocolProxy;
		this.supportsSocksProxy = supportsSocksProxy;
		
	}
	
	/**
	 * Starts with all three features unsupported, so callers turn on only the ones they need
	 * through the setters.
	 */
	public ProxySupport() {
		this(false, false, false);
	}	
	
	public boolean supportsAuthentication() {
		return supportsAuthentication;
	}
	
	public boolean supportsSocksProxy() {
		return supportsSocksProxy;
	}

	public boolean supportsProtocolProxy() {
		return supportsProtocolProxy;
	}
	
	public void setSupportsAuthentication(boolean b) {
		supportsAuthentication = b;
	}

	public void setSupportsSocksProxy(boolean b) {
		supportsSocksProxy = b;
	}

	public void setSupportsProtocolProxy(boolean b) {
		supportsProtocolProxy = b;
	}

}
