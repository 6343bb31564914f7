/*
 * Makes the two receiver kinds that download listeners use. A basic receiver just holds a URL
 * string. A host receiver holds protocol, host, port and path separately and builds the URL string
 * from them on every call.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.IDownloadListener;

/**
 * Creates the receivers that name where a download request goes.
 */
public class ReceiverFactory implements IDownloadListener.IReceiverFactory {

	/**
	 * Returns the string it was given, unchanged, from both getURLString and toString.
	 */
	private static class BasicReceiver implements IDownloadListener.IReceiver {
		private final String urlString;

		BasicReceiver(String urlString) {
			this.urlString = urlString;
		}

		public String getURLString() {
			return urlString;
		}

		public String toString() {
			return urlString;
		}
	}

	/**
	 * The path is kept for getURLString only; it has no getter of its own.
	 */
	private static class HostReceiver implements IDownloadListener.IHostReceiver {
		private final String protocol;
		private final String host;
		private final String path;
		private final int port;

		HostReceiver(String protocol, String host, String path, int port) {
			this.protocol = protocol;
			this.host = host;
			this.path = path;
			this.port = port;
		}

		public String getURLString() {
			StringBuffer sb = new StringBuffer();
			sb.append(protocol).append("://").append(host); //$NON-NLS-1$
			// A port of -1 is left out of the URL.
			if (port != -1) {
				sb.append(':').append(port);
			}
			if (path != null) {
				if (!path.startsWith("/")) { //$NON-NLS-1$
					sb.append('/');
				}
				sb.append(path);
			}
			return sb.toString();
		}

		public String getProtocol() {
			return protocol;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String toString() {
			return getURLString();
		}
	}

	public IDownloadListener.IReceiver createBasicReceiver(String urlString) {
		return new BasicReceiver(urlString);
	}

	public IDownloadListener.IHostReceiver createHostReceiver(String protocol, String host, String path, int port) {
		return new HostReceiver(protocol, host, path, port);
	}
}
