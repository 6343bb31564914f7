/*
 * Carries, as a download failure, the total size the server reported when it differs from the size
 * the download expected, so that a caller can read that size back.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.DownloadException;

/**
 * The server reports a total size that differs from the size the download expects.
 */
public class DownloadUnexpectedTotalSizeException extends DownloadException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor; it is the server's size, not the expected one.
	 */
	private final long actualSize;

	public DownloadUnexpectedTotalSizeException(String msg, long actualSize, Exception cause) {
		super(msg, cause);
		this.actualSize = actualSize;
	}

	/**
	 * @return the total size the server reports
	 */
	public long getActualSize() {
		return actualSize;
	}
}
