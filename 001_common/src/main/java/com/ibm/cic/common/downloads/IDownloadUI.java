package com.ibm.cic.common.downloads;

/**
 * The user interface that downloads consult on failures. Implementations may also be
 * {@link IHasIsCanceled}, {@link ICancelable} or {@link ISuspendResumeUI}.
 */
public interface IDownloadUI {

	/**
	 * @return true if a failed download is retried automatically only after a timeout, false if
	 *         it is retried on every retriable failure
	 */
	public boolean autoRetryOnTimeoutOnly();
}
