package com.ibm.cic.common.downloads.messages;

/**
 * Which way a protocol message goes.
 */
public enum MessageDirection {
	/** From the client to the server. */
	REQUEST,
	/** From the server to the client. */
	RESPONSE
}
