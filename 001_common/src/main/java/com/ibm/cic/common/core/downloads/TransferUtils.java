package com.ibm.cic.common.core.downloads;

import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.StreamContentLocator;
import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.repository.URLContentLocator;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IRestorePrevious;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.Messages;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.downloads.TransferManager;
import com.ibm.cic.common.downloads.TransferMonitor;
import com.ibm.cic.common.logging.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class TransferUtils {

	private static IStatus createErrorStatusGetStreamForURL(URL url, Exception e) {
		IStatus status = Statuses.ERROR.get(5000, e,
				Messages.TransferUtils_failed_to_get_stream, url.toString());
		return status;
	}

	/**
	 * This method is used to download the given source URL.
	 * 
	 * @param session
	 *            The session of download.
	 * @param source
	 *            The given source URL.
	 * @param destination
	 *            the location of downloaded file
	 * @param expectedContentInfo
	 *            the expected content info for validation
	 * @param monitor
	 *            the progress monitor
	 * @return result Status of downloading operation
	 */
	public static IStatus download(IDownloadSession session, ICicLocation source, File destination,
			IContentInfo expectedContentInfo, IProgressMonitor monitor) {
		assert source != null;
		assert destination != null;

		URL url = source.toURL();
		assert url != null;

		// With no session supplied, a session is created just for this call and closed in the
		// finally block, so it never outlives the recursive call that uses it.
		if (session == null) // create one if not provided
		{
			IDownloadSession singleCallSession = IDownloadSession.FACTORY.createDownloadSession();
			try {
				return download(singleCallSession, source, destination, expectedContentInfo, monitor);
			} finally {
				singleCallSession.close();
			}
		}

		URLContentLocator urlLocator = new URLContentLocator(url, expectedContentInfo);

		IDownloadedFile dlf = urlLocator.downloadToFile(session, new Path(destination.toString()), monitor);

		return dlf.getStatus();
	}

	/**
	 * Downloads the URL to the named file through the protocol's download handler, without
	 * validation.
	 * 
	 * @param source
	 * @param destination the path of the file
	 * @param monitor may be null
	 * @return OK, or the error of the download (a cancel status when canceled)
	 */
	public static IStatus download(URL source, String destination, IProgressMonitor monitor) {
		DownloadContextThreadLocalInheritedAndGlobal.CancelMonitorRestorePrevious cmrp = DownloadContextThreadLocalInheritedAndGlobal
				.setupDownloadHandlerCancel(monitor);
		try {
			privateDownloadHandlerDownload(null, source, new File(destination), new TransferMonitor(cmrp.getCancelMonitor()));
			return Status.OK_STATUS;
		} catch (FileNotFoundException e) {
			return createErrorStatusGetStreamForURL(source, e);
		} catch (CoreException e) {
			return e.getStatus();
		} finally {
			cmrp.restore();
		}
	}

	/**
	 * This method used to determine whether the URL exists. Implemented as
	 * existsStatus(...).isOK().
	 */
	public static boolean exists(ICicLocation source, IProgressMonitor monitor) {
		IStatus status = existsStatus(source, monitor);
		return status.isOK();
	}

	/**
	 * This method used to determine whether the URL exists and returns the
	 * status of the check.
	 */
	public static IStatus existsStatus(ICicLocation source, IProgressMonitor monitor) {
		assert source != null;

		URL url = source.toURL();
		assert url != null;

		URLContentLocator urlLocator = new URLContentLocator(url, ContentInfo.EMPTY_CONTENT_INFO);

		// The first argument is passed to the locator unchanged; its meaning depends on
		// validateExists.
		IStatus status = urlLocator.validateExists(4, monitor);

		return status;
	}

	static class DeleteTempFileOnCloseInputStream extends FilterInputStream {
		private final File tempFile;

		protected DeleteTempFileOnCloseInputStream(File tempFile, InputStream in) {
			super(in);
			this.tempFile = tempFile;
		}

		public void close() throws IOException {
			try {
				super.close();
			} finally {
				tempFile.delete();
			}
		}
	}

	public interface IDownloadProgress {
		/**
		 * 
		 * @param percent
		 * @param completed
		 * @param total
		 * @param rate
		 * @param timeLeft
		 * @param message
		 */
		void updateMessage(int percent, long completed, long total, long rate, long timeLeft, String message);
	}

	public static ContentInfoComputation.IValidatingInputStream validateInputStreamContentInfo(File file,
			InputStream in, IContentInfo contentInfo) {

		// Long.MIN_VALUE marks an unknown size; with no digests and no size there is nothing to
		// check, so the stream is only passed through.
		if (contentInfo.getAvailableDigestsCount() <= 0 && contentInfo.getSizeInfo().getDownloadSize() == Long.MIN_VALUE)
			/*
			 * we have no information to validate with
			 */
			return new ContentInfoComputation.NOOPValidatingInputStream(file, file.length(), in);

		SimpleContentInfo sci = new SimpleContentInfo();

		// Digests are computed as the data is read, and the validating stream compares them with
		// the expected content info.
		Collection algorithms = ContentInfoComputation.getPreferredAlgorithmAsList();
		ContentInfoComputation.ComputeContentInfoInputStream cin = new ContentInfoComputation.ComputeContentInfoInputStream(
				algorithms, sci, in);
		return new ContentInfoComputation.ContentInfoValidatingInputStream(file, cin, contentInfo);
	}

	/**
	 * Downloads the URL to a temporary file and returns a stream on it.
	 * 
	 * @param session
	 * @param url
	 * @param monitor
	 * @throws CoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static InputStream getValidatedStream(IDownloadSession session, URL url, IProgressMonitor monitor)
			throws CoreException, FileNotFoundException, IOException {
		IContentInfo expectedContentInfo = ContentInfo.EMPTY_CONTENT_INFO;
		return getValidatedStream(session, url, expectedContentInfo, monitor);
	}

	/**
	 * Downloads the URL to a temporary file and returns a stream on it.
	 * 
	 * @param url
	 * @param monitor
	 * @throws CoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static InputStream getValidatedStream(URL url, IProgressMonitor monitor) throws CoreException,
			FileNotFoundException, IOException {
		IDownloadSession session = IDownloadSession.NO_SESSION;
		IContentInfo expectedContentInfo = ContentInfo.EMPTY_CONTENT_INFO;
		return getValidatedStream(session, url, expectedContentInfo, monitor);
	}

	/**
	 * Downloads the URL to a temporary file and returns a stream on it.
	 * 
	 * @param session
	 * @param url
	 * @param expectedContentInfo
	 * @param monitor
	 * @throws CoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static InputStream getValidatedStream(IDownloadSession session, URL url,
			IContentInfo expectedContentInfo, IProgressMonitor monitor) throws CoreException, FileNotFoundException,
			IOException {
		URLContentLocator urlLocator;
		// Expected info without any digest is replaced by the empty info so the locator computes
		// the actual values instead of checking a size alone.
		if (expectedContentInfo == null || expectedContentInfo.getAvailableDigestsCount() <= 0)
			// want actual computed
			urlLocator = new URLContentLocator(url, ContentInfo.EMPTY_CONTENT_INFO);
		else
			urlLocator = new URLContentLocator(url, expectedContentInfo);

		String simpleName = PathUtil.getSimpleName(url.getPath());
		return getValidatedStream(session, monitor, urlLocator, simpleName);
	}

	/**
	 * Copies the given stream to a temporary file and returns a stream on it.
	 * 
	 * @param session
	 * @param userName
	 * @param is
	 * @param expectedContentInfo
	 * @param monitor
	 * @throws CoreException
	 * @throws IOException
	 */
	public static InputStream getValidatedStream(IDownloadSession session, String userName, InputStream is,
			IContentInfo expectedContentInfo, IProgressMonitor monitor) throws CoreException, IOException {

		StreamContentLocator locator;
		// Same rule as for URLs: expected info without digests is treated as absent.
		if (expectedContentInfo == null || expectedContentInfo.getAvailableDigestsCount() <= 0)
			// want actual computed
			locator = new StreamContentLocator(userName, is, ContentInfo.EMPTY_CONTENT_INFO);
		else
			locator = new StreamContentLocator(userName, is, expectedContentInfo);
		String simpleName = PathUtil.getSimpleName(userName);
		return getValidatedStream(session, monitor, locator, simpleName);
	}

	/**
	 * Turns progress reporting off for the session on construction; restore must be called to put
	 * back the formatter that was active before.
	 */
	public static class SetNoProgressReporting implements IRestorePrevious {
		private final IDownloadSession.IDownloadProgressMonitorFormatter previous;
		private final IDownloadSession session;

		public SetNoProgressReporting(IDownloadSession session) {
			this.session = session;
			previous = session.getProgressFormatter();
			session.setProgressFormatter(null);
		}

		public void restore() {
			session.setProgressFormatter(previous);
		}
	}

	/**
	 * Downloads the locator's content to a temporary file and returns a
	 * stream that deletes the file when closed.
	 * 
	 * @param session
	 * @param monitor
	 * @param locator
	 * @param simpleName
	 * @throws IOException
	 * @throws CoreException
	 * @throws FileNotFoundException
	 */
	public static InputStream getValidatedStream(IDownloadSession session, IProgressMonitor monitor,
			IContentLocator locator, String simpleName) throws IOException, CoreException, FileNotFoundException {

		// Same pattern as download: a session made for this one call is closed before returning,
		// while the returned stream reads from a local temp file and does not need the session.
		if (session == null) {
			IDownloadSession singleCallSession = IDownloadSession.FACTORY.createDownloadSession();
			try {
				return getValidatedStream(singleCallSession, monitor, locator, simpleName);
			} finally {
				singleCallSession.close();
			}
		}

		// Cleared only once the returned stream owns the temp file; every failure path before that
		// (not found, incomplete, exception while opening) deletes it in the finally block.
		boolean tempFileNeedsCleanup = true;
		File tempFile = TempUtil.createTempFile("cicvs", simpleName);
		try {
			IDownloadedFile dlf = locator.downloadToFile(session, new Path(tempFile.getAbsolutePath()), monitor);
			// A missing resource is reported as FileNotFoundException rather than CoreException,
			// so callers can tell "not there" apart from other failures.
			if (StatusCodes.isContentNotFound(dlf.getStatus()))
				throw new FileNotFoundException(locator.getUserNames().getSystemName());
			// An incomplete download holds on to partial data, so it is released before the error
			// is thrown; otherwise that data would stay held after the caller has given up.
			if (dlf.getStatus().matches(12)) {
				IDownloadIncomplete dlIncomplete = dlf.getIncompleteDownload();
				if (dlIncomplete != null)
					dlIncomplete.releaseAll();
				throw new CoreException(dlf.getStatus());
			}
			// The caller takes ownership of the temp file through this stream: closing it deletes
			// the file, so a stream that is never closed leaves the file on disk.
			DeleteTempFileOnCloseInputStream in = new DeleteTempFileOnCloseInputStream(tempFile, new FileInputStream(
					tempFile));
			tempFileNeedsCleanup = false;
			return in;
		} finally {
			if (tempFileNeedsCleanup)
				tempFile.delete();
		}
	}

	/**
	 * File URLs are opened directly without validation; other URLs are
	 * downloaded and validated.
	 * 
	 * @param url
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws CoreException
	 */
	public static InputStream getValidatedStreamForURLDirectForFiles(URL url, IProgressMonitor monitor)
			throws FileNotFoundException, CoreException {
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		// File URLs are opened in place with no temp copy and no digest check.
		if (FileURLUtil.isFile(url)) {
			// direct = no validation
			IDownloadContext ctxt = null;
			IContentInfo[] refContentInfo = new IContentInfo[1];
			return downloadHandlerOpenStream(ctxt, url, sm, refContentInfo);
		}
		IDownloadSession session = IDownloadSession.FACTORY.createDownloadSession();
		SetNoProgressReporting restoreFormatter = new SetNoProgressReporting(session);
		try {
			return getValidatedStream(session, url, ContentInfo.EMPTY_CONTENT_INFO, sm.newChild(1));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			IStatus status = createErrorStatusGetStreamForURL(url, e);
			throw new CoreException(status);
		} finally {
			// The formatter is restored before the session is closed, matching the order in which
			// they were set up.
			restoreFormatter.restore();
			session.close();
		}
	}

	/**
	 * No validation.
	 * 
	 * @param url
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws CoreException
	 */
	public static InputStream getStreamForURL(URL url, IProgressMonitor monitor) throws FileNotFoundException,
			CoreException {
		IContentInfo[] refContentInfo = new IContentInfo[1];
		return getStreamForURL(url, monitor, refContentInfo);
	}

	/**
	 * Like getStreamForURL but allows access to the ContentInfo, if the
	 * handler provides it.
	 * 
	 * @param url
	 * @param monitor
	 * @param refContentInfo
	 * @throws FileNotFoundException
	 * @throws CoreException
	 */
	public static InputStream getStreamForURL(URL url, IProgressMonitor monitor, IContentInfo[] refContentInfo)
			throws FileNotFoundException, CoreException {
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		IDownloadContext ctxt = null;
		try {
			// Handlers that cannot open a stream directly throw UnsupportedOperationException;
			// that is the only case that falls through to downloading into a temp file, while any
			// other failure propagates.
			return downloadHandlerOpenStream(ctxt, url, sm, refContentInfo);
		} catch (UnsupportedOperationException e) {
			// create a temp file and use regular way - downloadHandler but no
			// factory
		}
		File tempFile = null;
		try {
			tempFile = makeTempFile(url);
		} catch (IOException e) {
			IStatus status = createErrorStatusGetStreamForURL(url, e);
			throw new CoreException(status);
		}
		// Stays true until the stream wrapping the temp file is built, so a failed or canceled
		// download never leaves the file behind.
		boolean tempFileNeedsCleanup = true;

		// Sets up cancellation for this thread for the duration of the download; every path must
		// reach the matching restore in the finally block.
		DownloadContextThreadLocalInheritedAndGlobal.CancelMonitorRestorePrevious cmrp = DownloadContextThreadLocalInheritedAndGlobal
				.setupDownloadHandlerCancel(monitor);
		ITransferMonitor transferMonitor = new TransferMonitor(cmrp.getCancelMonitor());

		try {
			privateDownloadHandlerDownload(ctxt, url, tempFile, transferMonitor);
			DeleteTempFileOnCloseInputStream in = new DeleteTempFileOnCloseInputStream(tempFile, new FileInputStream(
					tempFile));
			tempFileNeedsCleanup = false;
			return in;
		} finally {
			// Restored before the temp file check so the previous cancel monitor is put back
			// whether the download succeeded, failed or was canceled.
			cmrp.restore();

			if (tempFileNeedsCleanup)
				tempFile.delete();
		}
	}

	private static InputStream downloadHandlerOpenStream(IDownloadContext ctxt, URL url, IProgressMonitor monitor,
			IContentInfo[] refContentInfo) throws CoreException, FileNotFoundException {
		DownloadContextThreadLocalInheritedAndGlobal.CancelMonitorRestorePrevious cmrp = DownloadContextThreadLocalInheritedAndGlobal
				.setupDownloadHandlerCancel(monitor);
		ITransferMonitor transferMonitor = new TransferMonitor(cmrp.getCancelMonitor());

		try {
			InputStream in = privateDownloadHandlerOpenStream(ctxt, url, transferMonitor, refContentInfo);
			// The single unit of work is reported only once the stream has been opened; a failure
			// reports none.
			monitor.worked(1);
			return in;
		} finally {
			cmrp.restore();
		}
	}

	private static InputStream privateDownloadHandlerOpenStream(IDownloadContext ctxt, URL url,
			ITransferMonitor transferPerformance, IContentInfo[] refContentInfo) throws CoreException,
			FileNotFoundException {
		// Fails at once with a plain NullPointerException before any handler lookup.
		if (url == null)
			throw new NullPointerException();
		DownloadHandler handler = TransferManager.INSTANCE.getHandler(url.getProtocol());

		if (handler != null) {
			String urlString = url.toString();
			if (handler instanceof ICanOpenStream) {
				ICanOpenStream canOpenStream = (ICanOpenStream) handler;
				// A null context means the shared thread-local and global context is used.
				if (ctxt == null)
					ctxt = DownloadContextThreadLocalInheritedAndGlobal.CONTEXT;

				try {
					DownloadHandlerRequest.OpenStreamRequest request = DownloadHandlerRequest.FACTORY
							.createOpenStreamRequest(ctxt, urlString);
					return canOpenStream.openStream(request, transferPerformance, refContentInfo);
				} catch (FileNotFoundException e) {
					throw e; // just pass this up
				} catch (DownloadCanceledException e) {
					throw convertDownloadCancelToCoreException(e);
				} catch (IOException e) {
					IStatus status = createErrorStatusGetStreamForURL(url, e);
					throw new CoreException(status);
				}
			}
			// A handler is registered for the protocol but cannot open streams; getStreamForURL
			// catches this to fall back to a temp file download.
			throw new UnsupportedOperationException();
		}
		// Error code 5001 means no handler is registered for the URL's protocol, unlike 5000,
		// which means the stream could not be read.
		String msg = NLS.bind(Messages.TransferUtils_no_download_handler, url.toString());
		IStatus status = Statuses.ERROR.get(5001, msg);
		throw new CoreException(status);
	}

	public static File makeTempFile(URL url) throws IOException, CoreException {
		String simpleName = PathUtil.getSimpleName(url.getPath());
		File tempFile = TempUtil.createTempFile("cic", simpleName);
		return tempFile;
	}

	/**
	 * Downloads the URL to the given file using the protocol's download
	 * handler.
	 * 
	 * @param ctxt
	 * @param url
	 * @param file
	 * @param transferMonitor
	 * @return the number of bytes read
	 * @throws FileNotFoundException
	 * @throws CoreException
	 */
	public static long downloadHandlerDownload(IDownloadContext ctxt, URL url, File file,
			ITransferMonitor transferMonitor) throws FileNotFoundException, CoreException {
		IRestorePrevious restorePrevious = DownloadContextThreadLocalInheritedAndGlobal
				.setupDownloadHandlerCancel(transferMonitor);
		try {
			return privateDownloadHandlerDownload(ctxt, url, file, transferMonitor);
		} finally {
			// The setup can return null, in which case there is nothing to restore.
			if (restorePrevious != null)
				restorePrevious.restore();
		}
	}

	private static long privateDownloadHandlerDownload(IDownloadContext ctxt, URL url, File file,
			ITransferMonitor transferMonitor) throws FileNotFoundException, CoreException {
		if (url == null)
			throw new NullPointerException();
		DownloadHandler handler = TransferManager.INSTANCE.getHandler(url.getProtocol());

		if (handler != null) {
			if (ctxt == null)
				ctxt = DownloadContextThreadLocalInheritedAndGlobal.CONTEXT;
			// A single-element array lets the handler report the byte count back through an out
			// parameter; the result is 0 if the handler never sets it.
			long[] outBytesRead = new long[1];
			try {
				handler.download(ctxt, url.toString(), file.getAbsolutePath(), transferMonitor, outBytesRead);
				return outBytesRead[0];
			} catch (DownloadCanceledException e) {
				throw convertDownloadCancelToCoreException(e);
			} catch (FileNotFoundException e) {
				throw e; // just pass this up
			} catch (IOException e) {
				IStatus status = createErrorStatusGetStreamForURL(url, e);
				throw new CoreException(status);
			}
		}
		String msg = NLS.bind(Messages.TransferUtils_no_download_handler, url.toString());
		IStatus status = Statuses.ERROR.get(5001, msg);
		throw new CoreException(status);
	}

	/**
	 * Asks the protocol's download handler whether the URL exists.
	 * 
	 * @param url
	 * @param monitor
	 * @throws IOException
	 * @throws CoreException
	 */
	public static boolean existsURL(URL url, IProgressMonitor monitor) throws IOException, CoreException {
		if (url == null)
			throw new NullPointerException();
		DownloadHandler handler = TransferManager.INSTANCE.getHandlerNotNull(url.getProtocol());
		IRestorePrevious restorePrevious = DownloadContextThreadLocalInheritedAndGlobal.setupDownloadHandlerCancel(monitor);
		try {
			return handler.exists(DownloadContextThreadLocalInheritedAndGlobal.CONTEXT, url.toExternalForm());
		} catch (DownloadCanceledException e) {
			throw convertDownloadCancelToCoreException(e);
		} finally {
			if (restorePrevious != null)
				restorePrevious.restore();
		}
	}

	public static ICicStatus convertDownloadCancelToStatus(DownloadCanceledException e) {
		// Reason code 101 is reported as an error with code 200 naming the URL, not as a cancel,
		// so callers do not treat it as the user stopping the operation.
		if (e.getReasonCode() == DownloadCanceledException.REASON_AUTHENTICATION_CANCELED) {
			return Statuses.ERROR.get(200,
					Messages.TransferUtils_authenticationCanceled, e.getUrlString());
		}
		// Every other reason code becomes a plain cancel status that keeps the exception.
		return Statuses.CANCEL.get(e, Status.CANCEL_STATUS.getMessage());
	}

	public static CoreException convertDownloadCancelToCoreException(DownloadCanceledException e) {
		return new CoreException(convertDownloadCancelToStatus(e));
	}

	/**
	 * Any failure, including a missing handler or I/O error, is logged and counts as "does not
	 * exist", so false cannot tell an error apart from absence.
	 */
	public static boolean validURL(URL url, IProgressMonitor progressMonitor) {
		try {
			return existsURL(url, progressMonitor);
		} catch (Exception e) {
			ExceptionUtil.debugLogToReview(e);
		}
		return false;
	}

	/**
	 * Queries the download properties of the URL from the protocol's download
	 * handler.
	 * 
	 * @param url
	 * @param monitor
	 * @throws FileNotFoundException
	 * @throws CoreException
	 */
	public static DownloadProperties queryProperties(URL url, IProgressMonitor monitor) throws CoreException,
			FileNotFoundException {
		DownloadHandler handler;
		try {
			handler = TransferManager.INSTANCE.getHandlerNotNull(url.getProtocol());
		} catch (CoreException e) {
			throw e;
		}
		IRestorePrevious restorePrevious = DownloadContextThreadLocalInheritedAndGlobal.setupDownloadHandlerCancel(monitor);
		try {
			return handler.queryProperties(DownloadContextThreadLocalInheritedAndGlobal.CONTEXT, url.toExternalForm());
		} catch (DownloadCanceledException e) {
			throw convertDownloadCancelToCoreException(e);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			// Unlike the download paths, a failed property query uses this message and no numeric
			// code.
			String msg = NLS.bind(Messages.TransferUtils_queryInfoFailedWithException, url);
			IStatus status = Statuses.ERROR.get(e, msg);
			throw new CoreException(status);
		} finally {
			if (restorePrevious != null)
				restorePrevious.restore();
		}
	}
}
