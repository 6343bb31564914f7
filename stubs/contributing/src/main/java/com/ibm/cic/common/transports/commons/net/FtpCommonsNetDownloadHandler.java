/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.common.transports.commons.net.FtpCommonsNetDownloadHandler,
 * the download handler for ftp that the core plug-in names in its handler order. This stand-in does real
 * transfers through Apache Commons Net (commons-net:commons-net): downloads (resuming a partial file with a
 * restart offset), streams, streams at a byte range, exists and property queries, in passive binary mode.
 * It logs in with the user info of the URL, else anonymously; it supports no proxies and no prompting.
 */
package com.ibm.cic.common.transports.commons.net;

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
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler.DownloadStream;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Download handler for ftp URLs.
 */
public class FtpCommonsNetDownloadHandler extends DownloadHandler implements ICanOpenStream, ICanOpenStreamAtRange {

	private static final int CONNECT_TIMEOUT_MS = 90 * 1000;
	private static final int READ_TIMEOUT_MS = 180 * 1000;
	private static final String ANONYMOUS = "anonymous"; //$NON-NLS-1$

	/**
	 * An FTP reply the request did not expect.
	 */
	public static class FtpReplyException extends DownloadStatusException {
		private static final long serialVersionUID = 1L;
		private final int code;

		public FtpReplyException(String urlString, int code, String reply) {
			super(urlString + ": FTP " + code + (reply != null ? " " + reply.trim() : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.code = code;
		}

		public Object getProtocolCode() {
			return Integer.valueOf(code);
		}
	}

	public FtpCommonsNetDownloadHandler() {
	}

	public ProxySupport getProxySupport() {
		return new ProxySupport(false, false, false);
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
		FTPClient ftp = connect(request);
		try {
			return size(ftp, path(urlString)) >= 0;
		} finally {
			disconnect(ftp);
		}
	}

	public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString)
			throws FileNotFoundException, DownloadCanceledException, IOException {
		DownloadHandlerRequest.QueryContentInfoRequest request = DownloadHandlerRequest.FACTORY
				.createQueryContentInfoRequest(ctxt, urlString);
		DownloadHandlerUtil.checkCanceled(request, null);
		FTPClient ftp = connect(request);
		try {
			String path = path(urlString);
			long size = size(ftp, path);
			if (size < 0) {
				throw new FileNotFoundException(urlString);
			}
			DownloadProperties properties = new DownloadProperties();
			SimpleContentInfo contentInfo = new SimpleContentInfo();
			contentInfo.setSize(size);
			properties.setContentInfo(contentInfo);
			properties.setLastModified(modificationTime(ftp, path));
			return properties;
		} finally {
			disconnect(ftp);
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
		FTPClient ftp = connect(request);
		boolean ok = false;
		try {
			String path = path(urlString);
			long actualSize = size(ftp, path);
			if (actualSize < 0) {
				throw new FileNotFoundException(urlString);
			}
			if (requested.getStart() > actualSize
					|| (requested.getStart() == actualSize && requested.hasSpecifiedEnd() && requested.getEnd() > actualSize)) {
				throw new DownloadRangeNotSatisfiableException(urlString + ' ' + requested + '/' + actualSize,
						actualSize, null);
			}
			ByteRange served = ByteRange.remainingRange(requested.getStart());
			ByteRange effective = ByteRangeMonitorInputStream.checkAndGetEffectiveRange(urlString, served, actualSize);
			ftp.setRestartOffset(requested.getStart());
			InputStream in = ftp.retrieveFileStream(path);
			if (in == null) {
				throw replyException(urlString, ftp);
			}
			if (outContentInfo != null) {
				SimpleContentInfo contentInfo = new SimpleContentInfo();
				contentInfo.setSize(actualSize);
				outContentInfo[0] = contentInfo;
			}
			InputStream monitored = ByteRangeMonitorInputStream.wrap(urlString, in, served, effective, actualSize);
			ok = true;
			return new DownloadStream(requested, effective, new CompleteOnCloseInputStream(monitored, ftp));
		} finally {
			if (!ok) {
				disconnect(ftp);
			}
		}
	}

	private static String path(String urlString) throws DownloadException {
		try {
			String path = new URI(urlString).getRawPath();
			return URLDecoder.decode(path == null ? "" : path, StandardCharsets.UTF_8); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		}
	}

	/**
	 * @return the size of the file, -1 if there is no such file
	 */
	private static long size(FTPClient ftp, String path) throws IOException {
		String size = ftp.getSize(path);
		if (size == null) {
			return -1;
		}
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static long modificationTime(FTPClient ftp, String path) throws IOException {
		String time = ftp.getModificationTime(path);
		if (time == null) {
			return DownloadProperties.UNKNOWN_LAST_MODIFIED;
		}
		// the reply is "213 YYYYMMDDhhmmss" in UTC
		String value = time.trim();
		int blank = value.lastIndexOf(' ');
		if (blank >= 0) {
			value = value.substring(blank + 1);
		}
		if (value.length() > 14) {
			value = value.substring(0, 14);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		try {
			return format.parse(value).getTime();
		} catch (ParseException e) {
			return DownloadProperties.UNKNOWN_LAST_MODIFIED;
		}
	}

	private static FtpReplyException replyException(String urlString, FTPClient ftp) {
		return new FtpReplyException(urlString, ftp.getReplyCode(), ftp.getReplyString());
	}

	/**
	 * Connects, logs in and sets passive binary mode, telling the download listeners before and
	 * after.
	 */
	private static FTPClient connect(DownloadHandlerRequest request) throws IOException {
		String urlString = request.getUrlString();
		IDownloadListener events = DownloadEvents.fire(request.getDownloadContext());
		IDownloadListener.Access access = new IDownloadListener.Access(request);
		URI uri;
		try {
			uri = new URI(urlString);
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		}
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(CONNECT_TIMEOUT_MS);
		ftp.setDefaultTimeout(READ_TIMEOUT_MS);
		events.beforeSendRequest(access);
		boolean ok = false;
		try {
			ftp.connect(uri.getHost(), uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort());
			ftp.setSoTimeout(READ_TIMEOUT_MS);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw replyException(urlString, ftp);
			}
			String user = ANONYMOUS;
			String password = ANONYMOUS + '@';
			String userInfo = uri.getUserInfo();
			if (userInfo != null && userInfo.length() > 0) {
				int colon = userInfo.indexOf(':');
				user = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
				password = colon >= 0 ? userInfo.substring(colon + 1) : ""; //$NON-NLS-1$
			}
			if (!ftp.login(user, password)) {
				events.receivedUnauthorizedResponse(access);
				throw replyException(urlString, ftp);
			}
			ftp.enterLocalPassiveMode();
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw replyException(urlString, ftp);
			}
			events.receivedResponse(access, Integer.valueOf(ftp.getReplyCode()));
			ok = true;
			return ftp;
		} catch (IOException e) {
			events.sendRequestException(access, e);
			throw e;
		} finally {
			if (!ok) {
				disconnect(ftp);
			}
		}
	}

	private static void disconnect(FTPClient ftp) {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} catch (IOException e) {
				// the connection is closed below anyway
			}
			try {
				ftp.disconnect();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	/**
	 * Finishes the transfer command and releases the connection when the stream is closed.
	 */
	private static class CompleteOnCloseInputStream extends FilterInputStream {
		private final FTPClient ftp;

		CompleteOnCloseInputStream(InputStream in, FTPClient ftp) {
			super(in);
			this.ftp = ftp;
		}

		public void close() throws IOException {
			try {
				super.close();
				ftp.completePendingCommand();
			} finally {
				disconnect(ftp);
			}
		}
	}
}
