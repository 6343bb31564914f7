/*
 * Logs through ResumeableDownload.log while a resumable download runs. The base listener, built
 * with the retriever, passes each retrieve event and status event to the two handlers here.
 */
package com.ibm.cic.common.core.internal.downloads;

import org.eclipse.core.runtime.IStatus;

/**
 * Logs, while a resumable download runs, each attempt that did not succeed and each status the
 * download reports, so the log shows the retries as they happen.
 */
public class ResumableDownloadLiveStatus extends ResumableDownloadStatusListener {

	public ResumableDownloadLiveStatus(ResumeableDownload.IBytesRetriever retriever) {
		super(retriever);
	}

	protected void onResumeableDownloadRetrieveEvent(ResumableDownloadRetrieveEvent rr) {
		IStatus status = rr.getRetrieved().getStatus();
		// Attempts with an OK status are not logged; only failures appear.
		if (!status.isOK()) {
			ResumeableDownload.log.status(status);
		}
	}

	protected void onResumeableDownloadStatusEvent(ResumableDownloadStatusEvent statusEvent) {
		// Every status event is logged, whatever its severity.
		ResumeableDownload.log.status(statusEvent.getStatus());
	}
}
