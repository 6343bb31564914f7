/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler,
 * the download handler for http and https that the core plug-in names in its handler order. This stand-in
 * does real transfers through the JDK's HttpURLConnection: downloads (resuming a partial file with a byte
 * range), streams, streams at a byte range, exists and property queries. It supports no proxies and no
 * authentication.
 */
package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.core.internal.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.core.internal.downloads.IDownloadStream;
import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadEvents;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;
import com.ibm.cic.common.downloads.DownloadStatusException;
import com.ibm.cic.common.downloads.HttpRangeUtil;
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download handler for http and https URLs.
 */
public class HttpClientDownloadHandler extends DownloadHandler implements ICanOpenStream, ICanOpenStreamAtRange {

	/** Connect timeout in milliseconds, the default of the connect timeout preference (90 s). */
	private static final int CONNECT_TIMEOUT_MS = 90 * 1000;

	/** Read timeout in milliseconds, the default of the read timeout preference (180 s). */
	private static final int READ_TIMEOUT_MS = 180 * 1000;

	/**
	 * An HTTP status the request did not expect.
	 */
	public static class HttpStatusException extends DownloadStatusException {
		private static final long serialVersionUID = 1L;
		private final int code;

		public HttpStatusException(String urlString, int code, String reason) {
			super(urlString + ": HTTP " + code + (reason != null ? " " + reason : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.code = code;
		}

		public Object getProtocolCode() {
			return Integer.valueOf(code);
		}
	}

	/** The stream of a request for a byte range; the ftp handler uses it too. */
	public static class DownloadStream implements IDownloadStream {
		private final ByteRange requested;
		private final ByteRange served;
		private final InputStream in;

		public DownloadStream(ByteRange requested, ByteRange served, InputStream in) {
			this.requested = requested;
			this.served = served;
			this.in = in;
		}

		public ByteRange getRequestedRange() {
			return requested;
		}

		public ByteRange getServedRange() {
			return served;
		}

		public InputStream getInputStream() {
			return in;
		}
	}

	public HttpClientDownloadHandler() {
	}

	public ProxySupport getProxySupport() {
		return new ProxySupport(false, false, false);
	}

	public boolean shouldUseMultipleThreads(URL url) {
		return true;
	}

	public IContentInfo download(IDownloadContext ctxt, String urlString, String destination, long expectedSize,
			ITransferMonitor transferMonitor, long[] outBytesRead) throws FileNotFoundException,
			DownloadCanceledException, IOException {
		return DownloadHandlerUtil.download(this, ctxt, urlString, destination, expectedSize, transferMonitor, outBytesRead);
	}

	public boolean exists(IDownloadContext ctxt, String urlString) throws DownloadCanceledException, IOException {
		DownloadHandlerRequest.ExistsRequest request = DownloadHandlerRequest.FACTORY.createExistsRequest(ctxt,
				urlString);
		DownloadHandlerUtil.checkCanceled(request, null);
		HttpURLConnection conn = connect(request, "HEAD", null); //$NON-NLS-1$
		try {
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) {
				return true;
			}
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
				return false;
			}
			throw new HttpStatusException(urlString, code, conn.getResponseMessage());
		} finally {
			conn.disconnect();
		}
	}

