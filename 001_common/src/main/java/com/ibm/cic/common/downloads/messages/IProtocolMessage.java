package com.ibm.cic.common.downloads.messages;

/**
 * A message of a download protocol, such as an HTTP request or response, with its headers.
 */
public interface IProtocolMessage {

	/**
	 * @return the protocol name
	 */
	String getProtocol();

	/**
	 * @return which way the message goes
	 */
	MessageDirection getDirection();

	/**
	 * @return the name of the main header (e.g. the request or status line)
	 */
	String getMainHeaderName();

	/**
	 * @return all headers
	 */
	IProtocolHeader[] getHeaders();

	/**
	 * @param key the header key, or <code>null</code> for all headers
	 * @return the headers with the key
	 */
	IProtocolHeader[] getHeaders(String key);
}
