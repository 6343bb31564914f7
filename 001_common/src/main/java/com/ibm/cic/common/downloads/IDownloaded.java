package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.utils.ICicStatus;

import org.eclipse.core.runtime.IStatus;

/**
 * The result of a download: its status and what is known about the content downloaded.
 */
public interface IDownloaded {

	/**
	 * A status telling of a problem met during a download that went on after it (e.g. an attempt
	 * that failed and was retried).
	 */
	public interface IIntermediateProblemStatus extends IStatus {
	}

	/**
	 * @return the status of the download
	 */
	public ICicStatus getStatus();

	/**
	 * @return what is known about the content downloaded, may be null
	 */
	public IContentInfo getDownloadContentInfo();
}
