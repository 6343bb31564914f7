/*
 * Keeps a log entry's message in a buffer; toString returns its current contents.
 */
package com.ibm.cic.common.logging.parser;

/**
 * The message of a parsed log entry.
 */
public class MessageRecord {

	private final StringBuffer text = new StringBuffer();

	public MessageRecord() {
		// empty message
	}

	public String toString() {
		return text.toString();
	}
}
