/*
 * Listener for events raised by a FileCacheManager. Every event carries the manager that raised
 * it, and GetFileEvent adds the requested file content info plus the forceRefresh and useTimeout
 * flags.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.common.downloads.IFileContentInfo;

public interface IFileCacheManagerEventListener {
	
	public void onEvent(FileCacheManagerEvent event);

	/**
	 * The manager is fixed at construction and has no setter. The non-null assert is checked only
	 * when assertions are enabled.
	 */
	public static abstract class FileCacheManagerEvent {
		private FileCacheManager fcm;
	
		protected FileCacheManagerEvent(FileCacheManager fcm) {
			assert fcm != null;
			this.fcm = fcm;
		}

		public FileCacheManager getFileCacheManager() {
			return this.fcm;
		}
	}
	
	/**
	 * All fields are set once in the constructor and exposed only through getters.
	 */
	public static class GetFileEvent extends FileCacheManagerEvent {
		private IFileContentInfo fileContentInfo;
		private boolean forceRefresh;
		private boolean useTimeout;
		
		public GetFileEvent(FileCacheManager fcm, IFileContentInfo fileContentInfo, boolean forceRefresh, boolean useTimeout) {
			super(fcm);
			this.fileContentInfo = fileContentInfo;
			this.forceRefresh = forceRefresh;
			this.useTimeout = useTimeout;
		}
		
		/**
		 * 
		 * @return IFileContentInfo
		 */
		public IFileContentInfo getFileContentInfo() {
			return this.fileContentInfo;
		}
		public boolean isForceRefresh() {
			return this.forceRefresh;
		}
		public boolean isUseTimeout() {
			return this.useTimeout;
		}
		
		/**
		 * Lists the content info and both flags but not the manager.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("fileContentInfo=");
			sb.append(this.fileContentInfo);
			sb.append(" forceRefresh=");
			sb.append(this.forceRefresh);
			sb.append(" useTimeout=");
			sb.append(this.useTimeout);
			return sb.toString();
		}
	}
}
