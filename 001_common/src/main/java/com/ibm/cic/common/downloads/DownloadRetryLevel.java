package com.ibm.cic.common.downloads;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rough classification of the reason for a download exception, and of whether a retry has any
 * chance of benefitting the download.
 */
public class DownloadRetryLevel {
	/**
	 * This is the lowest value. The remaining values rise in steps of 10 up to 90, and the
	 * non-network level is 200.
	 */
	public static final int RETRY_LEVEL_BUG_VALUE = 0x01;
	public static final DownloadRetryLevel RETRY_LEVEL_BUG = new DownloadRetryLevel("RETRY_LEVEL_BUG", RETRY_LEVEL_BUG_VALUE); //$NON-NLS-1$

	/** The request itself is invalid. */
	public final static int RETRY_LEVEL_INVALID_REQUEST_VALUE = 10;
	public final static DownloadRetryLevel RETRY_LEVEL_INVALID_REQUEST = new DownloadRetryLevel("RETRY_LEVEL_INVALID_REQUEST", RETRY_LEVEL_INVALID_REQUEST_VALUE); //$NON-NLS-1$
	
	/** The request cannot be satisfied. */
	public final static int RETRY_LEVEL_REQUEST_UNSATISFIABLE_VALUE = 20;
	public final static DownloadRetryLevel RETRY_LEVEL_REQUEST_UNSATISFIABLE = new DownloadRetryLevel("RETRY_LEVEL_REQUEST_UNSATISFIABLE", RETRY_LEVEL_REQUEST_UNSATISFIABLE_VALUE); //$NON-NLS-1$
	
	/** The response had a status that wasn't expected. */
	public final static int RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS_VALUE = 30;
	public final static DownloadRetryLevel RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS = new DownloadRetryLevel("RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS", RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS_VALUE); //$NON-NLS-1$
	
	/** Access was denied. */
	public final static int RETRY_LEVEL_RESPONSE_DENIED_VALUE = 40;
	public final static DownloadRetryLevel RETRY_LEVEL_RESPONSE_DENIED = new DownloadRetryLevel("RETRY_LEVEL_RESPONSE_DENIED", RETRY_LEVEL_RESPONSE_DENIED_VALUE); //$NON-NLS-1$
	
	/** Server-side error. */
	public final static int RETRY_LEVEL_SERVER_ERROR_VALUE = 50;
	public final static DownloadRetryLevel RETRY_LEVEL_SERVER_ERROR = new DownloadRetryLevel("RETRY_LEVEL_SERVER_ERROR", RETRY_LEVEL_SERVER_ERROR_VALUE); //$NON-NLS-1$
	
	/** Connection was refused. */
	public final static int RETRY_LEVEL_CONNECT_REFUSED_VALUE = 60;
	public final static DownloadRetryLevel RETRY_LEVEL_CONNECT_REFUSED = new DownloadRetryLevel("RETRY_LEVEL_CONNECT_REFUSED", RETRY_LEVEL_CONNECT_REFUSED_VALUE); //$NON-NLS-1$

	/** Most likely will fail unless the network changes. */
	public final static int RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES_VALUE = 70;
	public final static DownloadRetryLevel RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES = new DownloadRetryLevel("RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES", RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES_VALUE); //$NON-NLS-1$
	
	/** The network appears to be under stress. */
	public final static int RETRY_LEVEL_NETWORK_STRESSED_VALUE = 80;
	public final static DownloadRetryLevel RETRY_LEVEL_NETWORK_STRESSED = new DownloadRetryLevel("RETRY_LEVEL_NETWORK_STRESSED", RETRY_LEVEL_NETWORK_STRESSED_VALUE); //$NON-NLS-1$
	
	/** The network timed out or the connection was dropped. */
	public final static int RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED_VALUE = 90;
	public final static DownloadRetryLevel RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED = new DownloadRetryLevel("RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED", RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED_VALUE); //$NON-NLS-1$
	
	/**
	 * This value means this exception was not produced by the network.
	 */
	public final static int RETRY_LEVEL_NON_NETWORK_EXCEPTION_VALUE = 200;
	public final static DownloadRetryLevel RETRY_LEVEL_NON_NETWORK_EXCEPTION = new DownloadRetryLevel("RETRY_LEVEL_NON_NETWORK_EXCEPTION", RETRY_LEVEL_NON_NETWORK_EXCEPTION_VALUE); //$NON-NLS-1$
	
    /**
     * The order here follows ascending value, and VALUES exposes the same order.
     */
    private final static DownloadRetryLevel[] VALUES_ARRAY = {
            DownloadRetryLevel.RETRY_LEVEL_BUG,
            DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST,
            DownloadRetryLevel.RETRY_LEVEL_REQUEST_UNSATISFIABLE,
            DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS,
            DownloadRetryLevel.RETRY_LEVEL_RESPONSE_DENIED,
            DownloadRetryLevel.RETRY_LEVEL_SERVER_ERROR,
            DownloadRetryLevel.RETRY_LEVEL_CONNECT_REFUSED, 
            DownloadRetryLevel.RETRY_LEVEL_RETRY_FAIL_UNLESS_NETWORK_CHANGES,
            DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED,
            DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED,
            DownloadRetryLevel.RETRY_LEVEL_NON_NETWORK_EXCEPTION,
        };
    /**
     * This list is read-only. Levels are compared by identity, since the constructor is private
     * and these are the only instances.
     */
    public final static List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

    /**
     * Looks a level up by exact constant name, case-sensitively. Returns null for an unknown name
     * or null key.
     */
    public static DownloadRetryLevel get(String key) {
        for (DownloadRetryLevel result : VALUES_ARRAY) {
            if (result.toString().equals(key)) {
                return result;
            }
        }
        return null;
    }
    
	private final int val;
	private final String name;

	private DownloadRetryLevel(String name, int val) {
		this.name = name;
		this.val = val;
	}
	
	/**
	 * The numeric value lets callers compare levels by order, not only by identity.
	 */
	public final int getValue() {
		return val;
	}

	/**
	 * The name returned here is the key get() matches on, so changing it breaks lookups.
	 */
	public final String toString() {
		return name;
	}

}
