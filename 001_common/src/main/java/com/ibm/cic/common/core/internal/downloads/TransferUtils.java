/*
 * Static helpers that move content from URLs or streams through the download framework. download
 * and the getValidatedStream variants build a content locator carrying the expected digests, or
 * the empty content info, and have it write to a file. When no session is passed, each of them
 * opens a one-call session, recurses with it and closes it in finally. getValidatedStream
 * downloads into a temp file and returns a stream that deletes that file on close. The existence,
 * raw-stream and content-info queries go straight to the DownloadHandler that TransferManager
 * picks for the URL's protocol, and turn a DownloadCanceledException into a CoreException with
 * CANCEL severity.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.StreamContentLocator;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.artifactrepo.StatusUtil;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.repository.URLContentLocator;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.TransferManager;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Helpers for downloading, checking and streaming content from URLs.
 */
public class TransferUtils {

	/**
	 * Shared by all methods; only failures in getStreamForURL and failed handler lookups in
	 * existsURL and queryContentInfo are logged here before being thrown.
	 */
	private static final Logger log = Logger.getLogger(
			TransferUtils.class, ComIbmCicCommonCorePlugin
					.getDefault());
	
	/**
	 * Error code 5000 marks a stream that could not be opened even though a handler was found; the
	 * URL goes into the message and the exception becomes the cause.
	 */
	private static IStatus createErrorStatusGetStreamForURL(URL url, Exception e) {
		String msg = NLS.bind(com.ibm.cic.common.downloads.Messages.TransferUtils_failed_to_get_stream, url.toString());
		IStatus status = StatusUtil.getError(5000, msg, e);
		return status;
	}
	
	

