package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implemented by an input adapter for handling download operations
 */
public interface IDownload {

	/**
	 * @return an object representing all names applicable to this download
	 */
	UserNames getUserNames();

	/**
	 * Download the contents of an input to a given file.
	 * 
	 * @param session session
	 * @param localDir destination directory 
	 * @param monitor progress monitor
	 * @return the downloaded file
	 */
	IDownloadedFile downloadToFile(IDownloadSession session, IPath localDir, IProgressMonitor monitor);
}
