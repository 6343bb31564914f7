/*
 * Locates content that arrives on an already open input stream, named for the user, and downloads
 * it by copying the stream to the destination. The copy consumes the stream, so the locator serves
 * one download. Its own content info is empty, so only the expected content info describes the
 * content. Cancellation is checked only before the copy, and failures come back as statuses inside
 * a DownloadedFile.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.internal.downloads.DownloadedIncompleteUsingFile;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Locates content read from an open stream: downloading it copies the stream to the file, so it
 * can be downloaded once.
 */
public class StreamContentLocator extends AbstractContentLocator {

	/**
	 * Used both as the user's name of the content and as toString.
	 */
	private final String userName;
	/**
	 * A download reads it from its current position to its end; this class never resets it.
	 */
	private final InputStream stream;

	/**
	 * @param userName names the stream to the user
	 * @param stream the content
	 * @param expectedContentInfo what the content is expected to be
	 */
	public StreamContentLocator(String userName, InputStream stream, IContentInfo expectedContentInfo) {
		// The empty content info reflects that an open stream gives no size or digest of its own.
		super(ContentInfo.EMPTY_CONTENT_INFO, expectedContentInfo);
		this.userName = userName;
		this.stream = stream;
	}

	public IStatus validateExists(int severity, IProgressMonitor monitor) {
		// An open stream is taken to exist, so OK is returned whatever the severity.
		return Status.OK_STATUS;
	}

	@Override
	public File revealFile() {
		// No local file backs a stream.
		return null;
	}

	@Override
	protected DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			TempUtil.UniqueTempDir dipRoot, IPath destination) throws CoreException {
		// With no file name of its own, the folder name comes from the destination's last segment,
		// e.g. a destination ending in a.jar gives STRLa.jar.
		return FileContentLocator.createNonValidatedDownloadRequest(this, dipRoot, "STRL" + destination.lastSegment(), //$NON-NLS-1$
				destination);
	}

	@Override
	protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session,
			IPath destinationLocation, ITransferMonitor transferPerformance,
			ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
		File destination = destinationLocation.toFile();
		// This is the only cancel check; unlike the file locator, there is none after the copy.
		if (progress.isCanceled()) {
			return new DownloadedFile(ICicStatus.CANCEL_STATUS, null);
		}
		IDownloadIncomplete downloadIncomplete = new DownloadedIncompleteUsingFile(destination);
		try {
			FileUtil.ensureDestinationDirectory(destination);
			// -1 passes an unknown expected length, since the stream's size is not known before
			// reading it.
			long n = FileUtil.copyStream(-1, stream, destination, UserOptions.getDownloadSyncOnClose(),
					transferPerformance);
			if (outReadBytes != null && outReadBytes.length > 0) {
				outReadBytes[0] = n;
			}
			SimpleContentInfo ci = new SimpleContentInfo();
			ci.setSize(n);
			// OK is returned even if a cancel was requested during the copy.
			return new DownloadedFile(ICicStatus.OK_STATUS, destination, ci, downloadIncomplete);
		} catch (IOException e) {
			// Any I/O failure, including one while reading the stream, becomes this locator's
			// download-to-file error.
			ICicStatus status = createErrorDownloadToFile(destination, e);
			return new DownloadedFile(status, null, null, downloadIncomplete);
		}
	}

	public UserNames getUserNames() {
		return new UserNames(null, userName);
	}

	@Override
	public String toString() {
		return userName;
	}
}
