/*
 * Forms a tree of monitors: each TransferMonitor passes startTransfer, update and done on to its
 * listeners, which are TransferMonitor objects themselves and may pass the calls further. A
 * transfer calls startTransfer, then any number of updates, then done. needsUpdates lets the code
 * doing the transfer skip computing rates and percentages when no monitor in the tree wants them.
 */
package com.ibm.cic.common.downloads;

import java.util.ArrayList;
import java.util.List;

/**
 * A transfer monitor. The one doing the transfer calls {@link #startTransfer(long, long)},
 * {@link #update(int, long, long, long, long)} and {@link #done()}; this class passes each call
 * on to its listeners, and subclasses override them to act on the progress. Cancellation is asked
 * of the cancel monitor given at construction.
 */
public class TransferMonitor implements ITransferMonitor {

	/**
	 * Only this monitor's own cancel source counts; listeners are never asked whether they are
	 * canceled.
	 */
	private final IHasIsCanceled cancelMonitor;

	/**
	 * Guarded by this monitor's lock. Duplicates are kept, so a listener added twice gets each
	 * call twice.
	 */
	private final List<TransferMonitor> listeners = new ArrayList<TransferMonitor>(1);

	/**
	 * @param cancelMonitor may be null, meaning never canceled
	 */
	public TransferMonitor(IHasIsCanceled cancelMonitor) {
		this.cancelMonitor = cancelMonitor;
	}

	public boolean isCanceled() {
		return cancelMonitor != null && cancelMonitor.isCanceled();
	}

	public synchronized void addListener(TransferMonitor listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(TransferMonitor listener) {
		listeners.remove(listener);
	}

	/**
	 * The snapshot is taken under the lock, so callbacks run unlocked and may add or remove
	 * listeners.
	 */
	private synchronized TransferMonitor[] getListeners() {
		return listeners.toArray(new TransferMonitor[listeners.size()]);
	}

	/**
	 * A transfer starts.
	 * 
	 * @param bytesTotal the size of the whole content, -1 if unknown
	 * @param bytesToTransfer the bytes this transfer is to move (less than the total when resuming),
	 *            -1 if unknown
	 */
	public void startTransfer(long bytesTotal, long bytesToTransfer) {
		for (TransferMonitor l : getListeners()) {
			l.startTransfer(bytesTotal, bytesToTransfer);
		}
	}

	/**
	 * Progress of the transfer.
	 * 
	 * @param percentDone
	 * @param bytesTransferred
	 * @param bytesToTransferTotal
	 * @param bytesPerSecondTotal the average rate since the start
	 * @param bytesPerLastSecond the rate of the last second
	 */
	public void update(int percentDone, long bytesTransferred, long bytesToTransferTotal, long bytesPerSecondTotal,
			long bytesPerLastSecond) {
		for (TransferMonitor l : getListeners()) {
			l.update(percentDone, bytesTransferred, bytesToTransferTotal, bytesPerSecondTotal, bytesPerLastSecond);
		}
	}

	/**
	 * The transfer is over.
	 */
	public void done() {
		for (TransferMonitor l : getListeners()) {
			l.done();
		}
	}

	/**
	 * @return whether {@link #update(int, long, long, long, long)} is wanted: true if a listener
	 *         wants it
	 */
	public boolean needsUpdates() {
		// With no listeners this returns false, so a subclass that wants updates for itself must
		// override it.
		for (TransferMonitor l : getListeners()) {
			if (l.needsUpdates()) {
				return true;
			}
		}
		return false;
	}
}
