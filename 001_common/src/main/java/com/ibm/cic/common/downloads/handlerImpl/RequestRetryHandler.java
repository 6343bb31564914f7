/*
 * Decides whether a failed download request should be tried again. Cancels, and errors that a
 * retry cannot cure, are rethrown. The retry budget grows by the number of credential prompts
 * shown since the last check, so attempts spent waiting on the user do not use it up.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.IHasIsCanceled;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class RequestRetryHandler {
	private int retryCount;
	private int lastAskedCount;
	protected AuthenticationContext authContext;
	private final IHasIsCanceled cancelMonitor;

	public RequestRetryHandler(final AuthenticationContext authContext, IHasIsCanceled cancelMonitor, int retryCount) {
		this.retryCount = retryCount;
		this.authContext = authContext;
		// Baseline taken at construction; only prompts after this point raise the budget.
		lastAskedCount = authContext.getAskedCount();
		this.cancelMonitor = cancelMonitor;
	}

	public boolean shouldRetry(Object request, String urlString, IOException exception, int executionCount) throws IOException {
		// Order matters: a cancel from the monitor or from the credential prompt wins over the
		// exception's own type.
		if (this.cancelMonitor.isCanceled()) {
			throw DownloadCanceledException.create(request, urlString, exception);
		}

		if (exception instanceof DownloadCanceledException) {
			throw (DownloadCanceledException) exception;
		}
		if (authContext.checkThreadCanceled(false)) {
			throw DownloadCanceledException.createAuthenticationCanceled(request, urlString, exception);
		}
		if (exception instanceof MalformedURLException) {
			throw (MalformedURLException) exception;
		}
		if (exception instanceof UnknownHostException) {
			throw (UnknownHostException) exception;
		}
		if (exception instanceof FileNotFoundException) {
			throw (FileNotFoundException) exception;
		}
		int curAskedCount = authContext.getAskedCount();
		// Example: budget 3, baseline 1 and current count 3 give askedCount 2, so the budget
		// becomes 5 and the baseline 3, and the same prompts are not added twice.
		int askedCount = curAskedCount - lastAskedCount;
		if (askedCount > 0) {
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("HttpClientDownloadHandler.MethodRetryHandler: increasing retry count by {0} to adjust for credential popup dialogs", Integer.toString(askedCount));
			}
			retryCount += askedCount;
			lastAskedCount = curAskedCount;
		}
		// Inclusive: with a budget of 3, attempts 1 to 3 return true and attempt 4 returns false.
		if (executionCount <= retryCount) {
			return true;
		}

		return false;
	}

}
