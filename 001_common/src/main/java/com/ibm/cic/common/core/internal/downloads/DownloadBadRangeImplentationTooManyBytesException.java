/*
 * Signals that a server answered a range request with more bytes than the range asked for; it adds
 * no state to DownloadException.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.DownloadException;

/**
 * The server sent more bytes than the range requested.
 */
public class DownloadBadRangeImplentationTooManyBytesException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public DownloadBadRangeImplentationTooManyBytesException(String msg, Exception cause) {
		super(msg, cause);
	}
}