	public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString)
			throws FileNotFoundException, DownloadCanceledException, IOException {
		DownloadHandlerRequest.QueryContentInfoRequest request = DownloadHandlerRequest.FACTORY
				.createQueryContentInfoRequest(ctxt, urlString);
		DownloadHandlerUtil.checkCanceled(request, null);
		HttpURLConnection conn = connect(request, "HEAD", null); //$NON-NLS-1$
		try {
			checkResponse(urlString, conn);
			DownloadProperties properties = new DownloadProperties();
			properties.setContentInfo(contentInfoOf(conn.getContentLengthLong()));
			properties.setLastModified(conn.getLastModified());
			return properties;
		} finally {
			conn.disconnect();
		}
	}

	public InputStream openStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws FileNotFoundException, DownloadCanceledException, IOException {
		DownloadHandlerRequest.OpenStreamForRangeRequest rangeRequest = DownloadHandlerRequest.FACTORY
				.createOpenStreamForRange(request.getDownloadContext(), request.getUrlString(), ByteRange.RANGE_ALL_BYTES);
		rangeRequest.setParentRequest(request);
		return openStreamAtRange(rangeRequest, transferMonitor, outContentInfo).getInputStream();
	}

	public IDownloadStream openStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest request,
			ITransferMonitor transferMonitor, IContentInfo[] outContentInfo) throws IOException {
		String urlString = request.getUrlString();
		ByteRange requested = request.getByteRange();
		DownloadHandlerUtil.checkCanceled(request, transferMonitor);
		boolean ranged = !requested.isFullRange();
		HttpURLConnection conn = connect(request, "GET", //$NON-NLS-1$
				ranged ? HttpRangeUtil.getHttpRangeRequestHeaderValue(requested) : null);
		boolean ok = false;
		try {
			int code = conn.getResponseCode();
			ByteRange served;
			long actualSize;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				HttpRangeUtil.ByteContentRange contentRange = HttpRangeUtil.getRequiredContentRange(urlString,
						conn.getHeaderField("Content-Range")); //$NON-NLS-1$
				actualSize = contentRange.getInstanceLength();
				served = HttpRangeUtil.convertContentRangeToByteRange(contentRange);
			} else if (code == 416) {
				HttpRangeUtil.ByteContentRange contentRange = HttpRangeUtil.getNonRequiredContentRange(urlString,
						conn.getHeaderField("Content-Range")); //$NON-NLS-1$
				actualSize = contentRange != null ? contentRange.getInstanceLength() : -1;
				throw new DownloadRangeNotSatisfiableException(HttpRangeUtil.getContentRangeNotSatisfiableMsg(
						urlString, requested, actualSize), actualSize, null);
			} else {
				checkResponse(urlString, conn);
				// the whole content, whatever range was asked for
				actualSize = conn.getContentLengthLong();
				served = ByteRange.RANGE_ALL_BYTES;
			}
			ByteRange effective = ByteRangeMonitorInputStream.checkAndGetEffectiveRange(urlString, served, actualSize);
			if (outContentInfo != null) {
				outContentInfo[0] = contentInfoOf(actualSize);
			}
			InputStream in = ByteRangeMonitorInputStream.wrap(urlString, conn.getInputStream(), served, effective,
					actualSize);
			ok = true;
			return new DownloadStream(requested, effective, new DisconnectOnCloseInputStream(in, conn));
		} finally {
			if (!ok) {
				conn.disconnect();
			}
		}
	}

	private static IContentInfo contentInfoOf(long size) {
		SimpleContentInfo contentInfo = new SimpleContentInfo();
		if (size >= 0) {
			contentInfo.setSize(size);
		}
		return contentInfo;
	}

	/**
	 * Throws for a response that does not deliver the resource: FileNotFoundException for 404 and
	 * 410, an HttpStatusException for other codes outside 2xx.
	 */
	private static void checkResponse(String urlString, HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
			throw new FileNotFoundException(urlString);
		}
		if (code < 200 || code >= 300) {
			throw new HttpStatusException(urlString, code, conn.getResponseMessage());
		}
	}

	/**
	 * Sends the request and reads the response status, telling the download listeners before and
	 * after.
	 */
	private static HttpURLConnection connect(DownloadHandlerRequest request, String method, String range)
			throws IOException {
		IDownloadListener events = DownloadEvents.fire(request.getDownloadContext());
		IDownloadListener.Access access = new IDownloadListener.Access(request);
		URLConnection c = new URL(request.getUrlString()).openConnection();
		if (!(c instanceof HttpURLConnection)) {
			throw new DownloadException(request.getUrlString());
		}
		HttpURLConnection conn = (HttpURLConnection) c;
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Encoding", "identity"); //$NON-NLS-1$ //$NON-NLS-2$
		if (range != null) {
			conn.setRequestProperty("Range", range); //$NON-NLS-1$
		}
		events.beforeSendRequest(access);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_PROXY_AUTH) {
				events.receivedUnauthorizedResponse(access);
			}
			events.receivedResponse(access, Integer.valueOf(code));
		} catch (IOException e) {
			events.sendRequestException(access, e);
			conn.disconnect();
			throw e;
		}
		return conn;
	}

	/**
	 * Releases the connection when the stream is closed.
	 */
	private static class DisconnectOnCloseInputStream extends FilterInputStream {
		private final HttpURLConnection conn;

		DisconnectOnCloseInputStream(InputStream in, HttpURLConnection conn) {
			super(in);
			this.conn = conn;
		}

		public void close() throws IOException {
			try {
				super.close();
			} finally {
				conn.disconnect();
			}
		}
	}
}
