/*
 * Filters resumable-download events down to those of one bytes retriever and routes each one by
 * its event type to one of three protected hooks. The hooks do nothing here, so subclasses
 * override only the ones they need.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.IResumableDownloadEventListener;

public class ResumableDownloadStatusListener implements IResumableDownloadEventListener {

	/**
	 * The download whose events are passed on; events are matched to it by reference.
	 */
	protected ResumeableDownload.IBytesRetriever retriever;

	public ResumableDownloadStatusListener(ResumeableDownload.IBytesRetriever retriever) {
		this.retriever = retriever;
	}
	
	
	/**
	 * Events from other downloads are dropped by reference comparison, not equals. The instanceof
	 * checks run in a fixed order, and the first type that matches is the only hook called. An
	 * event that matches none of the three types is ignored.
	 */
	public void onEvent(ResumableDownloadEvent event) {
		if (event.getDownload() != retriever) {
			return;
		}
		if (event instanceof IResumableDownloadEventListener.ResumableDownloadBeginEvent) {
			onResumeableDownloadBeginEvent(event);
			return;
		}
		if (event instanceof IResumableDownloadEventListener.ResumableDownloadStatusEvent) {
			IResumableDownloadEventListener.ResumableDownloadStatusEvent statusEvent = (IResumableDownloadEventListener.ResumableDownloadStatusEvent) event;
			onResumeableDownloadStatusEvent(statusEvent);
			return;
		}
		if (event instanceof IResumableDownloadEventListener.ResumableDownloadRetrieveEvent) {
			IResumableDownloadEventListener.ResumableDownloadRetrieveEvent rr = (IResumableDownloadEventListener.ResumableDownloadRetrieveEvent) event;
			onResumeableDownloadRetrieveEvent(rr);
			return;
		}
	}

	protected void onResumeableDownloadBeginEvent(
			ResumableDownloadEvent event) {
	}
	
	protected void onResumeableDownloadRetrieveEvent(
			ResumableDownloadRetrieveEvent rr) {
	}
	
	protected void onResumeableDownloadStatusEvent(
			ResumableDownloadStatusEvent statusEvent) {
	}
		
}
