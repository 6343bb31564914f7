package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 *  The logic for determining if a download should be tried again.
 *
 */
public class RequestRetryHandler {
	
    /**
     * The highest executionCount that still gets a retry. It grows by the number of credential
     * prompts shown.
     */
    private int retryCount;
    private int lastAskedCount;
    protected AuthenticationContext authContext;
    private IHasIsCanceled cancelMonitor;
    
    public RequestRetryHandler(AuthenticationContext authContext, IHasIsCanceled cancelMonitor, int retryCount) {
        this.retryCount = retryCount;
        this.authContext = authContext;
        // Baseline, so prompts shown before this handler was created are not counted.
        this.lastAskedCount = authContext.getAskedCount();
        this.cancelMonitor = cancelMonitor;
    }
    
    /**
     * Decides whether a failed request should be tried again. Throws if the
     * request was canceled or the failure cannot be fixed by retrying.
     * The retry count grows by the number of credential prompts shown since
     * the last call.
     * 
     * @param exception
     * @param executionCount
     * @return true if the request should be retried
     * @throws DownloadCanceledException
     */
    public boolean shouldRetry(Object request, Exception exception, int executionCount)
    	throws DownloadCanceledException, URISyntaxException, MalformedURLException, UnknownHostException, FileNotFoundException {
    	
    	// The cancel checks run first, so a canceled request is reported as canceled even when its
    	// failure is also one of the non-retryable kinds below.
    	if (cancelMonitor.isCanceled()) {
    		throw DownloadCanceledException.create(request, exception);
    	}
    	
    	if (exception instanceof DownloadCanceledException)
    		throw (DownloadCanceledException) exception;

    	if (authContext.checkThreadCanceled(false)) {
    		throw DownloadCanceledException.create(request, exception);
    	}
    	
        // never retry the request for URI syntax problems etc.
        if (exception instanceof URISyntaxException)
        	throw (URISyntaxException) exception;
        if (exception instanceof MalformedURLException)
        	throw (MalformedURLException) exception;
        if (exception instanceof UnknownHostException)
        	throw (UnknownHostException) exception;
        if (exception instanceof FileNotFoundException)
        	throw (FileNotFoundException) exception;
        
		int curAskedCount = authContext.getAskedCount();
		int askedCount = curAskedCount - lastAskedCount;
		
        if (askedCount > 0) {
        	if (DownloadHandlerUtil.traceProxySettings.enabled)
        		DownloadHandlerUtil.traceProxySettings.println("HttpClientDownloadHandler.MethodRetryHandler: increasing retry " + //$NON-NLS-1$
        				"count by {0} to adjust for credential popup dialogs", //$NON-NLS-1$
        				Integer.toString(askedCount)); 
        	// Example: retryCount 3 and two prompts since the last call give 5. Moving
        	// lastAskedCount forward keeps the same prompts from being counted twice.
        	retryCount += askedCount;
        	lastAskedCount = curAskedCount;
        }
 
        // The comparison is inclusive: an executionCount equal to retryCount is still retried.
        if (executionCount <= retryCount) {
            return true;
        } else {
            return false;
        }
    }
}
