/*
 * Holds the three fixed parts of a protocol message and leaves the headers to subclasses. toString
 * puts both together, one header per line.
 */
package com.ibm.cic.common.downloads.messages;

/**
 * Base of protocol messages: the protocol, the direction and the name of the main header.
 */
public abstract class AbstractProtocolMessage implements IProtocolMessage {

	private final String protocol;
	private final MessageDirection direction;
	private final String mainHeaderName;

	/**
	 * @param protocol the protocol name
	 * @param direction a message direction
	 * @param mainHeaderName the name of the main header
	 */
	public AbstractProtocolMessage(String protocol, MessageDirection direction, String mainHeaderName) {
		this.protocol = protocol;
		this.direction = direction;
		this.mainHeaderName = mainHeaderName;
	}

	public String getProtocol() {
		return protocol;
	}

	public MessageDirection getDirection() {
		return direction;
	}

	public String getMainHeaderName() {
		return mainHeaderName;
	}

	/**
	 * toString loops over this array directly, so subclasses must never return null.
	 */
	public abstract IProtocolHeader[] getHeaders();

	public abstract IProtocolHeader[] getHeaders(String key);

	/**
	 * Output looks like "http REQUEST GET" followed by one line per header.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The direction prints as its enum name, REQUEST or RESPONSE.
		sb.append(protocol).append(' ').append(direction).append(' ').append(mainHeaderName);
		IProtocolHeader[] headers = getHeaders();
		for (IProtocolHeader header : headers) {
			// Each header goes on its own line as name, colon and value; a message with no headers
			// prints only the first line.
			sb.append('\n').append(header.getName()).append(": ").append(header.getValue()); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
