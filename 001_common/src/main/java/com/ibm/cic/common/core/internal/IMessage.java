package com.ibm.cic.common.core.internal;

/**
 * A message object
 */
public interface IMessage {

	/**
	 * No messages
	 */
	public static final int NONE = 0;

	/**
	 * Message of informational type
	 */
	public static final int INFORMATION = 1;

	/**
	 * Message of warning type
	 */
	public static final int WARNING = 2;

	/**
	 * Message of error type
	 */
	public static final int ERROR = 3;
	
	/**
	 * @return the message id
	 */
	String getId();
	
	/**
	 * Returns an integer indicating the message type
	 * 
	 * @return integer message type
	 */
	public int getMessageType();

	/**
	 * Returns the message text associated with this message.
	 * 
	 * @return the message text
	 */
	public String getMessage();
}
