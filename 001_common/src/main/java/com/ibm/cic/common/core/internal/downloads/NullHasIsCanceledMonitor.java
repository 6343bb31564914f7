/*
 * Gives one shared cancel monitor that always answers false, for callers that have no real
 * monitor.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.IHasIsCanceled;

/**
 * A cancel monitor that is never canceled.
 */
public class NullHasIsCanceledMonitor implements IHasIsCanceled {

	public static final NullHasIsCanceledMonitor INSTANCE = new NullHasIsCanceledMonitor();

	/**
	 * The constructor is private, so INSTANCE is the only object of this class.
	 */
	private NullHasIsCanceledMonitor() {
	}

	public boolean isCanceled() {
		return false;
	}

	public String toString() {
		return "NullHasIsCanceledMonitor"; //$NON-NLS-1$
	}
}
