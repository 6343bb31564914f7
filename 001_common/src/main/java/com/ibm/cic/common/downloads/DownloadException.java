/*
 * Base exception for download failures. Its four constructors mirror those of IOException, so a
 * caller may attach a message, a cause, both or neither.
 */
package com.ibm.cic.common.downloads;

import java.io.IOException;

/**
 * A download failed. Being an IOException, it can be thrown from the streams that deliver the
 * downloaded bytes.
 */
public class DownloadException extends IOException {

	private static final long serialVersionUID = 1L;

	public DownloadException() {
		super();
	}

	public DownloadException(String msg) {
		super(msg);
	}

	public DownloadException(Throwable cause) {
		super(cause);
	}

	public DownloadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
