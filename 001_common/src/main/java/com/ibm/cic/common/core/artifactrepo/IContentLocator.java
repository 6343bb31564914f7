/*
 * Declares a content locator carrying three content infos: what the locator itself gives, what the
 * content is expected to be, and the digests validated so far. Callers can compare before
 * downloading through validate, check that the content exists, reach a local file when there is
 * one, and build the error statuses that a download to a file reports.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.base.IDownload;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Locates a piece of content that can be downloaded to a file and validated against its digests.
 */
public interface IContentLocator extends IDownload {

	/**
	 * @return the content info the locator itself gives (never null)
	 */
	public IContentInfo getContentInfo();

	/**
	 * Replaces the locator's own content info, the one returned by getContentInfo.
	 */
	public void setContentInfo(IContentInfo ci);

	/**
	 * @return the content info the content is expected to have (never null)
	 */
	public IContentInfo getExpectedContentInfo();

	/**
	 * @return the digests validated so far
	 */
	public IContentInfo getValidatedContentInfo();

	/**
	 * Compares the locator's content info with the expected content info before any download.
	 * 
	 * @param nvp what to do when there is no digest to compare
	 * @return the status of the comparison
	 */
	public IStatus validate(NotValidatedPolicy nvp);

	/**
	 * @param severity severity of the status returned when the content does not exist
	 * @param monitor
	 * @return OK if the content exists
	 */
	public IStatus validateExists(int severity, IProgressMonitor monitor);

	/**
	 * @return the local file holding the content, or null if there is none
	 */
	public File revealFile();

	/**
	 * Builds the status a failed download to the destination reports; the file and stream locators
	 * return it on an IOException.
	 */
	public ICicStatus createErrorDownloadToFile(File destination, Exception e);

	public CicMultiStatus createMultiStatusDownloadToFile(int severity, int code, File destination);
}
