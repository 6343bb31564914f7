/*
 * Holds the key that identifies one stored credential: protocol, host, port, realm, authentication
 * scheme and proxy kind. Entries are built from a URL through create, or field by field through
 * the setters, which is how CredentialStoreParser fills a blank entry from XML. equals and
 * hashCode let entries act as keys in hash-based collections, with the scheme matched ignoring
 * case.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.HostInfoCredentials;

import java.net.URL;
import java.util.Locale;

public class CredentialStoreEntry {

	private String protocol;
	private String host;
	private int port;
	private String realm;
	private String scheme;
	private ProxyType proxyType;
	
	/**
	 * Leaves every field unset, proxy type included, so callers must set the fields that equals,
	 * hashCode and isProxy read before using the entry.
	 */
	public CredentialStoreEntry() {
		
	}
	
	public CredentialStoreEntry(String protocol, String host, int port,
			String realm, String scheme) {
		// Defaults the proxy type to NO_PROXY, so isProxy returns false for entries made this way.
		this(protocol, host, port, realm, scheme, ProxyType.NO_PROXY);
	}
	
	public CredentialStoreEntry(String protocol, String host, int port,
			String realm, String scheme, ProxyType proxyType) {
		super();
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.scheme = scheme;
		this.proxyType = proxyType;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * True for both SOCKS_PROXY and HTTP_PROXY.
	 */
	public boolean isProxy() {
		if (proxyType.equals(ProxyType.NO_PROXY))
			return false;
		return true;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * @return the proxyType
	 */
	public ProxyType getProxyType() {
		return proxyType;
	}

	/**
	 * @param proxyType the proxyType to set
	 */
	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType;
	}
	
	/**
	 * Port comes from URL.getPort, which is -1 when the URL names no port. A SOCKS realm wins over
	 * the flag: a SOCKS realm with isProxy true still gives SOCKS_PROXY, and isProxy false with
	 * any other realm keeps NO_PROXY.
	 */
	public static CredentialStoreEntry create(URL url, String realm, String scheme, boolean isProxy){
		CredentialStoreEntry entry = new CredentialStoreEntry(url.getProtocol(), url.getHost(), url.getPort(), realm, scheme);
		if (HostInfoCredentials.isSocksProxyRealm(realm)) {
			entry.setProxyType(CredentialStoreEntry.ProxyType.SOCKS_PROXY);
		} else if (isProxy){
			entry.setProxyType(CredentialStoreEntry.ProxyType.HTTP_PROXY);
		}
		return entry;
	}
	
	/**
	 * Protocol, host and realm must match exactly, but scheme ignores case, so "Basic" and "BASIC"
	 * count as the same entry.
	 */
	public boolean equals(Object o){
		if(o == null || !(o instanceof CredentialStoreEntry)){
			return false;
		}
		CredentialStoreEntry entry = (CredentialStoreEntry) o;
		if(!protocol.equals(entry.getProtocol())
			|| !host.equals(entry.getHost())
			|| !realm.equals(entry.getRealm())
			|| !scheme.equalsIgnoreCase(entry.getScheme())
			|| !proxyType.equals(entry.getProxyType())
			|| port != entry.getPort()){
			return false;
		}
		return true;
	}
    
	public int hashCode(){
		// Proxy type is left out, so entries differing only in proxy type share a hash code while
		// staying unequal. Scheme is hashed ignoring case, as it is compared in equals.
		return 17*protocol.hashCode() + 17*host.hashCode() + port + 17*realm.hashCode() + 17*scheme.toLowerCase(Locale.ENGLISH).hashCode();
	}
    
	/**
	 * Comma-joined fields in declaration order, for example http,host,80,realm,Basic,No Proxy.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(protocol);
		buf.append(",");
		buf.append(host);
		buf.append(",");
		buf.append(port);
		buf.append(",");
		buf.append(realm);
		buf.append(",");
		buf.append(scheme);
		buf.append(",");
		buf.append(proxyType);
		return buf.toString();
	}
	
	/**
	 * Type safe enumeration of proxy types
	 */
	public static final class ProxyType {
		/**
		 * Display text, matched ignoring case by CredentialStoreParser when it reads a proxy
		 * element.
		 */
		private String name;
		
		/**
		 * Private, so the three constants below are the only instances.
		 */
		private ProxyType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Identity comparison is enough because only the three constants exist.
		 */
		public boolean equals(Object o){
			if(!(o instanceof ProxyType)){
				return false;
			}else if(this == o){
				return true;
			}else{
				return false;
			}
		}
		
		public String toString(){
			return name;
		}
		
		public int hashCode(){
			return 17*name.hashCode();
		}
		
		public static final ProxyType NO_PROXY = new ProxyType("No Proxy");
		public static final ProxyType SOCKS_PROXY = new ProxyType("SOCKS Proxy");
		public static final ProxyType HTTP_PROXY = new ProxyType("HTTP Proxy");
		
	}
}
