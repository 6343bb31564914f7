/*
 * Base for downloads that prepares the call before the subclass transfer runs. A missing monitor
 * becomes a no-op monitor, and a missing session is replaced by a session made and closed around
 * one recursive call. An already-canceled monitor ends the call with a cancel result. The transfer
 * monitor given to doDownloadToFile asks the progress monitor whether it is canceled. Error and
 * multi-status helpers name the destination or, when there is none, the logical user name.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.base.IDownload;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.TransferMonitor;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Base of downloads: a download with no session gets a session of its own for the call, and the
 * transfer is canceled through the progress monitor.
 */
public abstract class AbstractDownload implements IDownload {

	public IDownloadedFile downloadToFile(IDownloadSession session, IPath destination, IProgressMonitor monitor) {
		final IProgressMonitor mon = monitor != null ? monitor : new NullProgressMonitor();
		// The recursive call gets a non-null session, so it passes this branch. The finally closes
		// the session even when the download throws.
		if (session == null) {
			IDownloadSession singleCallSession = IDownloadSession.FACTORY.createDownloadSession();
			try {
				return downloadToFile(singleCallSession, destination, mon);
			} finally {
				singleCallSession.close();
			}
		}
		// This is checked before any transfer starts, so a canceled call returns a cancel status
		// with no file and no content info.
		if (mon.isCanceled()) {
			return new DownloadedFile(ICicStatus.CANCEL_STATUS, null, null);
		}
		// Cancellation is read live from the progress monitor each time the transfer asks, not
		// captured once here.
		ITransferMonitor transferMonitor = new TransferMonitor(new IHasIsCanceled() {
			public boolean isCanceled() {
				return mon.isCanceled();
			}
		});
		return doDownloadToFile(session, destination, transferMonitor, mon);
	}

	/**
	 * Downloads to the destination.
	 */
	protected abstract IDownloadedFile doDownloadToFile(IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance, IProgressMonitor monitor);

	/**
	 * @return an error status for a failed download to the destination
	 */
	public ICicStatus createErrorDownloadToFile(File destination, Exception e) {
		// A null destination makes the message name the logical name from getUserNames instead of
		// a path.
		return Statuses.ERROR.get(e, Messages.AbstractContentLocator_downloadLocator,
				destination == null ? getUserNames().getLogicalName() : destination.toString());
	}

	/**
	 * @return a multi-status for the download to the destination
	 */
	public CicMultiStatus createMultiStatusDownloadToFile(int severity, int code, File destination) {
		// As in the error helper, a null destination falls back to the logical name.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(code, Messages.AbstractContentLocator_downloadLocator,
				new Object[] { destination == null ? getUserNames().getLogicalName() : destination.toString() });
		return ms;
	}
}
