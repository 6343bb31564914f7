/*
 * Signals a canceled download as an IOException that carries a reason code and the requested URL;
 * the static factories pick the code and build a message from the request's string form.
 */
package com.ibm.cic.common.downloads;

import java.io.IOException;

/**
 * A download request was canceled, by the user or because authentication was canceled.
 */
public class DownloadCanceledException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Reason code: the download was canceled.
	 */
	public static final int REASON_CANCELED = 100;

	/**
	 * Reason code: the user canceled the authentication the download needed.
	 */
	public static final int REASON_AUTHENTICATION_CANCELED = 101;

	private final int reasonCode;
	private final String urlString;

	/**
	 * A code other than the two constants is kept and returned by getReasonCode unchanged.
	 */
	public DownloadCanceledException(int reasonCode, String urlString, String msg, Throwable cause) {
		super(msg, cause);
		this.reasonCode = reasonCode;
		this.urlString = urlString;
	}

	private static String urlOf(Object request) {
		// A handler request supplies its own URL; any other non-null request is turned into a
		// string, and null gives a null URL.
		if (request instanceof DownloadHandlerRequest) {
			return ((DownloadHandlerRequest) request).getUrlString();
		}
		return request == null ? null : request.toString();
	}

	/**
	 * @param request the canceled request, e.g. a {@link DownloadHandlerRequest}
	 * @param cause may be null
	 * @return the exception
	 */
	public static DownloadCanceledException create(Object request, Exception cause) {
		// Derives the URL from the request, so callers with a handler request need not pass it.
		return create(request, urlOf(request), cause);
	}

	/**
	 * @param request the canceled request
	 * @param urlString the URL requested
	 * @param cause may be null
	 * @return the exception
	 */
	public static DownloadCanceledException create(Object request, String urlString, Exception cause) {
		// String concatenation prints a null request as "null" rather than throwing.
		return new DownloadCanceledException(REASON_CANCELED, urlString, "Canceled: " + request, cause); //$NON-NLS-1$
	}

	/**
	 * @param request the request whose authentication was canceled
	 * @param urlString the URL requested
	 * @param cause may be null
	 * @return the exception
	 */
	public static DownloadCanceledException createAuthenticationCanceled(Object request, String urlString,
			Exception cause) {
		// Same as create, but with the authentication reason code and its own message prefix.
		return new DownloadCanceledException(REASON_AUTHENTICATION_CANCELED, urlString,
				"Authentication canceled: " + request, cause); //$NON-NLS-1$
	}

	/**
	 * @return {@link #REASON_CANCELED} or {@link #REASON_AUTHENTICATION_CANCELED}
	 */
	public int getReasonCode() {
		return reasonCode;
	}

	/**
	 * @return the URL requested, may be null
	 */
	public String getUrlString() {
		return urlString;
	}
}
