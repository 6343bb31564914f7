/*
 * Presents a locator of an inner repository as if it belonged to another repository. Only
 * getArtifactRepository is answered from the wrapper's own field. Every other call, toString
 * included, is forwarded unchanged to the wrapped locator. Callers that group or report locators
 * by repository therefore see the outer repository, while downloads, validation and content info
 * still act on the inner one.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.NotValidatedPolicy;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A locator of an inner repository (a disk, a master setup disk) shown as a locator of the
 * repository that refers to it.
 */
public class WrappedLocator implements IArtifactLocator {

	/**
	 * Returned by getArtifactRepository in place of the inner locator's own repository. Neither
	 * field is checked for null.
	 */
	private final IRepository reference;
	private final IArtifactLocator locator;

	/**
	 * @param reference the repository the locator is shown for
	 * @param locator the locator of the inner repository
	 */
	public WrappedLocator(IRepository reference, IArtifactLocator locator) {
		this.reference = reference;
		this.locator = locator;
	}

	/**
	 * @return the repository the locator is shown for
	 */
	public IRepository getArtifactRepository() {
		// The only method that is not forwarded. The inner locator's repository is hidden, so
		// callers cannot reach the inner repository through this wrapper.
		return reference;
	}

	public IArtifact getArtifact() {
		return locator.getArtifact();
	}

	public IArtifactKey getArtifactKey() {
		return locator.getArtifactKey();
	}

	public IContentInfo getContentInfo() {
		return locator.getContentInfo();
	}

	public void setContentInfo(IContentInfo ci) {
		// Writes straight to the inner locator, so content info set through the wrapper is also
		// seen by anyone else holding the same inner locator.
		locator.setContentInfo(ci);
	}

	public IContentInfo getExpectedContentInfo() {
		return locator.getExpectedContentInfo();
	}

	public IContentInfo getValidatedContentInfo() {
		return locator.getValidatedContentInfo();
	}

	public IStatus validate(NotValidatedPolicy nvp) {
		return locator.validate(nvp);
	}

	public IStatus validateExists(int severity, IProgressMonitor monitor) {
		return locator.validateExists(severity, monitor);
	}

	public File revealFile() {
		return locator.revealFile();
	}

	public ICicStatus createErrorDownloadToFile(File destination, Exception e) {
		return locator.createErrorDownloadToFile(destination, e);
	}

	public CicMultiStatus createMultiStatusDownloadToFile(int severity, int code, File destination) {
		return locator.createMultiStatusDownloadToFile(severity, code, destination);
	}

	public UserNames getUserNames() {
		return locator.getUserNames();
	}

	public IDownloadedFile downloadToFile(IDownloadSession session, IPath localDir, IProgressMonitor monitor) {
		// The inner locator does the download, so the file comes from the inner repository even
		// though getArtifactRepository names the outer one.
		return locator.downloadToFile(session, localDir, monitor);
	}

	@Override
	public String toString() {
		// Also forwarded, so log output shows the inner locator's text with no mention of the
		// outer repository.
		return locator.toString();
	}
}
