package com.ibm.cic.common.downloads;

/**
 * Thrown when a requested byte range cannot be satisfied; carries the actual size.
 */
public class DownloadRangeNotSatisfiableException extends DownloadException {
	/**
	 * The actual size of the resource, for the caller to use when building a new range after the
	 * failed request.
	 */
	private final long actualSize;
	public DownloadRangeNotSatisfiableException(long actualSize, Exception cause) {
		super(cause);
		this.actualSize = actualSize;
	}

	public DownloadRangeNotSatisfiableException(String msg, long actualSize, Exception cause) {
		super(msg, cause);
		this.actualSize = actualSize;
	}
	
	public long getActualSize() {
		return actualSize;
	}
}
