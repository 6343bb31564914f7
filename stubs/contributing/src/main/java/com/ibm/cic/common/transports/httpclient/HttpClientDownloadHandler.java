/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler,
 * the download handler for http and https that the core plug-in names in its handler order. This stand-in
 * does real transfers through the JDK's HttpURLConnection: downloads (resuming a partial file with a byte
 * range), streams, streams at a byte range, exists and property queries. It uses what the core offers its
 * handlers: the connect and read timeouts and the proxy (http or SOCKS) of the preferences
 * (PreferencesHolder); requests retried by RequestRetry, with an AuthenticationContext through which the
 * core's authenticator answers a 401 or 407 (credentials from the store and secure storage, else the
 * credential prompt) and hears the outcome (setResult); for https, the SSL context of
 * NonsecureConnectionManager, whose trust manager applies the policy for untrusted certificates.
 */
package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.core.internal.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.core.internal.downloads.IDownloadStream;
import com.ibm.cic.common.core.internal.downloads.RequestRetry;
import com.ibm.cic.common.downloads.AbstractHostInfo;
import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadEvents;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;
import com.ibm.cic.common.downloads.DownloadStatusException;
import com.ibm.cic.common.downloads.HostInfo;
import com.ibm.cic.common.downloads.HttpRangeUtil;
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.downloads.NonsecureConnectionManager;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Download handler for http and https URLs.
 */
