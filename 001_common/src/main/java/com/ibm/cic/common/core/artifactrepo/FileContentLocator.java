/*
 * Locates content held in a local file and downloads it by copying that file to a destination
 * path. The instance methods delegate to static helpers that take the locator, file and
 * destination as arguments, which lets StreamContentLocator reuse the request helper. A download
 * checks cancellation, makes the destination directory, and copies with the known file length. It
 * reports the copied byte count through an optional out array and a size-only content info, then
 * checks cancellation again. Failures come back as statuses inside a DownloadedFile rather than as
 * exceptions.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.internal.downloads.DownloadedIncompleteUsingFile;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Locates content kept in a local file: downloading it copies the file.
 */
public class FileContentLocator extends AbstractContentLocator {

	/**
	 * The source of the content; this class only reads it.
	 */
	private final File file;

	public FileContentLocator(File file, IContentInfo locatorContentInfo) {
		super(locatorContentInfo);
		this.file = file;
	}

	public FileContentLocator(File file, IContentInfo locatorContentInfo, IContentInfo expectedContentInfo) {
		super(locatorContentInfo, expectedContentInfo);
		this.file = file;
	}

	/**
	 * @return OK if the file exists, else a does-not-exist status of the given severity
	 */
	public static IStatus validateFileExists(int severity, UserNames context, IContentLocator locator, File file) {
		// Only existence is checked, so a directory at the path also passes, because File.exists
		// is true for directories.
		if (file.exists()) {
			return Status.OK_STATUS;
		}
		return makeDoesNotExistStatus(severity, context, locator, null);
	}

	/**
	 * Copies the file to the destination.
	 */
	public static IDownloadedFile downloadToFileNoValidationNoResumeRetry(AbstractContentLocator locator,
			IDownloadSession session, File file, IPath destinationLocation, ITransferMonitor transferPerformance,
			ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
		File destination = destinationLocation.toFile();
		// A cancel seen before any work returns a cancel status with no file, so no destination
		// directory is made.
		if (progress.isCanceled()) {
			return new DownloadedFile(ICicStatus.CANCEL_STATUS, null);
		}
		// The incomplete-download handle over the destination is made before copying, so every
		// later result, whether success, cancel or failure, carries it.
		IDownloadIncomplete downloadIncomplete = new DownloadedIncompleteUsingFile(destination);
		try {
			// Parent directories must exist before the copy writes the destination.
			FileUtil.ensureDestinationDirectory(destination);
			// The file's length is passed as the expected size, whereas the stream locator passes
			// -1; n is the count copyStream returns.
			long n = FileUtil.copyStream(file.length(), new FileInputStream(file), destination,
					UserOptions.getDownloadSyncOnClose(), transferPerformance);
			// The out array is optional: when it is null or empty it is skipped, otherwise element
			// 0 gets the count, e.g. a 4096-byte copy sets outReadBytes[0] to 4096.
			if (outReadBytes != null && outReadBytes.length > 0) {
				outReadBytes[0] = n;
			}
			// Only the size is set on this content info.
			SimpleContentInfo ci = new SimpleContentInfo();
			ci.setSize(n);
			// A cancel during the copy still returns the destination, content info and incomplete
			// handle, but with a cancel status.
			if (progress.isCanceled()) {
				return new DownloadedFile(ICicStatus.CANCEL_STATUS, destination, ci, downloadIncomplete);
			}
			return new DownloadedFile(ICicStatus.OK_STATUS, destination, ci, downloadIncomplete);
		} catch (FileNotFoundException e) {
			ICicStatus status = makeDoesNotExistStatus(IStatus.ERROR, locator, null);
			return new DownloadedFile(status, null, null, downloadIncomplete);
		} catch (IOException e) {
			// Any other I/O failure becomes the locator's download-to-file error status for the
			// destination.
			ICicStatus status = locator.createErrorDownloadToFile(destination, e);
			return new DownloadedFile(status, null, null, downloadIncomplete);
		}
	}

	/**
	 * @param simpleName names the folder of the download in progress
	 * @return the request of a download that is not validated, kept in the folder of non-validated
	 *         file downloads
	 */
	public static DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			AbstractContentLocator locator, TempUtil.UniqueTempDir dipRoot, String simpleName, IPath destination)
			throws CoreException {
		// The in-progress path is the non-validated file folder under the unique temp directory,
		// with simpleName appended as its last segment.
		IPath inProgressPath = DownloadInProgressManager.getNonValidatedFileDir(dipRoot.getUniqueTempDir())
				.append(simpleName);
		// The shared manager instance turns the locator, temp root, in-progress path and
		// destination into the request.
		return DownloadInProgressManager.INSTANCE.getNonValidatedDownload(locator, dipRoot, inProgressPath,
				destination);
	}

	/**
	 * The monitor is not used; only the file's existence is checked, with no user-name context.
	 */
	public IStatus validateExists(int severity, IProgressMonitor monitor) {
		return validateFileExists(severity, null, this, file);
	}

	@Override
	public File revealFile() {
		// The content is already a local file, so that file itself is revealed.
		return file;
	}

	@Override
	protected DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			TempUtil.UniqueTempDir dipRoot, IPath destination) throws CoreException {
		// The FILEL prefix sets file-locator folder names apart from the STRL ones of the stream
		// locator, e.g. a file a.zip gives the folder name FILELa.zip.
		return createNonValidatedDownloadRequest(this, dipRoot, "FILEL" + file.getName(), destination); //$NON-NLS-1$
	}

	@Override
	protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance, ResumableDownloadProgress.IResumableDownloadProgress progress,
			long[] outReadBytes) {
		// Passes this locator so that error statuses are built by it.
		return downloadToFileNoValidationNoResumeRetry(this, session, file, destination, transferPerformance,
				progress, outReadBytes);
	}

	public UserNames getUserNames() {
		// The first name is null and the second is the file path.
		return new UserNames(null, file.toString());
	}

	@Override
	public String toString() {
		return file.toString();
	}
}
