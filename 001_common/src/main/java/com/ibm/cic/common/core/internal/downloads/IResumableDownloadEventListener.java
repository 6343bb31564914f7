/*
 * Listener for resumable download events. Each event carries an opaque download object, and
 * subclasses mark the start of a download or carry a status or a retrieved result. Fields are set
 * only in constructors and have no setters, so changed data needs a new event.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.ResumeableDownload;

import org.eclipse.core.runtime.IStatus;

public interface IResumableDownloadEventListener {

	public void onEvent(ResumableDownloadEvent event);
	
	public static abstract class ResumableDownloadEvent {
		private Object download;
		
		protected ResumableDownloadEvent(Object download) {
			// The non-null check runs only when assertions are enabled.
			assert download != null;
			this.download = download;
		}
		
		/**
		 * Miscellaneous data object to be associated with this download.  To change the 
		 * data object, clients must create a new event.
		 * 
		 * @return
		 */
		public Object getDownload() {
			return this.download;
		}
	}
	
	/**
	 * The status is asserted non-null, under the same condition.
	 */
	public static class ResumableDownloadStatusEvent extends ResumableDownloadEvent {
		private IStatus status;
		
		public ResumableDownloadStatusEvent(Object download, IStatus status) {
			super(download);
			assert status != null;
			this.status = status;
		}
		
		public IStatus getStatus() {
			return this.status;
		}
	}
	
	/**
	 * Carries no data beyond the download object.
	 */
	public static class ResumableDownloadBeginEvent extends ResumableDownloadEvent {
		public ResumableDownloadBeginEvent(Object download) {
			super(download);
		}
	}
	
	public static class ResumableDownloadRetrieveEvent extends ResumableDownloadEvent {
		private ResumeableDownload.Retrieved retrieved;
		
		public ResumableDownloadRetrieveEvent(Object download, ResumeableDownload.Retrieved retrieved) {
			super(download);
			assert retrieved != null;
			this.retrieved = retrieved;
		}
		
		public ResumeableDownload.Retrieved getRetrieved() {
			return this.retrieved;
		}
	}
	
}
