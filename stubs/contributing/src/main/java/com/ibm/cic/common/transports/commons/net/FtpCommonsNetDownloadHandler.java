/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.common.transports.commons.net.FtpCommonsNetDownloadHandler,
 * the download handler for ftp that the core plug-in names in its handler order. This stand-in does real
 * transfers through Apache Commons Net (commons-net:commons-net): downloads (resuming a partial file with a
 * restart offset), streams, streams at a byte range, exists and property queries, in passive binary mode.
 * It uses what the core offers its handlers: the timeouts and the SOCKS proxy of the preferences
 * (PreferencesHolder, through the core's SOCKS context); requests retried by RequestRetry; the login of
 * FtpUrlEncodedLogin (the user info of the URL, else anonymous, then credentials from the core's
 * authenticator: the store, secure storage, the credential prompt), whose outcome the authenticator hears.
 */
package com.ibm.cic.common.transports.commons.net;

import com.ibm.cic.common.core.internal.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.core.internal.downloads.IDownloadStream;
import com.ibm.cic.common.core.internal.downloads.RequestRetry;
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
import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.downloads.handlerImpl.AbstractAuthenticator;
import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;
import com.ibm.cic.common.downloads.handlerImpl.FtpUrlEncodedLogin;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler;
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
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Download handler for ftp URLs.
 */
public class FtpCommonsNetDownloadHandler extends DownloadHandler implements ICanOpenStream, ICanOpenStreamAtRange,
		RequestRetry.IRequestWithoutRetry {

	/** Credentials from the core's authenticator: confirmed or stored ones, and on reprompt the prompt. */
	private static final FtpUrlEncodedLogin.IFtpCredentialProvider CREDENTIALS = new FtpUrlEncodedLogin.IFtpCredentialProvider() {
		public boolean getUsernameAndPassword(URI uri, boolean reprompt, String[] ret) {
			AbstractAuthenticator.CredentialResult result = JavaProxyAuthenticator.INSTANCE.getAuthenticator()
					.getCredentials(FtpUrlEncodedLogin.getRequested(uri), reprompt);
			if (result == null || !result.getStatus().isOK()) {
				return false;
			}
			ret[0] = result.getCredentialInfo().getUid();
			ret[1] = result.getCredentialInfo().getPwd();
			return true;
		}
	};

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
		return new ProxySupport(true, false, true);
	}

	/** The authentication context of a request: the server and the SOCKS proxy of the preferences. */
	private static AuthenticationContext createAuthenticationContext(String urlString) throws DownloadException {
		URI uri = uri(urlString);
		return HttpClientDownloadHandler.createAuthenticationContext(uri.getHost(), port(uri),
				PreferencesHolder.INSTANCE.getProxyInfo("ftp")); //$NON-NLS-1$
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
		return HttpClientDownloadHandler.existsWithRetry(this, createAuthenticationContext(urlString), request);
	}

	public boolean existsNoRetry(AuthenticationContext ac, DownloadHandlerRequest.ExistsRequest request,
			IProgressMonitor monitor) throws IOException {
		FTPClient ftp = connect(ac, request);
		try {
			return size(ftp, path(request.getUrlString())) >= 0;
		} finally {
			disconnect(ftp);
		}
	}

	public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString)
			throws FileNotFoundException, DownloadCanceledException, IOException {
		DownloadHandlerRequest.QueryContentInfoRequest request = DownloadHandlerRequest.FACTORY
				.createQueryContentInfoRequest(ctxt, urlString);
		DownloadHandlerUtil.checkCanceled(request, null);
		AuthenticationContext ac = createAuthenticationContext(urlString);
		FTPClient ftp;
		try {
			ftp = connect(ac, request);
		} finally {
			HttpClientDownloadHandler.release(ac);
		}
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
		DownloadHandlerUtil.checkCanceled(request, transferMonitor);
		return HttpClientDownloadHandler.openStreamAtRangeWithRetry(this, createAuthenticationContext(request.getUrlString()),
				request, transferMonitor, outContentInfo);
	}

	public IDownloadStream openStreamAtRangeNoRetry(AuthenticationContext ac,
			DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException {
		String urlString = request.getUrlString();
		ByteRange requested = request.getByteRange();
		FTPClient ftp = connect(ac, request);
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

	private static URI uri(String urlString) throws DownloadException {
		try {
			return new URI(urlString);
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		}
	}

	private static int port(URI uri) {
		return uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort();
	}

	private static String path(String urlString) throws DownloadException {
		String path = uri(urlString).getRawPath();
		return URLDecoder.decode(path == null ? "" : path, StandardCharsets.UTF_8); //$NON-NLS-1$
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
	 * after, and the authentication context the outcome of each login.
	 */
	private static FTPClient connect(final AuthenticationContext ac, DownloadHandlerRequest request) throws IOException {
		final String urlString = request.getUrlString();
		final IDownloadListener events = DownloadEvents.fire(request.getDownloadContext());
		final IDownloadListener.Access access = new IDownloadListener.Access(request);
		URI uri = uri(urlString);
		final FTPClient ftp = new FTPClient();
		int readTimeout = PreferencesHolder.INSTANCE.getReadTimeout() * 1000;
		ftp.setConnectTimeout(PreferencesHolder.INSTANCE.getConnectTimeout() * 1000);
		ftp.setDefaultTimeout(readTimeout);
		events.beforeSendRequest(access);
		boolean ok = false;
		try {
			ftp.connect(uri.getHost(), port(uri));
			ftp.setSoTimeout(readTimeout);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw replyException(urlString, ftp);
			}
			FtpUrlEncodedLogin.login(uri, new FtpUrlEncodedLogin.IFtpLogin() {
				public boolean login(String uid, String pwd) throws IOException {
					boolean in = ftp.login(uid, pwd);
					ac.onState(in ? RequestStatus.SUCCEEDED : RequestStatus.UNAUTHORIZED, null);
					return in;
				}

				public void throwExceptionForLastResponse() throws IOException {
					events.receivedUnauthorizedResponse(access);
					throw replyException(urlString, ftp);
				}
			}, CREDENTIALS);
			ftp.enterLocalPassiveMode();
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw replyException(urlString, ftp);
			}
			events.receivedResponse(access, Integer.valueOf(ftp.getReplyCode()));
			ok = true;
			return ftp;
		} catch (IOException e) {
			ac.onState(RequestStatus.EXCEPTION, e);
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
