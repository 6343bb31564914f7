/*
 * Signals a protocol violation by the server; as a DownloadException it travels through the same
 * IOException paths as other failures.
 */
package com.ibm.cic.common.downloads;

/**
 * The server answered in a way the protocol does not allow, e.g. with a malformed header.
 */
public class DownloadProtocolException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public DownloadProtocolException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
