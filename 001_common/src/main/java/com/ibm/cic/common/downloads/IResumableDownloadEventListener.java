/*
 * Defines a listener that receives resumable-download events through one onEvent method; every
 * event wraps a download object, and the three subclasses mark a start, carry an IStatus, or carry
 * a ResumeableDownload.Retrieved result.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.ResumeableDownload;

import org.eclipse.core.runtime.IStatus;

public interface IResumableDownloadEventListener {
	
	public abstract static class ResumableDownloadEvent {
		private final Object download;
		
		/**
		 * The download is held as a plain Object, so listeners cast it themselves; the non-null
		 * check runs only with assertions enabled.
		 */
		protected ResumableDownloadEvent(Object download) {
			assert download != null;
			this.download = download;
		}

		public Object getDownload() {
			return download;
		}
	}
	
	public void onEvent(ResumableDownloadEvent event);
	
	public static class ResumableDownloadBeginEvent extends ResumableDownloadEvent {

		public ResumableDownloadBeginEvent(Object download) {
			super(download);
		}
	}

	
	public static class ResumableDownloadStatusEvent extends ResumableDownloadEvent {
		
		private final IStatus status;
		
		/**
		 * A null status is rejected only when assertions are on; otherwise getStatus may return
		 * null.
		 */
		public ResumableDownloadStatusEvent(Object download, IStatus status) {
			super(download);
			assert status != null;
			this.status = status;
		}

		public IStatus getStatus() {
			return status;
		}
	}

	public static class ResumableDownloadRetrieveEvent extends ResumableDownloadEvent {
		
		private final ResumeableDownload.Retrieved retrieved;
		
		public ResumableDownloadRetrieveEvent(Object download, ResumeableDownload.Retrieved retrieved) {
			super(download);
			assert retrieved != null;
			this.retrieved = retrieved;
		}

		public ResumeableDownload.Retrieved getRetrieved() {
			return retrieved;
		}
	}
}
