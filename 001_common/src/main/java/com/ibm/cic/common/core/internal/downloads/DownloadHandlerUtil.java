/*
 * Downloads a URL into a file for handlers that can open a stream at a byte range, and maps
 * failures back to the callers' checked exceptions. download builds the request and calls
 * downloadToFile, which wraps doDownloadToFile in enter and exit events. doDownloadToFile measures
 * any partial file, requests the missing range, checks which range the server served and passes
 * the streams to copy. copy reads in fixed-size chunks, checks for cancellation before each read
 * and reports progress through TransferProgress. The totals are checked against the expected size
 * after the copy.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadEvents;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadTrace;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.handlerImpl.DownloadCancelMonitorUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.eclipse.osgi.util.NLS;

/**
 * Helpers for download handlers: the download of a URL into a file, which resumes a partial file
 * with a byte-range request, and the rethrowing of the failures of the retry loops.
 */
public class DownloadHandlerUtil {

	/**
	 * Trace of the proxy and credential settings used by the handlers.
	 */
	public static final CicCommonCoreTrace traceProxySettings = DownloadTrace.traceProxySettings;

	/**
	 * Bytes read per chunk; cancellation is checked between chunks, so a cancel takes effect
	 * within one chunk plus the time one read blocks.
	 */
	private static final int BUFFER_SIZE = 8192;

	private DownloadHandlerUtil() {
	}

	/**
	 * Rethrows a failure of opening a stream. It always throws.
	 */
	public static void rethrowOpenStreamException(Exception e) throws IOException, URISyntaxException,
			InterruptedException {
		rethrow(e);
	}

	/**
	 * Rethrows a failure of an exists request. It always throws.
	 */
	public static void rethrowExistsException(Exception e) throws IOException, URISyntaxException,
			InterruptedException {
		rethrow(e);
	}