	/**
	 * Failures come back as the returned status, not as exceptions; source, its URL and
	 * destination must be non-null, which only assertions check.
	 */
	public static IStatus download(IDownloadSession session, ICicLocation source, File destination, IContentInfo expectedContentInfo, IProgressMonitor monitor) {
		assert source != null;
		assert destination != null;
		URL url = source.toURL();
		assert url != null;
		
		// The session is closed in finally after the recursive call, so the temporary session is
		// released even when the download throws.
		if (session == null) {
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
	 * Any status that is not OK, including a warning, yields false.
	 */
	public static boolean exists(ICicLocation source, IProgressMonitor monitor) {
		IStatus status = existsStatus(source, monitor);
		return status.isOK();

	}

	public static IStatus existsStatus(ICicLocation source, IProgressMonitor monitor) {
		assert source != null;
		URL url = source.toURL();
		assert url != null;

		// No digests are needed just to check existence, so the empty content info is used.
		URLContentLocator urlLocator = new URLContentLocator(url, ContentInfo.EMPTY_CONTENT_INFO); 
		IStatus status = urlLocator.validateExists(4, monitor);
		return status;

	}

	/**
	 * Temp files that get deleted on stream close.
	 */
	static class DeleteTempFileOnCloseInputStream extends FilterInputStream {
		/**
		 * The file this stream reads; it is deleted when the stream is closed.
		 */
		private File tempFile;
	
		protected DeleteTempFileOnCloseInputStream(File tempFile, InputStream in) {
			super(in);
			this.tempFile = tempFile;
		}

		/**
		 * The finally block deletes the temp file even if closing the wrapped stream throws; the
		 * result of delete is ignored.
		 */
		@Override public void close() throws IOException {
			try {
				super.close();
			} finally {
				tempFile.delete();
			}
		}
		
	}
	
	/**
	 * The temp file name suffix is taken from the simple name of the URL path.
	 */
	public static InputStream getValidatedStream(IDownloadSession session, URL url,
			IContentInfo expectedContentInfo,			
			IProgressMonitor monitor) throws CoreException,
			FileNotFoundException, IOException {
		/*
		 * Null or digest-less content info is replaced by the empty one
		 */
		URLContentLocator urlLocator;
		// Content info with zero digests is treated like null, so the locator checks nothing
		// beyond the download itself.
		if (expectedContentInfo != null && expectedContentInfo.getAvailableDigestsCount() > 0) {
			urlLocator = new URLContentLocator(url, expectedContentInfo);
		} else {
			urlLocator = new URLContentLocator(url, ContentInfo.EMPTY_CONTENT_INFO);
		}

		String simpleName = PathUtil.getSimpleName(url.getPath());
		return getValidatedStream(session, monitor, urlLocator, simpleName);
		
	}

	/**
	 * Same as the URL variant, but it reads an already open stream; userName both labels the
	 * content and supplies the temp file suffix.
	 */
	public static InputStream getValidatedStream(IDownloadSession session, String userName, InputStream is, 
			IContentInfo expectedContentInfo,			
			IProgressMonitor monitor) throws CoreException,
			IOException {
		/*
		 * Null or digest-less content info is replaced by the empty one
		 */
		StreamContentLocator locator;
		if (expectedContentInfo != null && expectedContentInfo.getAvailableDigestsCount() > 0) {
			locator = new StreamContentLocator(userName, is, expectedContentInfo);
		} else {
			locator = new StreamContentLocator(userName, is, ContentInfo.EMPTY_CONTENT_INFO);
		}

		String simpleName = PathUtil.getSimpleName(userName);
		return getValidatedStream(session, monitor, locator, simpleName);
		
	}

	/**
	 * Downloads the located content to a temp file and returns a stream on it
	 * that deletes the temp file when closed.
	 * 
	 * @param session 
	 * @param monitor
	 * @param locator
	 * @param simpleName suffix for the temp file name
	 * @return
	 * @throws IOException
	 * @throws CoreException
	 * @throws FileNotFoundException
	 */
	public static InputStream getValidatedStream(
			IDownloadSession session, IProgressMonitor monitor,
			IContentLocator locator, String simpleName) throws IOException,
			CoreException, FileNotFoundException {
		// A null session gets a one-call session that is closed after the recursive call, as in
		// download.
		if (session == null) {
			IDownloadSession singleCallSession = IDownloadSession.FACTORY.createDownloadSession();
			try {
				return getValidatedStream(singleCallSession, monitor, locator, simpleName);
			} finally {
				singleCallSession.close();
			}
		}

		
		// The temp file exists before the download starts, so every exit path below must either
		// delete it or hand it to the returned stream.
		File tempFile = TempUtil.createTempFile("cicvs", simpleName);
		
		// The flag stays true on every exceptional exit, so finally deletes the file; it becomes
		// false only once the returned stream owns the file.
		boolean tempFileNeedsCleanup = true;
		try {
			IDownloadedFile dlf = locator.downloadToFile(session, new Path(tempFile
					.getAbsolutePath()), monitor);
			// Missing content is tested before the general error check, so callers get a
			// FileNotFoundException naming the content instead of a CoreException.
			if (StatusCodes.isContentNotFound(dlf.getStatus())) {
				throw new FileNotFoundException(locator.getUserNames().getSystemName());
			}
			// matches is true for either ERROR or CANCEL severity; a warning or OK status falls
			// through to opening the file.
			if (dlf.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
				
				IDownloadIncomplete dlIncomplete = dlf.getIncompleteDownload();
				if (dlIncomplete != null) {
					// Whatever the failed download still holds is released before the status is
					// thrown.
					dlIncomplete.releaseAll();
				}
				
				throw new CoreException(dlf.getStatus());
			}
			// If opening the FileInputStream throws, the flag is still true and the temp file is
			// deleted.
			DeleteTempFileOnCloseInputStream in = new DeleteTempFileOnCloseInputStream(tempFile, new FileInputStream(tempFile));
			tempFileNeedsCleanup = false;
			return in;
		} finally {
			if (tempFileNeedsCleanup) {
				tempFile.delete();
			}
		}
	}

	
	public static InputStream getStreamForURL(URL url, IProgressMonitor monitor) throws
		FileNotFoundException, CoreException {

		// A null URL fails at once instead of at url.getProtocol().
		if (url == null){
			throw new NullPointerException();
		}
		
		InputStream is = null;
		
		// The handler is chosen by protocol; a protocol with no handler gives error code 5001.
		DownloadHandler handler = TransferManager.INSTANCE.getHandler(url.getProtocol());
		if (handler != null) {
			
			try {
				is = handler.openStream(url.toExternalForm());
			} catch (InterruptedException e) {
				IStatus status = createErrorStatusGetStreamForURL(url, e);
				log.status( status);
				throw new CoreException(status);
			} catch (FileNotFoundException e) {
				throw e;
			} catch (DownloadCanceledException e) {
				// Cancellation becomes a CANCEL status and is not logged, unlike the other
				// failures.
				throw convertDownloadCancelToCoreException(e);
			} catch (IOException e) {
				IStatus status = createErrorStatusGetStreamForURL(url, e);
				log.status( status);
				throw new CoreException(status);
			} catch (URISyntaxException e) {
				IStatus status = createErrorStatusGetStreamForURL(url, e);
				log.status( status);
				throw new CoreException(status);
			}
		} else {
			String msg = NLS.bind(com.ibm.cic.common.downloads.Messages.TransferUtils_no_download_handler, url.toString());
			IStatus status = StatusUtil.getError(5001, msg, null);
			log.status( status);
			throw new CoreException(status);
		}
		
		return is;
	}

	
	public static boolean existsURL(URL url, IProgressMonitor monitor) 
			throws MalformedURLException, DownloadException, UnknownHostException, IOException,
			InterruptedException, URISyntaxException, CoreException
	{
		if (url == null) {
			throw new NullPointerException();
		}
		// A null monitor is replaced so the handler always receives one.
		if (monitor == null){
			monitor = new NullProgressMonitor();
		}
		
		DownloadHandler handler;
		try {
			// getHandlerNotNull throws instead of returning null; that status is logged before
			// being rethrown.
			handler = TransferManager.INSTANCE
			    .getHandlerNotNull(url.getProtocol());
		} catch (CoreException e) {
			log.status( e.getStatus());
			throw e;
		}


		// When DownloadCancelMonitorUtil supplies a cancel monitor, the given monitor is wrapped
		// before it reaches the handler.
		IHasIsCanceled cancelMonitor = DownloadCancelMonitorUtil.getDownloadCancelMonitor();
		if (cancelMonitor != null) {
			monitor = DownloadCancelMonitorUtil.wrapWithDownloadCancelMonitor(monitor);
		}

		try {
			boolean exists = handler.exists(url.toExternalForm(), monitor);
			return exists;
		} catch (com.ibm.cic.common.downloads.DownloadCanceledException e) {
			throw convertDownloadCancelToCoreException(e);
		}
		
	}

	/**
	 * The status has CANCEL severity and reuses the code and message of Status.CANCEL_STATUS, with
	 * the exception attached.
	 */
	public static IStatus convertDownloadCancelToStatus(DownloadCanceledException e) {
		return StatusUtil.getStatus(IStatus.CANCEL, Status.CANCEL_STATUS.getCode(), Status.CANCEL_STATUS.getMessage(), e);
	}

	public static CoreException convertDownloadCancelToCoreException(DownloadCanceledException e) {
		return new CoreException(convertDownloadCancelToStatus(e));
	}
	/**
	 * Every exception from existsURL gives false, including a null URL, a missing handler, I/O
	 * failure and cancellation.
	 */
	public static boolean validURL(URL url, IProgressMonitor progressMonitor) {
		boolean isValid = false;

		try {
			isValid = TransferUtils.existsURL(url, progressMonitor);
		} catch (Exception e) {
			// any failure means the URL is not valid
		}
		
		return isValid;
	}

	/**
	 * The url must be non-null because its protocol is read right away; unlike existsURL, a null
	 * monitor is passed to the handler unchanged.
	 */
	public static IContentInfo queryContentInfo(URL url, IProgressMonitor monitor) throws CoreException {

		
		DownloadHandler handler;
		try {
			handler = TransferManager.INSTANCE
			    .getHandlerNotNull(url.getProtocol());
		} catch (CoreException e) {
			log.status( e.getStatus());
			throw e;
		}

		try {
			IContentInfo res = handler.queryContentInfo(url.toExternalForm(), monitor);
			return res;
		} catch (com.ibm.cic.common.downloads.DownloadCanceledException e) {
			throw convertDownloadCancelToCoreException(e);
		} catch (IOException e) {
			// An I/O failure becomes an error with code 0 whose message names the URL; it is
			// thrown without being logged.
			String msg = NLS.bind(com.ibm.cic.common.downloads.Messages.TransferUtils_queryInfoFailedWithException, url);
			IStatus status = StatusUtil.getError(0, msg, e);
			throw new CoreException(status);
			
		}
	}
	
}
