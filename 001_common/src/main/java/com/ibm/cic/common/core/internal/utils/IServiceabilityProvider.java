package com.ibm.cic.common.core.internal.utils;

/**
 * Provides methods to get and initialize the messages map.
 * 
 */
public interface IServiceabilityProvider {

	/**
	 * Tells how to initialize the messages
	 * 
	 * @param messagesClass
	 *            Messages class
	 */
	void initializeMessages(Class messagesClass);

	/**
	 * Returns the uid for the specified message. For instance, for the
	 * CicMessages class, if the messagesKey was CicMessages.MSG_5607, this
	 * method would retrieve the uid for that message.
	 * 
	 * @param msg
	 *            The message you want the uid for.
	 * @return The uid for the message, or null if the message doesn't have one.
	 */
	String getUid(String msg);

	/**
	 * Explanation attached to the message, or null if there is none.
	 */
	String getExplanation(String msg);

	/**
	 * Suggested user action for the message, or null if there is none.
	 */
	String getUserAction(String msg);
}
