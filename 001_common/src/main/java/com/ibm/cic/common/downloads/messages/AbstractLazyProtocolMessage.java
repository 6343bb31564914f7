package com.ibm.cic.common.downloads.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link IProtocolMessage} whose {@link #getHeaders(String)} method
 * builds the headers on the fly.
 */
public abstract class AbstractLazyProtocolMessage extends AbstractProtocolMessage {

	/**
	 * Creates a new abstract protocol message.
	 *
	 * @param protocol the protocol name
	 * @param direction a message direction
	 * @param mainHeaderName the name of the main header
	 */
	public AbstractLazyProtocolMessage(String protocol, MessageDirection direction, String mainHeaderName) {
		super(protocol, direction, mainHeaderName);
	}

	/**
	 * Adds the headers to the given list
	 *
	 * @param toList the list to add to
	 * @param key the header key, or <code>null</code> for all headers
	 */
	protected abstract void addHeadersToList(List toList, String key);

	@Override
	public IProtocolHeader[] getHeaders() {
		// A null key asks addHeadersToList for every header, so both overloads share one build
		// path.
		return getHeaders(null);
	}

	@Override
	public IProtocolHeader[] getHeaders(String key) {
		// A fresh list is built on each call, so later changes to the message show up in the next
		// result.
		List headers = new ArrayList();
		addHeadersToList(headers, key);
		// A typed array sized to the list lets the raw List convert to IProtocolHeader[] without a
		// copy; no headers gives an empty array, not null.
		return (IProtocolHeader[]) headers.toArray(new IProtocolHeader[headers.size()]);
	}

}
