/*
 * Wraps a parse problem as an Eclipse Status owned by this plugin, adding the position in the
 * source document to severity, code and message.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

import org.eclipse.core.runtime.Status;

/**
 * A status of a parse problem that keeps the line and column where it was found.
 */
public class ParserStatus extends Status {

	private final int lineNumber;
	private final int columnNumber;

	public ParserStatus(int severity, int code, String message, int lineNumber, int columnNumber) {
		// No exception is attached to the status.
		super(severity, ComIbmCicCommonCorePlugin.getPluginId(), code, message, null);
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
