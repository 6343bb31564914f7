/*
 * Wraps single-attempt operations from an IRequestWithoutRetry in loops that repeat them until one
 * succeeds or a RequestRetryHandler declines another attempt. That handler is built from the
 * authentication context, a cancel source and the value 2. After each failure, shouldRetry gets
 * the request, the exception and the attempt count starting at 1. When it answers false, the
 * exception goes to DownloadHandlerUtil to be rethrown.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.RequestRetryHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Retries a request for as long as the retry handler allows it.
 * 
 *
 */
public class RequestRetry {

	public static IDownloadStream openStreamAtRangeWithRetry(AuthenticationContext ac, IRequestWithoutRetry handler,
																DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferPerformance,
																IContentInfo[] outContentInfo) 
		throws MalformedURLException, IOException, FileNotFoundException, URISyntaxException, InterruptedException {
		
		// A null array is allowed; otherwise it must have exactly one element, and any other
		// length is rejected before any attempt.
		if (outContentInfo != null &&
				outContentInfo.length != 1) {
			throw new IllegalArgumentException();
		}
		
		RequestRetryHandler retryHandler = new RequestRetryHandler(ac, transferPerformance, 2);
		// The first attempt counts as 1. The counter grows only after a failure that shouldRetry
		// approved.
		int executionCount = 1;

		while (true) {
			try {
				IDownloadStream dlStream = handler.openStreamAtRangeNoRetry(ac, request, transferPerformance, outContentInfo);
				return dlStream;
			} catch (Exception e) {
				boolean retry = retryHandler.shouldRetry(request, e, executionCount);
				if (!retry) {
					// If this call returns normally, the loop goes on to another attempt.
					DownloadHandlerUtil.rethrowOpenStreamException(e);
				}
			}
			
			executionCount++;
		}
	}
	
	public static boolean existsWithRetry(AuthenticationContext ac, IRequestWithoutRetry handler,	DownloadHandlerRequest.ExistsRequest request, IProgressMonitor monitor)
		throws MalformedURLException, IOException, FileNotFoundException, UnknownHostException, InterruptedException, URISyntaxException {
		
		// A monitor already canceled throws before any request is sent.
		if (monitor.isCanceled()) {
			throw DownloadCanceledException.create(request, null);
		}
		
		// Adapts the progress monitor to IHasIsCanceled so the retry handler can see cancellation
		// between attempts.
		RequestRetryHandler retryHandler = new RequestRetryHandler(ac, new IHasIsCanceled() {
			public boolean isCanceled() {
				return monitor.isCanceled();
			}
		}, 2);
		
		int executionCount = 1;
		while (true) {
			try {
				boolean exists = handler.existsNoRetry(ac, request, monitor);
				return exists;
			} catch (Exception e) {
				boolean retry = retryHandler.shouldRetry(request, e, executionCount);
				if (!retry) {
					DownloadHandlerUtil.rethrowExistsException(e);
				}
			}
			
			executionCount++;
		}
	}
	
	/**
	 * Single-attempt operations that the retry loops above call repeatedly.
	 */
	public interface IRequestWithoutRetry {
		public abstract IDownloadStream openStreamAtRangeNoRetry(AuthenticationContext ac, DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferPerformance,
																	IContentInfo[] outContentInfo) 
			throws MalformedURLException, DownloadException, IOException, InterruptedException, FileNotFoundException, UnknownHostException, URISyntaxException;
		
		public boolean existsNoRetry(AuthenticationContext ac, DownloadHandlerRequest.ExistsRequest request, IProgressMonitor monitor)
			throws MalformedURLException, IOException, FileNotFoundException, UnknownHostException, InterruptedException,URISyntaxException;
	}
}