	/**
	 * The three checked types that callers declare, and unchecked exceptions, pass through
	 * unchanged; any other checked exception is wrapped in a DownloadException.
	 */
	private static void rethrow(Exception e) throws IOException, URISyntaxException, InterruptedException {
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof URISyntaxException) {
			throw (URISyntaxException) e;
		}
		if (e instanceof InterruptedException) {
			throw (InterruptedException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new DownloadException(e);
	}

	/**
	 * @param request
	 * @param transferMonitor may be null
	 * @return true if the transfer monitor or the cancel monitor of the request's context tells
	 *         that the download is canceled
	 */
	public static boolean isCanceled(DownloadHandlerRequest request, ITransferMonitor transferMonitor) {
		// The transfer monitor is asked first. The context's cancel monitor is looked up only when
		// the transfer monitor says no, and a missing cancel monitor counts as not canceled.
		if (transferMonitor != null && transferMonitor.isCanceled()) {
			return true;
		}
		IHasIsCanceled cancelMonitor = DownloadCancelMonitorUtil.getDownloadCancelMonitor(request
				.getDownloadContext());
		return cancelMonitor != null && cancelMonitor.isCanceled();
	}

	/**
	 * @throws DownloadCanceledException if the download is canceled
	 */
	public static void checkCanceled(DownloadHandlerRequest request, ITransferMonitor transferMonitor)
			throws DownloadCanceledException {
		if (isCanceled(request, transferMonitor)) {
			// No cause is attached, because the cancel was found by polling, not by a failure.
			throw DownloadCanceledException.create(request, null);
		}
	}

	/**
	 * The download of a handler that opens streams at byte ranges: makes the request and downloads
	 * with {@link #downloadToFile}.
	 * 
	 * @return what the server told about the content, or the empty content info
	 */
	public static IContentInfo download(ICanOpenStreamAtRange handler, IDownloadContext ctxt, String urlString,
			String destination, long expectedSize, ITransferMonitor transferMonitor, long[] outBytesRead)
			throws IOException {
		DownloadHandlerRequest.DownloadRequest request = DownloadHandlerRequest.FACTORY.createDownloadRequest(ctxt,
				urlString, destination, expectedSize);
		// A one-element array used as an out parameter; the handler fills it when it opens the
		// stream.
		IContentInfo[] contentInfo = new IContentInfo[1];
		try {
			downloadToFile(handler, request, transferMonitor, contentInfo, outBytesRead);
		} catch (InterruptedException e) {
			// An interrupt during the download is reported as a cancel, with the interrupt kept as
			// the cause.
			throw DownloadCanceledException.create(request, e);
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		}
		// When the handler set nothing, or the file was already complete so no stream was opened,
		// callers get EMPTY_CONTENT_INFO rather than null.
		return contentInfo[0] != null ? contentInfo[0] : ContentInfo.EMPTY_CONTENT_INFO;
	}

	/**
	 * Downloads the URL of the request into its destination file. When the file already holds the
	 * first bytes of the content (a download that was interrupted), only the rest is requested; if
	 * the server sends the whole content instead, the file is started over. A file as long as the
	 * expected size is taken as complete, a longer one is started over.
	 * 
	 * @param handler opens the stream at a range
	 * @param request the download request (destination and expected size, -1 if unknown)
	 * @param transferMonitor receives the progress and tells about cancellation
	 * @param outContentInfo if not null, receives in its first element what the server told about
	 *            the content
	 * @param outBytesRead receives in its first element the number of bytes read from the server,
	 *            kept up to date while reading, so it is right when the download fails midway
	 * @return the number of bytes read from the server
	 * @throws FileNotFoundException if the URL does not exist
	 * @throws DownloadCanceledException if the download was canceled
	 * @throws DownloadException if the file cannot be written or more or fewer bytes came than expected
	 */
	public static long downloadToFile(ICanOpenStreamAtRange handler, DownloadHandlerRequest.DownloadRequest request,
			ITransferMonitor transferMonitor, IContentInfo[] outContentInfo, long[] outBytesRead) throws IOException,
			InterruptedException, URISyntaxException {
		// Reset first, so a failure before any byte arrives reports zero rather than a count left
		// from an earlier call.
		outBytesRead[0] = 0;
		IDownloadListener events = DownloadEvents.fire(request.getDownloadContext());
		events.enter(request);
		Object result = null;
		try {
			long read = doDownloadToFile(handler, request, transferMonitor, outContentInfo, outBytesRead, events);
			result = Long.valueOf(read);
			return read;
		} catch (IOException e) {
			result = e;
			throw e;
		} catch (RuntimeException e) {
			result = e;
			throw e;
		} finally {
			// exit always runs and receives the byte count on success or the exception on failure;
			// an InterruptedException or a URISyntaxException leaves result null.
			events.exit(request, result);
		}
	}

	private static long doDownloadToFile(ICanOpenStreamAtRange handler, DownloadHandlerRequest.DownloadRequest request,
			ITransferMonitor transferMonitor, IContentInfo[] outContentInfo, long[] outBytesRead, IDownloadListener events)
			throws IOException, InterruptedException, URISyntaxException {
		String urlString = request.getUrlString();
		File file = new File(request.getDestination());
		long expectedSize = request.getExpectedSize();
		// Bytes already on disk from an earlier attempt; a missing file counts as zero.
		long existing = file.exists() ? file.length() : 0;

		// Example: expected 1000 and the file holds 1200. The file cannot be a prefix of the
		// content, so it is deleted and the download starts at byte 0. With an expected size of -1
		// no size check is possible, so any partial file is resumed.
		if (expectedSize != -1 && existing > expectedSize) {
			deleteInProgressFile(file, Messages.DownloadHandlerUtil_failedToDeleteInProgressFile);
			existing = 0;
		}
		// existing > 0 keeps an expected size of 0 from matching an absent file, so a zero-length
		// download still opens the stream. The early return reports 0 bytes read and leaves
		// outContentInfo untouched.
		if (expectedSize != -1 && existing == expectedSize && existing > 0) {
			return 0;
		}

		// Checked before the stream is opened, so a canceled download sends no request to the
		// server.
		checkCanceled(request, transferMonitor);
		// Example: with 400 bytes on disk, the request asks for the range from byte 400 to the
		// end; an empty or missing file asks for all bytes.
		ByteRange requested = existing > 0 ? ByteRange.remainingRange(existing) : ByteRange.RANGE_ALL_BYTES;
		DownloadHandlerRequest.OpenStreamForRangeRequest rangeRequest = DownloadHandlerRequest.FACTORY
				.createOpenStreamForRange(request.getDownloadContext(), urlString, requested);
		// Records the range request as a child of the download request.
		rangeRequest.setParentRequest(request);
		IDownloadStream dlStream = handler.openStreamAtRange(rangeRequest, transferMonitor, outContentInfo);
		InputStream in = dlStream.getInputStream();
		try {
			// The served range decides whether to append: a start equal to the byte count on disk
			// continues the file.
			long start = dlStream.getServedRange().getStart();
			boolean append = existing > 0;
			// Example: the file holds 400 bytes but the server serves from byte 0. The old file is
			// deleted and rewritten from scratch, so its bytes are not written twice.
			if (existing > 0 && start != existing) {
				// the server ignored the range and sends the whole content
				DownloadTrace.traceIssues.getLog().info(
						Messages.DownloadHandlerUtil_infoServerProvidedFullResourceInsteadOfPartialRange, urlString,
						Long.valueOf(existing));
				deleteInProgressFile(file,
						Messages.DownloadHandlerUtil_failedToDeleteInProgressFileAfterFullRangeInsteadOfPartialRange);
				existing = 0;
				append = false;
			}
			// The size of the full content, used for progress. With no expected size it falls back
			// to the end of the served range, and it stays -1 when that range has no end.
			long total = expectedSize;
			if (total == -1 && dlStream.getServedRange().hasSpecifiedEnd()) {
				total = dlStream.getServedRange().getEnd();
			}
			OutputStream out;
			try {
				File parent = file.getParentFile();
				// The result of mkdirs is not checked; a directory that could not be created shows
				// up as a failure to open the output stream below.
				if (parent != null) {
					parent.mkdirs();
				}
				// With append true the partial file is continued; with false any existing file is
				// truncated.
				out = new FileOutputStream(file, append);
			} catch (IOException e) {
				String msg = NLS.bind(Messages.DownloadHandlerUtil_openFileOutputStreamFailed, file);
				// A failure to open the file is reported as a DownloadException naming the file,
				// with the original cause kept.
				throw new DownloadException(msg, e);
			}
			try {
				long read = copy(request, in, out, existing, total, transferMonitor, outBytesRead, events);
				// Sizes are checked only after the whole stream has been copied, against the bytes
				// on disk plus the bytes read. Example: expected 1000 with 400 on disk; reading
				// 700 gives 1100 and fails as too many, and reading 500 gives 900 and fails as too
				// few.
				if (expectedSize != -1 && existing + read > expectedSize) {
					String msg = NLS.bind(Messages.DownloadHandlerUtil_moreBytesDownloadedThanExpected, new Object[] {
							urlString, Long.valueOf(expectedSize), Long.valueOf(existing + read) });
					throw new DownloadException(msg);
				}
				if (expectedSize != -1 && existing + read < expectedSize) {
					throw new DownloadException(NLS.bind(
							com.ibm.cic.common.core.artifactrepo.impl.Messages.ContentInfoComputation_mismatchedDownloadSize,
							Long.valueOf(expectedSize), Long.valueOf(existing + read)));
				}
				// Returns only the bytes read by this call, not the file length, so a resumed
				// download returns less than the file size.
				return read;
			} finally {
				// The output is closed before the input, on success and on failure alike.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void deleteInProgressFile(File file, String msgKey) throws DownloadException {
		// A file that is already gone is not an error; only a file that exists and cannot be
		// deleted throws.
		if (file.exists() && !file.delete()) {
			throw new DownloadException(NLS.bind(msgKey, file));
		}
	}

	private static long copy(DownloadHandlerRequest request, InputStream in, OutputStream out, long existing,
			long total, ITransferMonitor transferMonitor, long[] outBytesRead, IDownloadListener events) throws IOException {
		IDownloadListener.Access access = new IDownloadListener.Access(request);
		// Progress counts only this transfer: with a total of 1000 and 400 bytes on disk, 600
		// bytes remain; an unknown total leaves this at -1.
		long toTransfer = total == -1 ? -1 : total - existing;
		TransferProgress progress = new TransferProgress(transferMonitor, toTransfer);
		progress.start(total);
		// Every startReadingStream is paired with endReadingStream in the finally block, even when
		// reading fails or is canceled.
		events.startReadingStream(access);
		long read = 0;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while (true) {
				// Checked before every read, so a cancel throws DownloadCanceledException and the
				// finally block still ends the events and the progress.
				checkCanceled(request, transferMonitor);
				n = in.read(buf);
				if (n == -1) {
					break;
				}
				out.write(buf, 0, n);
				read += n;
				// Updated after each chunk, so the caller's count stays right if a later read
				// fails.
				outBytesRead[0] = read;
				progress.update(read);
			}
			return read;
		} finally {
			events.endReadingStream(access);
			progress.done();
		}
	}

	/**
	 * Reports the progress of one transfer to a transfer monitor, with the average rate since the
	 * start and the rate of the last second.
	 */
	static class TransferProgress {
		private final ITransferMonitor transferMonitor;
		private final long toTransfer;
		private final long startTime;
		/**
		 * The time and byte count of the last rate sample; the rate of the last second is
		 * recomputed only once at least a second has passed since then.
		 */
		private long lastTime;
		private long lastBytes;
		/**
		 * Stays -1 until the first full second of the transfer has passed.
		 */
		private long bytesPerLastSecond = -1;

		TransferProgress(ITransferMonitor transferMonitor, long toTransfer) {
			this.transferMonitor = transferMonitor;
			this.toTransfer = toTransfer;
			this.startTime = System.currentTimeMillis();
			this.lastTime = startTime;
		}

		private com.ibm.cic.common.downloads.TransferMonitor monitor() {
			// Only TransferMonitor instances receive progress; any other ITransferMonitor, and
			// null, receive none, while cancellation is still checked through isCanceled.
			if (transferMonitor instanceof com.ibm.cic.common.downloads.TransferMonitor) {
				return (com.ibm.cic.common.downloads.TransferMonitor) transferMonitor;
			}
			return null;
		}

		void start(long total) {
			if (monitor() != null) {
				monitor().startTransfer(total, toTransfer);
			}
		}

		void update(long transferred) {
			com.ibm.cic.common.downloads.TransferMonitor m = monitor();
			// Skips the timing and the arithmetic when the monitor does not want updates.
			if (m == null || !m.needsUpdates()) {
				return;
			}
			long now = System.currentTimeMillis();
			if (now - lastTime >= 1000) {
				// Example: 100000 bytes at the last sample and 300000 now, 1250 ms later: 200000 *
				// 1000 / 1250 gives 160000 bytes per second.
				bytesPerLastSecond = (transferred - lastBytes) * 1000 / (now - lastTime);
				lastTime = now;
				lastBytes = transferred;
			}
			// A floor of 1 ms keeps the division defined when an update comes in the same
			// millisecond as the start.
			long elapsed = Math.max(1, now - startTime);
			long bytesPerSecondTotal = transferred * 1000 / elapsed;
			// Example: 300 of 600 bytes gives 50. The cap holds the value at 100 if more bytes
			// arrive than announced, and an unknown or zero size reports 0.
			int percent = toTransfer > 0 ? (int) Math.min(100, transferred * 100 / toTransfer) : 0;
			m.update(percent, transferred, toTransfer, bytesPerSecondTotal, bytesPerLastSecond);
		}

		void done() {
			if (monitor() != null) {
				monitor().done();
			}
		}
	}
}
