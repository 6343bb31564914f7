/*
 * Maps a download failure to a retry level by testing its type in a fixed order, so the first
 * matching branch wins. Socket and SSL failures go to helpers that check known subclasses first
 * and then search the lower-cased exception message for known phrases.
 */
package com.ibm.cic.common.downloads;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

/**
 * Provides a default mechanism to return the {@link DownloadRetryLevel} that is appropriate for a given exception
 * class.
 */
public class DownloadHandlerDefaultRetryLevel {

	/**
	 * The exception must be non-null, though the assert only checks this when assertions are
	 * enabled. Order matters: SocketTimeoutException is an InterruptedIOException, so it gets the
	 * timeout level here and never reaches the socket helper.
	 */
	public static DownloadRetryLevel retryLevel(Exception exception) {		
		assert exception != null;		
		if (exception instanceof InterruptedIOException) {
			return DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED;
		} else if (exception instanceof DownloadException) {
			// Subclass tests must stay above their supertypes.
			// DownloadByteRangeOutOfBoundsException extends DownloadRangeNotSatisfiableException,
			// so it also ends up at the request-unsatisfiable level.
			if (exception instanceof DownloadPrematureEOFException) {
				return DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED;
			} else if (exception instanceof DownloadRangeNotSatisfiableException) {
			    return DownloadRetryLevel.RETRY_LEVEL_REQUEST_UNSATISFIABLE;
			} else if (exception instanceof DownloadProtocolException) {				
				return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
			} else if (exception instanceof DownloadStatusException) {				
				return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
			} else {
				// all other download exceptions are regarded as bugs
				return DownloadRetryLevel.RETRY_LEVEL_BUG;
			}			
		} else if (exception instanceof IllegalArgumentException) {			
			// IllegalArgumentException is a RuntimeException, so it has to be tested before the
			// RuntimeException branch below, or it would be classed as a bug.
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		} else if (exception instanceof URISyntaxException) {			
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		} else if (exception instanceof MalformedURLException) {			
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		} else if (exception instanceof RuntimeException) {			
			return DownloadRetryLevel.RETRY_LEVEL_BUG;
		} else if (exception instanceof UnknownHostException) {			
			return DownloadRetryLevel.RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES;
		} else if (exception instanceof FileNotFoundException) {			
	        return DownloadRetryLevel.RETRY_LEVEL_NON_NETWORK_EXCEPTION;
		} else if (exception instanceof SocketException) {
		    return retryCodeSocketException((SocketException)exception);
		} else if (exception instanceof SSLException) {
		    return retryCodeSSLException((SSLException)exception);
		} else {
			// Any other checked exception lands here, for example a plain IOException that matches
			// none of the listed subclasses.
			return DownloadRetryLevel.RETRY_LEVEL_NON_NETWORK_EXCEPTION;
		}
	}
	

	/**
	 * All three phrases are compared against the lower-cased message, so they must stay in lower
	 * case to match.
	 */
	private static final String SOCKS_SERVER_GENERAL_FAILURE = "socks server general failure"; //$NON-NLS-1$
	private static final String RESET_CONNECTION = "reset"; //$NON-NLS-1$
	private static final String POSSIBLE_INVALID_ADDRESS = "connect:could be due to invalid address"; //$NON-NLS-1$
    /**
     * The message is searched only for a plain SocketException or a subclass not listed here,
     * because the subclass tests return first.
     */
    private static DownloadRetryLevel retryCodeSocketException(SocketException exception) {
        if (exception instanceof BindException) {
            return DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED;
        }
        if (exception instanceof NoRouteToHostException) {
        	// same retry level as an UnknownHostException
            return DownloadRetryLevel.RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES;
        }
        if (exception instanceof PortUnreachableException) {
            return DownloadRetryLevel.RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES;
        }
        if (exception instanceof ConnectException) {
        	return DownloadRetryLevel.RETRY_LEVEL_CONNECT_REFUSED;
        } else {
        	// we need to differentiate these by looking at the message
        	String message = exception.getMessage();
        	// A null message becomes empty, so no phrase can match and the result falls through to
        	// the network-stressed default.
        	String msg = message == null ? "" : message.toLowerCase(); //$NON-NLS-1$
        	// For example, "Connection reset by peer" becomes "connection reset by peer", which
        	// contains "reset" and returns network-stressed at once.
        	if (msg.indexOf(RESET_CONNECTION)!=-1) {
        		return DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED;
        	}
        	// "SOCKS server general failure" matches after lower-casing and is treated as a
        	// server-side error rather than a network one.
        	if (msg.indexOf(SOCKS_SERVER_GENERAL_FAILURE)!=-1) {
        		return DownloadRetryLevel.RETRY_LEVEL_SERVER_ERROR;
        	}
        	if (msg.indexOf(POSSIBLE_INVALID_ADDRESS)!=-1) {
        	    return DownloadRetryLevel.RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES;
        	}
        	return DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED;
        }
		
	}


	/**
	 * A security failure cannot be fixed by retrying the same request; only the peer-shut-down
	 * case is treated as a stress symptom.
	 */
	private static DownloadRetryLevel retryCodeSSLException(SSLException sslException) {		
		if (isSSLSecurityException(sslException)) {
			return DownloadRetryLevel.RETRY_LEVEL_REQUEST_UNSATISFIABLE;
		} else {
			return DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED;
		}
	}
	

	/**
	 * The four listed subclasses always count as security failures. Any other SSLException counts
	 * as one unless its message contains "ssl peer shut down", so an SSLException with no message
	 * is a security failure.
	 */
	public static boolean isSSLSecurityException(SSLException t){
		if (
				(t instanceof SSLHandshakeException)
                || (t instanceof SSLKeyException) 
                || (t instanceof SSLPeerUnverifiedException)
                || (t instanceof SSLProtocolException)) 
		{
        	return true;
		} 
        // if the peer shut down the ssl connection, then we regard that as
        // a potential stress symptom. Else it is a security exception.
        String message = t.getMessage();
        String msg = message == null ? "" : message.toLowerCase(); //$NON-NLS-1$
        if (msg.indexOf(SSL_PEER_SHUT_DOWN)!=-1) {
        	return false;
        } else {
        	return true;
        }
	}

	/**
	 * Must stay lower case, because it is compared against the lower-cased message.
	 */
	private static final String SSL_PEER_SHUT_DOWN = "ssl peer shut down";
	
	

	
}
