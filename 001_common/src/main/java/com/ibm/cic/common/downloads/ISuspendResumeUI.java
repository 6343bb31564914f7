/*
 * Callbacks a download loop calls on a UI that offers suspend, resume and retry. begin and end
 * bracket the downloads, waitUntilResumeOrRetry blocks while the user holds them, and
 * requestInterruptedState asks to pause before an automatic retry.
 */
package com.ibm.cic.common.downloads;

/**
 * A download UI that lets the user suspend, resume and retry downloads.
 * 
 * @see SuspendResumeUIController.SuspendResumeUIConnector
 */
public interface ISuspendResumeUI extends IDownloadUI, ICancelable {

	/**
	 * Downloads begin.
	 */
	public void begin();

	/**
	 * Downloads are over.
	 */
	public void end();

	/**
	 * Blocks while downloads are suspended or waiting to be retried.
	 * 
	 * @return true if the download should be retried
	 */
	public boolean waitUntilResumeOrRetry();

	/**
	 * Asks to enter the interrupted state, retrying after the given delay.
	 * 
	 * @param retryDelay in milliseconds
	 * @return true if the interrupted state was entered
	 */
	public boolean requestInterruptedState(long retryDelay);

	public boolean isCanceled();

	public void cancel();
}
