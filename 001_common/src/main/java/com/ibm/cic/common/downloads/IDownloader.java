package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.repository.ICicLocation;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Downloads files for the file cache.
 */
public interface IDownloader {

	/**
	 * Downloads the file to the destination, validating it against the given content info.
	 * 
	 * @param sourceContentInfo the location of the file and its expected size and digests
	 * @param destination
	 * @param monitor
	 * @return the status of the download
	 * @throws CoreException
	 */
	public IStatus downloadToFile(IFileContentInfo sourceContentInfo, File destination, IProgressMonitor monitor)
			throws CoreException;

	/**
	 * @param location
	 * @return true if a file from the location should be kept in the file cache
	 */
	public boolean locationShouldBeCached(ICicLocation location);
}
