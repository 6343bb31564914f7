/*
 * Locates content at a URL and downloads it through the download handler that TransferManager has
 * registered for the URL's protocol. The static downloadToFileNoValidationNoResumeRetry does the
 * transfer itself and reports outcomes (success, cancel, missing content, other errors) as a
 * status inside a DownloadedFile rather than by throwing. The instance override passes this
 * locator and its URL to that static method. Retry decisions also go to the protocol's handler,
 * with the superclass as fallback. Existence checks use TransferUtils.existsURL and map each
 * result or failure to an IStatus.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.FileContentLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.downloads.DownloadContextThreadLocalInheritedAndGlobal;
import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.internal.downloads.DownloadedIncompleteUsingFile;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.JettyDataKeeper;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.DownloadRetryLevel;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.TransferManager;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * A content locator for a URL, downloaded through the handler registered for its protocol.
 */
public class URLContentLocator extends AbstractContentLocator {

	/**
	 * Source of all behaviour here: its protocol selects the download handler, its text is the
	 * download source and the user-visible name, and its path names the temporary download
	 * request.
	 */
	private final URL url;

	public URLContentLocator(URL url, IContentInfo locatorContentInfo) {
		super(locatorContentInfo);
		this.url = url;
	}

	public URLContentLocator(URL url, IContentInfo locatorContentInfo, IContentInfo expectedContentInfo) {
		super(locatorContentInfo, expectedContentInfo);
		this.url = url;
	}

	/**
	 * @return the file of a file URL, or null
	 */
	public File revealFile() {
		return FileURLUtil.toFile(url);
	}

	/**
	 * The severity is used only for the does-not-exist status. A CoreException's own status is
	 * returned unchanged, and any other exception becomes an error status with code 4 that names
	 * the locator's logical name. The context may be null, as validateExists passes.
	 */
	public static IStatus validateURLExists(int severity, UserNames context, IContentLocator locator,
			URL url, IProgressMonitor monitor) {
		try {
			boolean exists = TransferUtils.existsURL(url, monitor);
			if (exists)
				return Status.OK_STATUS;
			else {
				return makeDoesNotExistStatus(severity, context, locator, /* expectedSize */null);
			}
		} catch (CoreException ce) {
			return ce.getStatus();
		} catch (Exception e) {
			String msg = NLS.bind(Messages.exist_check_failed, locator.getUserNames().getLogicalName());
			return Statuses.ERROR.get(4, e, msg);
		}
	}

	public IStatus validateExists(int severity, IProgressMonitor monitor) {
		return validateURLExists(severity, /* context */null, this, url, monitor);
	}

	/**
	 * Lets the protocol's handler classify the failure. The superclass rule is used only when no
	 * handler is registered for the protocol.
	 */
	protected DownloadRetryLevel retryLevel(Exception e) {
		DownloadHandler dh = TransferManager.INSTANCE.getHandler(url.getProtocol());
		if (dh == null)
			return super.retryLevel(e);
		return dh.retryLevel(e);
	}

	public URL getWebURL() {
		return url;
	}

