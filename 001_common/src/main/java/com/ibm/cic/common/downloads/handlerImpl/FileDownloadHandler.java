/*
 * Serves file: URLs by converting each URL string to a local File and reading it in place. Whole
 * downloads are passed to DownloadHandlerUtil. queryProperties and both stream methods check the
 * file first, so a missing path or a directory shows up as FileNotFoundException. Range reads open
 * the file, skip to the requested start and wrap the stream so it is checked against the served
 * range, the effective range and the file size.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.core.internal.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.core.internal.downloads.IDownloadStream;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Download handler for <code>file:</code> URLs: the file is read in place, so a stream on the URL
 * opens the file directly.
 */
public class FileDownloadHandler extends DownloadHandler implements ICanOpenStream, ICanOpenStreamAtRange {

	public FileDownloadHandler() {
	}

	public ProxySupport getProxySupport() {
		// No proxy applies to local files, so all three proxy flags are false.
		return new ProxySupport(false, false, false);
	}

	private static File toFile(String urlString) throws MalformedURLException {
		return FileURLUtil.toFile(new URL(urlString));
	}

	private static long sizeOf(File file, String urlString) throws FileNotFoundException {
		// isFile is false for a directory or a missing path, so both give a FileNotFoundException
		// carrying the URL.
		if (!file.isFile()) {
			throw new FileNotFoundException(urlString);
		}
		return file.length();
	}

	public IContentInfo download(IDownloadContext ctxt, String urlString, String destination, long expectedSize,
			ITransferMonitor transferMonitor, long[] outBytesRead) throws FileNotFoundException,
			DownloadCanceledException, IOException {
		return DownloadHandlerUtil.download(this, ctxt, urlString, destination, expectedSize, transferMonitor, outBytesRead);
	}

	public boolean exists(IDownloadContext ctxt, String urlString) throws IOException {
		// Unlike the other methods, a missing path or a directory answers false here instead of
		// throwing; a malformed URL still throws.
		return toFile(urlString).isFile();
	}

	public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString) throws FileNotFoundException,
			IOException {
		File file = toFile(urlString);
		SimpleContentInfo contentInfo = new SimpleContentInfo();
		// Only the size and the last-modified time are known for a local file; no digests are
		// filled in.
		contentInfo.setSize(sizeOf(file, urlString));
		DownloadProperties properties = new DownloadProperties();
		properties.setContentInfo(contentInfo);
		properties.setLastModified(file.lastModified());
		return properties;
	}

	public InputStream openStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws FileNotFoundException, IOException {
		File file = toFile(request.getUrlString());
		long size = sizeOf(file, request.getUrlString());
		// outContentInfo is an optional one-element out array; when it is given, slot 0 receives
		// an info holding the file size.
		if (outContentInfo != null) {
			SimpleContentInfo contentInfo = new SimpleContentInfo();
			contentInfo.setSize(size);
			outContentInfo[0] = contentInfo;
		}
		return new FileInputStream(file);
	}

	public IDownloadStream openStreamAtRange(final DownloadHandlerRequest.OpenStreamForRangeRequest request,
			ITransferMonitor transferMonitor, IContentInfo[] outContentInfo) throws IOException {
		String urlString = request.getUrlString();
		final ByteRange requested = request.getByteRange();
		File file = toFile(urlString);
		long size = sizeOf(file, urlString);
		// A start equal to the size is allowed and leaves nothing to read; only a start past the
		// end is refused. For example, a 100-byte file accepts start 100 but rejects 101.
		if (requested.getStart() > size) {
			throw new DownloadRangeNotSatisfiableException(urlString + ' ' + requested, size, null);
		}
		// Only the requested start is kept: served is built from it by remainingRange, and any
		// requested end is dropped.
		final ByteRange served = ByteRange.remainingRange(requested.getStart());
		final ByteRange effective = ByteRangeMonitorInputStream.checkAndGetEffectiveRange(urlString, served, size);
		if (outContentInfo != null) {
			SimpleContentInfo contentInfo = new SimpleContentInfo();
			contentInfo.setSize(size);
			outContentInfo[0] = contentInfo;
		}
		FileInputStream in = new FileInputStream(file);
		// skip may move fewer bytes than asked, so it is repeated until the start is reached; a
		// return of 0 or less ends the loop rather than spinning.
		long skipped = 0;
		while (skipped < requested.getStart()) {
			long n = in.skip(requested.getStart() - skipped);
			if (n <= 0) {
				break;
			}
			skipped += n;
		}
		// The wrapper gets the served and effective ranges and the file size, so reads can be
		// checked against them.
		final InputStream monitored = ByteRangeMonitorInputStream.wrap(urlString, in, served, effective, size);
		// Callers can compare the range they asked for with the effective range they are served.
		return new IDownloadStream() {
			public ByteRange getRequestedRange() {
				return requested;
			}

			public ByteRange getServedRange() {
				return effective;
			}

			public InputStream getInputStream() {
				return monitored;
			}
		};
	}
}