public class HttpClientDownloadHandler extends DownloadHandler implements ICanOpenStream, ICanOpenStreamAtRange,
		RequestRetry.IRequestWithoutRetry {

	/** The host name is checked by the core's trust manager, under the policy for untrusted certificates. */
	private static final HostnameVerifier CHECKED_BY_TRUST_MANAGER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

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

	/**
	 * Has the core's authenticator answer for the hosts of a request (the server, an http proxy) and
	 * tells it the outcome of the request.
	 */
	static class HostsAuthenticationContext extends AuthenticationContext {
		private final AbstractHostInfo[] hosts;

		HostsAuthenticationContext(AbstractHostInfo[] hosts) {
			this.hosts = hosts;
			for (int i = 0; i < hosts.length; i++) {
				JavaProxyAuthenticator.INSTANCE.getAuthenticator().addHostInfo(hosts[i]);
			}
		}

		public void release() {
			super.release();
			for (int i = 0; i < hosts.length; i++) {
				JavaProxyAuthenticator.INSTANCE.getAuthenticator().removeHostInfo(hosts[i]);
			}
		}

		public void onState(RequestStatus state, Throwable throwable) {
			super.onState(state, throwable);
			for (int i = 0; i < hosts.length; i++) {
				JavaProxyAuthenticator.INSTANCE.getAuthenticator().setResult(hosts[i], state);
			}
		}

		public boolean checkThreadCanceled(boolean clear) {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().checkThreadCanceled(hosts[0], clear);
		}

		public int getAskedCount() {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().getAskedCount();
		}
	}

	public HttpClientDownloadHandler() {
	}

	/**
	 * The authentication context of a request to a server through the proxy of the preferences: a
	 * SOCKS proxy is set up by the core's SOCKS context; the core's authenticator answers for the
	 * server and an http proxy.
	 */
	public static AuthenticationContext createAuthenticationContext(String host, int port, ProxyInfo proxy) {
		AuthenticationContext.CompositeAuthContext ac = new AuthenticationContext.CompositeAuthContext();
		HostInfo server = new HostInfo(host, port);
		if (proxy.isUseSocks()) {
			ac.add(new AuthenticationContext.SocksAuthenticationContext().init(proxy));
			ac.add(new HostsAuthenticationContext(new AbstractHostInfo[] { server }));
		} else {
			ac.add(AuthenticationContext.NoSocksProxy.INSTANCE.init());
			ac.add(new HostsAuthenticationContext(proxy == ProxyInfo.NO_PROXY ? new AbstractHostInfo[] { server }
					: new AbstractHostInfo[] { server, proxy }));
		}
		return ac;
	}

	private static AuthenticationContext createAuthenticationContext(String urlString) throws IOException {
		URL url = new URL(urlString);
		return createAuthenticationContext(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(),
				PreferencesHolder.INSTANCE.getProxyInfo(url.getProtocol()));
	}

	/**
	 * Tells the authenticator of a credential prompt that was canceled, so the thread is no longer
	 * taken as canceled, and releases the context.
	 */
	public static void release(AuthenticationContext ac) {
		if (ac.checkThreadCanceled(false)) {
			ac.onState(RequestStatus.ASK_CREDENTIAL_CANCELED, null);
		}
		ac.release();
	}

	/** exists of a handler through RequestRetry in the authentication context, which is released after */
	public static boolean existsWithRetry(RequestRetry.IRequestWithoutRetry handler, AuthenticationContext ac,
			DownloadHandlerRequest.ExistsRequest request) throws IOException {
		try {
			return RequestRetry.existsWithRetry(ac, handler, request, new NullProgressMonitor());
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		} catch (InterruptedException e) {
			throw DownloadCanceledException.create(request, e);
		} finally {
			release(ac);
		}
	}

	/** openStreamAtRange of a handler through RequestRetry in the authentication context, which is released after */
	public static IDownloadStream openStreamAtRangeWithRetry(RequestRetry.IRequestWithoutRetry handler,
			AuthenticationContext ac, DownloadHandlerRequest.OpenStreamForRangeRequest request,
			ITransferMonitor transferMonitor, IContentInfo[] outContentInfo) throws IOException {
		try {
			return RequestRetry.openStreamAtRangeWithRetry(ac, handler, request, transferMonitor, outContentInfo);
		} catch (URISyntaxException e) {
			throw new DownloadException(e);
		} catch (InterruptedException e) {
			throw DownloadCanceledException.create(request, e);
		} finally {
			release(ac);
		}
	}

	public ProxySupport getProxySupport() {
		return new ProxySupport(true, true, true);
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
		return existsWithRetry(this, createAuthenticationContext(urlString), request);
	}

	public boolean existsNoRetry(AuthenticationContext ac, DownloadHandlerRequest.ExistsRequest request,
			IProgressMonitor monitor) throws IOException {
		HttpURLConnection conn = connect(ac, request, "HEAD", null); //$NON-NLS-1$
		try {
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) {
				return true;
			}
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
				return false;
			}
			throw new HttpStatusException(request.getUrlString(), code, conn.getResponseMessage());
		} finally {
			conn.disconnect();
		}
	}

	public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString)
			throws FileNotFoundException, DownloadCanceledException, IOException {
		DownloadHandlerRequest.QueryContentInfoRequest request = DownloadHandlerRequest.FACTORY
				.createQueryContentInfoRequest(ctxt, urlString);
		DownloadHandlerUtil.checkCanceled(request, null);
		AuthenticationContext ac = createAuthenticationContext(urlString);
		HttpURLConnection conn;
		try {
			conn = connect(ac, request, "HEAD", null); //$NON-NLS-1$
		} finally {
			release(ac);
		}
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
		DownloadHandlerUtil.checkCanceled(request, transferMonitor);
		return openStreamAtRangeWithRetry(this, createAuthenticationContext(request.getUrlString()), request,
				transferMonitor, outContentInfo);
	}

	public IDownloadStream openStreamAtRangeNoRetry(AuthenticationContext ac,
			DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException {
		String urlString = request.getUrlString();
		ByteRange requested = request.getByteRange();
		boolean ranged = !requested.isFullRange();
		HttpURLConnection conn = connect(ac, request, "GET", //$NON-NLS-1$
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
	 * Sends the request through the proxy of the preferences and reads the response status, telling
	 * the download listeners before and after, and the authentication context the outcome.
	 */
	private static HttpURLConnection connect(AuthenticationContext ac, DownloadHandlerRequest request, String method,
			String range) throws IOException {
		IDownloadListener events = DownloadEvents.fire(request.getDownloadContext());
		IDownloadListener.Access access = new IDownloadListener.Access(request);
		URL url = new URL(request.getUrlString());
		ProxyInfo proxy = PreferencesHolder.INSTANCE.getProxyInfo(url.getProtocol());
		URLConnection c = proxy == ProxyInfo.NO_PROXY ? url.openConnection() : url.openConnection(new Proxy(
				proxy.isUseSocks() ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(),
						proxy.getPort())));
		if (!(c instanceof HttpURLConnection)) {
			throw new DownloadException(request.getUrlString());
		}
		HttpURLConnection conn = (HttpURLConnection) c;
		conn.setAuthenticator(JavaProxyAuthenticator.INSTANCE);
		conn.setConnectTimeout(PreferencesHolder.INSTANCE.getConnectTimeout() * 1000);
		conn.setReadTimeout(PreferencesHolder.INSTANCE.getReadTimeout() * 1000);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Encoding", "identity"); //$NON-NLS-1$ //$NON-NLS-2$
		if (range != null) {
			conn.setRequestProperty("Range", range); //$NON-NLS-1$
		}
		if (conn instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) conn).setSSLSocketFactory(NonsecureConnectionManager.INSTANCE.getSSLContext()
						.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new DownloadException(e);
			}
			((HttpsURLConnection) conn).setHostnameVerifier(CHECKED_BY_TRUST_MANAGER);
			NonsecureConnectionManager.onBeforeSSLConnect(url.getHost());
		}
		events.beforeSendRequest(access);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_PROXY_AUTH) {
				events.receivedUnauthorizedResponse(access);
				// a canceled credential prompt: the retry handler tells it, release reports it
				if (!ac.checkThreadCanceled(false)) {
					ac.onState(RequestStatus.UNAUTHORIZED, null);
				}
			} else {
				ac.onState(RequestStatus.SUCCEEDED, null);
			}
			events.receivedResponse(access, Integer.valueOf(code));
		} catch (IOException e) {
			ac.onState(RequestStatus.EXCEPTION, e);
			events.sendRequestException(access, e);
			conn.disconnect();
			throw e;
		} finally {
			NonsecureConnectionManager.onPostSSLConnect();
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