	public static IDownloadedFile downloadToFileNoValidationNoResumeRetry(AbstractContentLocator locator,
			IDownloadSession session, URL url, IPath destinationLocation, ITransferMonitor transferPerformance,
			ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {

		// With no handler, the result is an error status (code 103) and no file. This check runs
		// before the cancel check, so a missing handler is reported even on a canceled progress.
		DownloadHandler dh = TransferManager.INSTANCE.getHandler(url.getProtocol());
		File destination = destinationLocation.toFile();
		if (dh == null) {

			String msg = NLS.bind(Messages.no_download_handler_available, url.getProtocol());
			ICicStatus statusDetail = Statuses.ERROR.get(103, msg);
			return new DownloadedFile(statusDetail, null);

		}

		// a cancel is not honored once the UI session has been destroyed
		if (progress.isCanceled() && !JettyDataKeeper.INSTANCE.isUISessionDestroyed()) {
			// Returns before any transfer starts, so no file is created or reported.
			return new DownloadedFile(ICicStatus.CANCEL_STATUS, null);
		}

		// Created before the try so that the DownloadedFile built on each path inside it, failures
		// included, carries the same incomplete-download record for the destination.
		IDownloadIncomplete downloadIncomplete = new DownloadedIncompleteUsingFile(destination);

		try {

			long expectedSize = locator.getContentInfo().getSizeInfo().getDownloadSize();
			// Long.MIN_VALUE marks an unknown size and is passed to the handler as -1. For
			// example, a size info reporting Long.MIN_VALUE yields expectedSize -1, while 2048 is
			// passed through as is.
			if (expectedSize == Long.MIN_VALUE)
				expectedSize = -1;

			// Only when this user option is set, a size is known and the locator is an artifact
			// locator: the artifact eclipse/plugin/org.eclipse.test then has its table-of-contents
			// size dropped (set to -1), and a warning with the URL is logged.
			if (UserOptions.CIC_REPO_ATOC_IGNORE_DOWNLOADSIZE_FOR_KNOWN_BUILD_ISSUE.isSet() && expectedSize != -1
					&& (locator instanceof IArtifactLocator)) {
				IArtifactLocator artifactLocator = (IArtifactLocator) locator;
				IArtifactKey key = artifactLocator.getArtifactKey();
				// If org.eclipse.test is in the repo
				if (key.getNamespace().equals("eclipse") && key.getQualifier().equals("plugin") //$NON-NLS-1$ //$NON-NLS-2$
						&& key.getId().getId().equals("org.eclipse.test")) { //$NON-NLS-1$
					expectedSize = -1;
					Logger.getGlobalLogger()
							.warning("Not using expected download size from table of contents " //$NON-NLS-1$ 
									+ "for ''{0}'' as there were inconsistencies breaking the build", //$NON-NLS-1$ 
									url);
				}
			}

			IContentInfo ciDownload = dh.download(DownloadContextThreadLocalInheritedAndGlobal.CONTEXT,
					url.toExternalForm(), destination.toString(), expectedSize, transferPerformance, outReadBytes);
			// A cancel seen after the transfer still returns the destination and the handler's
			// content info, so the caller can find what was written.
			if (progress.isCanceled()) {
				return new DownloadedFile(ICicStatus.CANCEL_STATUS, destination, ciDownload, downloadIncomplete);
			}

			return new DownloadedFile(ICicStatus.OK_STATUS, destination, ciDownload, downloadIncomplete);

		} catch (FileNotFoundException e) {

			// A missing source becomes an error-severity does-not-exist status with no file.
			ICicStatus status = makeDoesNotExistStatus(4, locator, null);
			return new DownloadedFile(status, null, null, downloadIncomplete);

		} catch (DownloadCanceledException e) {

			// Unlike other failures, a cancel keeps the destination in the result.
			ICicStatus status = TransferUtils.convertDownloadCancelToStatus(e);
			return new DownloadedFile(status, destination, null, downloadIncomplete);

		} catch (Exception e) {

			// Any other failure is turned into a status by the locator itself, and no file is
			// returned.
			ICicStatus status = locator.createErrorDownloadToFile(destination, e);
			return new DownloadedFile(status, null, null, downloadIncomplete);

		}

	}

	@Override
	protected DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			TempUtil.UniqueTempDir dipRoot, IPath destination) throws CoreException {
		// The request name is the simple name of the URL path with the prefix "URLL".
		String simpleName = "URLL" + PathUtil.getSimpleName(url.getPath());//$NON-NLS-1$
		return FileContentLocator.createNonValidatedDownloadRequest(this, dipRoot, simpleName, destination);
	}

	@Override
	protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session,
			IPath destinationLocation, ITransferMonitor transferPerformance,
			ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
		return downloadToFileNoValidationNoResumeRetry(this, session, url, destinationLocation,
				transferPerformance, progress, outReadBytes);
	}

	@Override
	public UserNames getUserNames() {
		// The logical name is the full URL text, the same text that toString returns.
		return new UserNames(null, url.toString());
	}

	@Override
	public String toString() {
		return url.toString();
	}

}
