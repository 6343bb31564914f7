package com.ibm.cic.common.downloads;

/**
 * Status exceptions propagate a protocol-expressed error, like an HTTP 404, as opposed to
 * network/IO errors.
 */
public abstract class DownloadStatusException extends DownloadException  {

	public DownloadStatusException() {
		super();
	}

	public DownloadStatusException(String msg) {
		super(msg);
	}
	
	public DownloadStatusException(Exception cause) {
		super(cause);
	}

	public DownloadStatusException(String msg, Exception cause) {
		super(msg, cause);
	}

	/**
	 * Returns a protocol-specific code for this error.
	 * @return a protocol code for this error. Not necessarily a string.
	 */
	public abstract Object getProtocolCode();
}
