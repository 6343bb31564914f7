/*
 * Keeps a log entry's exception text in a buffer; toString returns its current contents.
 */
package com.ibm.cic.common.logging.parser;

/**
 * The exception of a parsed log entry.
 */
public class ThrownRecord {

	private final StringBuffer text = new StringBuffer();

	public ThrownRecord() {
		// no exception
	}

	public String toString() {
		return text.toString();
	}
}
