package com.ibm.cic.common.downloads;

/**
 * Watches a transfer: tells whether it is canceled, and passes the progress of the transfer on to
 * listeners.
 */
public interface ITransferMonitor extends IHasIsCanceled {

	/**
	 * @param listener receives the progress callbacks of the transfers
	 */
	public void addListener(TransferMonitor listener);

	/**
	 * @param listener
	 */
	public void removeListener(TransferMonitor listener);
}
