/*
 * Abstract protocol-specific downloader: subclasses implement download, exists and
 * queryProperties, and the shorter download overload delegates to the full one. Retry decisions
 * combine two steps. retryLevel maps an exception to a DownloadRetryLevel through
 * DownloadHandlerDefaultRetryLevel. The static shouldRetry then weighs that level against the UI's
 * cancel state and its timeout-only preference.
 */
package com.ibm.cic.common.downloads;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads through one protocol. Handlers are contributed on the extension point
 * <code>com.ibm.cic.common.core.downloadHandlers</code> (element <code>downloadHandler</code>
 * with the attributes <code>type</code>, the protocol, and <code>class</code>, a subclass of this
 * class with a public no-argument constructor) and picked by {@link TransferManager}.
 * <p>
 * A handler that can open streams implements {@link ICanOpenStream} as well. Cancellation is
 * asked of the transfer monitor given to a request, and of the cancel monitor in the download
 * context.
 */
public abstract class DownloadHandler {

	public DownloadHandler() {
	}

	/**
	 * @return the proxy features this handler supports
	 */
	public abstract ProxySupport getProxySupport();

	/**
	 * @param url
	 * @return true if downloads from the URL are worth doing on several threads at once
	 */
	public boolean shouldUseMultipleThreads(URL url) {
		// The default is single-threaded for every URL; a subclass opts in per URL by overriding
		// this method.
		return false;
	}

	/**
	 * Downloads the URL into the destination file. If the file already holds the first part of
	 * the content (a download that was interrupted), a handler that can do so fetches only the
	 * rest.
	 * 
	 * @param ctxt the download context
	 * @param urlString
	 * @param destination the path of the destination file
	 * @param expectedSize the size of the content, -1 if unknown
	 * @param transferMonitor receives progress and tells about cancellation
	 * @param outBytesRead receives in its first element the number of bytes read from the server
	 * @return what the server told about the content (size and digests it reported), never null
	 * @throws FileNotFoundException if the URL does not exist
	 * @throws DownloadCanceledException if the download was canceled
	 * @throws IOException on other failures
	 */
	public abstract IContentInfo download(IDownloadContext ctxt, String urlString, String destination,
			long expectedSize, ITransferMonitor transferMonitor, long[] outBytesRead) throws FileNotFoundException,
			DownloadCanceledException, IOException;

	/**
	 * Downloads the URL into the destination file, of unknown size.
	 * 
	 * @see #download(IDownloadContext, String, String, long, ITransferMonitor, long[])
	 */
	public IContentInfo download(IDownloadContext ctxt, String urlString, String destination,
			ITransferMonitor transferMonitor, long[] outBytesRead) throws FileNotFoundException,
			DownloadCanceledException, IOException {
		// Passes -1, the unknown-size value of the full overload.
		return download(ctxt, urlString, destination, -1, transferMonitor, outBytesRead);
	}

	/**
	 * @param ctxt
	 * @param urlString
	 * @return whether the URL exists
	 * @throws DownloadCanceledException
	 * @throws IOException if it cannot be told
	 */
	public abstract boolean exists(IDownloadContext ctxt, String urlString) throws DownloadCanceledException,
			IOException;

	/**
	 * @param ctxt
	 * @param urlString
	 * @return the size, digests and modification time the server reports for the URL
	 * @throws FileNotFoundException if the URL does not exist
	 * @throws DownloadCanceledException
	 * @throws IOException
	 */
	public abstract DownloadProperties queryProperties(IDownloadContext ctxt, String urlString)
			throws FileNotFoundException, DownloadCanceledException, IOException;

	/**
	 * @param exception a failure of this handler
	 * @return how likely a retry is to succeed
	 */
	public DownloadRetryLevel retryLevel(Exception exception) {
		// A subclass may override this to classify its own protocol's exceptions; the default uses
		// the shared classification.
		return DownloadHandlerDefaultRetryLevel.retryLevel(exception);
	}

	/**
	 * Decides whether a failed download is retried. Nothing is retried once the UI reports
	 * cancellation, nor failures that a retry cannot mend (bugs, invalid or unsatisfiable
	 * requests, denied access, failures outside the network). A UI that retries on timeouts only
	 * gets retries for dropped or stalled connections; otherwise server errors, refused
	 * connections and unreachable hosts are retried too.
	 * 
	 * @param ui the download UI, may be null
	 * @param retryLevel
	 * @return true if the download should be tried again
	 */
	public static boolean shouldRetry(IDownloadUI ui, DownloadRetryLevel retryLevel) {
		// Cancellation is checked before the level, so even the most retriable level gives false
		// once the UI is canceled; a null ui is passed as is to DownloadUI.isCanceled.
		if (DownloadUI.isCanceled(ui)) {
			return false;
		}
		int value = retryLevel.getValue();
		// Only values up to the timeout-or-dropped level can be retried; any higher value returns
		// false whatever the UI says.
		if (value > DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED_VALUE) {
			return false;
		}
		if (ui != null && ui.autoRetryOnTimeoutOnly()) {
			// In timeout-only mode the lower bound of the retriable window becomes the
			// network-stressed level, so only values from there up to the timeout-or-dropped level
			// qualify.
			return value >= DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED_VALUE;
		}
		// Otherwise the lower bound is the server-error level, and values below it are never
		// retried.
		return value >= DownloadRetryLevel.RETRY_LEVEL_SERVER_ERROR_VALUE;
	}
}
