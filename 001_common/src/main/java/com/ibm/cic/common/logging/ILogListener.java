package com.ibm.cic.common.logging;

/**
 * Receives the log entries that pass its level; see {@link LogManager#addListener(ILogListener, int)}.
 */
public interface ILogListener {

	/**
	 * Record one entry.
	 * 
	 * @param entry
	 */
	void logEntry(LogEntry entry);

	/**
	 * Release the resources of this listener; no more entries are recorded.
	 */
	void close();
}
