package com.ibm.cic.common.downloads.messages;

/**
 * A header has both a name and a key; the key is what getHeaders(String) matches against.
 */
public interface IProtocolHeader {
	/**
	 * Return the name of this header
	 *
	 * @return the name of the header
	 */
	String getName();

	/**
	 * Get the key of this header.
	 *
	 * @return the "key" into the header map
	 */
	String getKey();

	/**
	 * Get the value for this header.
	 *
	 * @return the value of the header
	 */
	String getValue();
}
