/*
 * Holds a host and a port for subclasses, which may change them through the protected setters;
 * equality, hashing and the printed form all derive from just these two fields.
 */
package com.ibm.cic.common.downloads;

/**
 * A host and a port. Two host infos of the same class are equal when host and port are equal.
 */
public abstract class AbstractHostInfo {

	private String host;
	private int port;

	/**
	 * No host, port -1.
	 */
	public AbstractHostInfo() {
		this(null, -1);
	}

	public AbstractHostInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	protected void setHost(String host) {
		this.host = host;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	public boolean equals(Object obj) {
		// Comparing exact classes keeps two different subclasses with the same host and port
		// unequal.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractHostInfo rhs = (AbstractHostInfo) obj;
		return port == rhs.port && (host == null ? rhs.host == null : host.equals(rhs.host));
	}

	public int hashCode() {
		// For host "h" (hash 104) and port 80 this gives 104 * 31 + 80 = 3304; a null host counts
		// as 0.
		return (host == null ? 0 : host.hashCode()) * 31 + port;
	}

	/**
	 * Output looks like "host:port".
	 */
	public String toString() {
		return host + ':' + port;
	}
}
