package com.ibm.cic.common.core.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.artifactrepo.DownloadMonitor;
import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ProxyPreferences;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.repository.URLContentLocator;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.CredentialStoreTest;
import com.ibm.cic.common.downloads.CredentialTarget;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.DownloadUI;
import com.ibm.cic.common.downloads.HandlerContributions;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IDownloadUI;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.IRestorePrevious;
import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.downloads.ISuspendResumeControllerUI;
import com.ibm.cic.common.downloads.LocalHttpServer;
import com.ibm.cic.common.downloads.NonsecureConnectionManagerTest;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.SuspendResumeUIController;
import com.ibm.cic.common.downloads.TransferManager;
import com.ibm.cic.common.downloads.TransferMonitor;
import com.ibm.cic.common.downloads.WaitMonitor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: downloads through the http handler contributed on
 * <code>downloadHandlers</code>, from a server on localhost.
 */
@RunWith(Host.class)
public class TransferUtilsTest {

	private static LocalHttpServer server;
	private static byte[] content;

	@BeforeClass
	public static void setUp() throws Exception {
		HandlerContributions.ensureHttp();
		CredentialStoreTest.setUpStorage();
		content = new byte[100000];
		new Random(7).nextBytes(content);
		server = new LocalHttpServer();
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	private static FileContentInfo expected(String path, String md5) throws Exception {
		FileContentInfo ci = new FileContentInfo(new CicFileLocation(server.url(path)));
		ci.setSize(content.length);
		ci.setDigestValue(new DigestValue("MD5", md5)); //$NON-NLS-1$
		ci.setDigestValue(new DigestValue("SHA-1", MessageDigest.getInstance("SHA-1").digest(content))); //$NON-NLS-1$ //$NON-NLS-2$
		return ci;
	}

	private static String md5() throws Exception {
		return new DigestValue("MD5", MessageDigest.getInstance("MD5").digest(content)).getDigestAsString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static File target() throws Exception {
		return new File(Files.createTempDirectory("dl").toFile(), "target.bin"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The file arrives, checked against its size and MD5 and SHA-1 digests. */
	@Test
	public void downloadValidatesSizeAndDigests() throws Exception {
		server.put("/a.bin", content); //$NON-NLS-1$
		File dest = target();
		IStatus status = TransferUtils.download(null, new CicFileLocation(server.url("/a.bin")), dest, //$NON-NLS-1$
				expected("/a.bin", md5()), new NullProgressMonitor()); //$NON-NLS-1$
		assertTrue(status.toString(), status.isOK());
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
		// the handler fails a download shorter than the size expected
		try {
			TransferManager.INSTANCE.getHandler("http").download(DownloadContextThreadLocalInheritedAndGlobal.CONTEXT, //$NON-NLS-1$
					server.url("/a.bin"), target().getPath(), content.length + 5, null, new long[1]); //$NON-NLS-1$
			fail();
		} catch (DownloadException e) {
			assertEquals(NLS.bind(Messages.ContentInfoComputation_mismatchedDownloadSize, content.length + 5, content.length), e.getMessage());
		}
	}

	/** A connection dropped midway is resumed with a byte range, and the result validates. */
	@Test
	public void resumesPartialDownload() throws Exception {
		server.put("/partial.bin", content); //$NON-NLS-1$
		server.dropAfter("/partial.bin", 30000); //$NON-NLS-1$
		File dest = target();
		IStatus status = TransferUtils.download(null, new CicFileLocation(server.url("/partial.bin")), dest, //$NON-NLS-1$
				expected("/partial.bin", md5()), new NullProgressMonitor()); //$NON-NLS-1$
		assertTrue(status.toString(), status.isOK());
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
		assertTrue(server.gets.toString(), server.gets.contains("/partial.bin bytes=30000-")); //$NON-NLS-1$
	}

	/** A download with no digest dropped midway is fetched again and ends complete. */
	@Test
	public void unvalidatedDownloadRetriedEndsComplete() throws Exception {
		server.put("/n.bin", content); //$NON-NLS-1$
		server.dropAfter("/n.bin", 30000); //$NON-NLS-1$
		IDownloadSession session = IDownloadSession.FACTORY.createDownloadSession();
		IDownloadedFile downloaded = new URLContentLocator(new URL(server.url("/n.bin")), null).downloadToFile(session, //$NON-NLS-1$
				new Path(target().getPath()), new NullProgressMonitor());
		session.close();
		assertTrue(downloaded.getStatus().toString(), downloaded.getStatus().isOK());
		assertEquals(2, server.countGets("/n.bin")); //$NON-NLS-1$
		assertNull(downloaded.getIncompleteDownload());
	}

	/** Content whose digest does not match is fetched again, then reported as failed. */
	@Test
	public void digestMismatchIsRetriedAndReported() throws Exception {
		server.put("/bad.bin", content); //$NON-NLS-1$
		File dest = target();
		IStatus status = TransferUtils.download(null, new CicFileLocation(server.url("/bad.bin")), dest, //$NON-NLS-1$
				expected("/bad.bin", "00112233445566778899aabbccddeeff"), new NullProgressMonitor()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(status.matches(IStatus.ERROR));
		assertTrue(status.toString(), MultiStatusUtil.hasStatus(status, IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 26));
		assertEquals(2, server.countGets("/bad.bin")); //$NON-NLS-1$
		assertFalse(dest.exists());
	}

	/** A missing URL is reported as not found by each entry. */
	@Test
	public void missingUrlIsNotFound() throws Exception {
		URL url = new URL(server.url("/missing.bin")); //$NON-NLS-1$
		IStatus status = TransferUtils.download(null, new CicFileLocation(url.toString()), target(), null,
				new NullProgressMonitor());
		assertTrue(status.toString(), StatusCodes.isContentNotFound(status));
		assertFalse(TransferUtils.existsURL(url, new NullProgressMonitor()));
		assertFalse(TransferUtils.validURL(url, null));
		try {
			TransferUtils.getStreamForURL(url, new NullProgressMonitor());
			fail();
		} catch (FileNotFoundException e) {
			// expected
		}
	}

	/** A stream on the URL gives the content; the URL exists and has its size and date. */
	@Test
	public void streamAndProperties() throws Exception {
		server.put("/s.bin", content); //$NON-NLS-1$
		URL url = new URL(server.url("/s.bin")); //$NON-NLS-1$
		assertTrue(TransferUtils.existsURL(url, new NullProgressMonitor()));
		DownloadProperties props = TransferUtils.queryProperties(url, new NullProgressMonitor());
		assertEquals(content.length, props.getContentInfo().getSizeInfo().getDownloadSize());
		assertEquals(784887151000L, props.getLastModified());
		InputStream in = TransferUtils.getStreamForURL(url, new NullProgressMonitor());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		assertArrayEquals(content, out.toByteArray());
	}

	/**
	 * A download canceled through its transfer monitor stops with a cancel status; while it
	 * reads, the stall monitor tells that the server is not responding. A canceled
	 * authentication is recognised as such.
	 */
	@Test
	public void cancelStopsDownload() throws Exception {
		server.put("/slow.bin", content); //$NON-NLS-1$
		server.slow("/slow.bin", 20); //$NON-NLS-1$
		final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
		DownloadMonitor.DownloadStallToProgressMonitorRunnable stall = new DownloadMonitor.DownloadStallToProgressMonitorRunnable(
				new WaitMonitor.IWaitFeedbackArea() {
					public void setText(String txt) {
						texts.add(txt);
					}

					public void restoreText(String expectText) {
					}
				}, 5, 20);
		Thread stallThread = new Thread(stall);
		stallThread.start();
		while (!stall.isListening())
			Thread.sleep(5);
		final boolean[] canceled = new boolean[1];
		TransferMonitor monitor = new TransferMonitor(new IHasIsCanceled() {
			public boolean isCanceled() {
				return canceled[0];
			}
		}) {
			public void update(int percentDone, long bytesTransferred, long bytesToTransferTotal, long bps, long bpsLast) {
				canceled[0] = bytesTransferred > 5000 && !texts.isEmpty();
			}

			public boolean needsUpdates() {
				return true;
			}
		};
		File dest = target();
		try {
			TransferUtils.downloadHandlerDownload(null, new URL(server.url("/slow.bin")), dest, monitor); //$NON-NLS-1$
			fail();
		} catch (CoreException e) {
			assertTrue(e.getStatus().toString(), e.getStatus().matches(IStatus.CANCEL));
		}
		assertTrue(dest.length() < content.length);
		stallThread.interrupt();
		stallThread.join();
		assertEquals(NLS.bind(Messages.DownloadMonitor_server_stalls, server.url("/slow.bin")), texts.get(0)); //$NON-NLS-1$
		// a canceled authentication is told apart, so the resumable download does not retry it
		assertTrue(StatusCodes.isAuthenticationCanceled(TransferUtils.convertDownloadCancelToStatus(
				DownloadCanceledException.createAuthenticationCanceled(null, server.url("/slow.bin"), null)))); //$NON-NLS-1$
	}

	/** An interrupted download waits out its retry delay, then the UI shows it retrying. */
	@Test(timeout = 20000)
	public void interruptedStateRetriesAfterTimeout() {
		final List<Integer> states = new ArrayList<Integer>();
		SuspendResumeUIController.SuspendResumeUIConnector ui = new SuspendResumeUIController.SuspendResumeUIConnector(
				new ISuspendResumeControllerUI() {
					public void setState(int stateId, String text) {
						states.add(Integer.valueOf(stateId));
					}

					public void setAction(int actionId, Runnable actionCallback) {
					}

					public void disableAction() {
					}

					public boolean requestInterruptedState() {
						return true;
					}

					public boolean isCanceled() {
						return false;
					}
				});
		ui.begin();
		assertTrue(ui.requestInterruptedState(1000));
		assertTrue(DownloadUI.waitUntilResumeOrRetry(ui));
		assertEquals(Integer.valueOf(2), states.get(states.size() - 1)); // retrying
		ui.end();
	}

	/** A download suspended and then canceled stops waiting for a resume. */
	@Test(timeout = 20000)
	public void cancelEndsSuspendedWait() {
		final Runnable[] action = new Runnable[1];
		final SuspendResumeUIController.SuspendResumeUIConnector ui = new SuspendResumeUIController.SuspendResumeUIConnector(
				new ISuspendResumeControllerUI() {
					public void setState(int stateId, String text) {
					}

					public void setAction(int actionId, Runnable actionCallback) {
						action[0] = actionCallback;
					}

					public void disableAction() {
					}

					public boolean requestInterruptedState() {
						return true;
					}

					public boolean isCanceled() {
						return false;
					}
				});
		ui.begin();
		action[0].run(); // suspend
		final Thread downloader = Thread.currentThread();
		new Thread() {
			public void run() {
				while (downloader.getState() == Thread.State.RUNNABLE)
					Thread.yield();
				ui.cancel();
			}
		}.start();
		assertFalse(DownloadUI.waitUntilResumeOrRetry(ui));
		ui.end();
	}

	/** Cancel UIs restored out of order, with one queued behind them, leave the UI from before them. */
	@Test
	public void setRestoreUIsOutOfOrder() {
		IDownloadUI before = DownloadUI.getDownloadUI(DownloadContextThreadLocalInheritedAndGlobal.getGlobalContext());
		DownloadUI.SetRestoreCancelMonitorDownloadUI first = new DownloadUI.SetRestoreCancelMonitorDownloadUI(new NullProgressMonitor());
		IRestorePrevious queued = DownloadUI.INSTANCE.setRestoreUIRequest(
				new DownloadUI.CancelMonitorDownloadUI(new NullProgressMonitor(), true, true), true);
		DownloadUI.SetRestoreCancelMonitorDownloadUI second = new DownloadUI.SetRestoreCancelMonitorDownloadUI(new NullProgressMonitor());
		queued.restore();
		first.restorePreviousDownloadUI();
		second.restorePreviousDownloadUI();
		assertSame(before, DownloadUI.getDownloadUI(DownloadContextThreadLocalInheritedAndGlobal.getGlobalContext()));
	}

	/** A download goes through the http proxy set in the preferences. */
	@Test
	public void downloadThroughProxyOfPreferences() throws Exception {
		final List<String> forwarded = Collections.synchronizedList(new ArrayList<String>());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		proxy.createContext("/", new HttpHandler() { //$NON-NLS-1$
			public void handle(HttpExchange ex) throws IOException {
				forwarded.add(ex.getRequestMethod() + ' ' + ex.getRequestURI());
				HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
				byte[] body = c.getInputStream().readAllBytes();
				ex.sendResponseHeaders(c.getResponseCode(), body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		proxy.start();
		IEclipsePreferences prefs = CicPreferenceManager.getInstance().getCurrentPreferenceHandler().getPreferences();
		prefs.put(ProxyPreferences.getProxyEnabled("http").key(), "true"); //$NON-NLS-1$ //$NON-NLS-2$
		prefs.put(ProxyPreferences.getProxyHost("http").key(), "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		prefs.put(ProxyPreferences.getProxyPort("http").key(), Integer.toString(proxy.getAddress().getPort())); //$NON-NLS-1$
		server.put("/p.bin", content); //$NON-NLS-1$
		try {
			IStatus status = TransferUtils.download(null, new CicFileLocation(server.url("/p.bin")), target(), //$NON-NLS-1$
					expected("/p.bin", md5()), new NullProgressMonitor()); //$NON-NLS-1$
			assertTrue(status.toString(), status.isOK());
		} finally {
			prefs.remove(ProxyPreferences.getProxyEnabled("http").key()); //$NON-NLS-1$
			proxy.stop(0);
		}
		assertEquals("[GET " + server.url("/p.bin") + ']', forwarded.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A server on localhost that asks for the Basic credentials bob/pw of realm "area". */
	private static LocalHttpServer securedServer() throws Exception {
		LocalHttpServer secured = new LocalHttpServer();
		secured.put("/b.bin", content); //$NON-NLS-1$
		secured.requireBasic("area", "bob", "pw"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return secured;
	}

	/** A server asking for Basic authentication gets the credentials kept in secure storage. */
	@Test
	public void basicAuthenticationWithStoredCredentials() throws Exception {
		LocalHttpServer secured = securedServer();
		URL url = new URL(secured.url("/b.bin")); //$NON-NLS-1$
		CredentialRequested requested = new CredentialRequested("Basic", url.getHost(), url.getPort(), "area", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$
		CredentialInfo info = new CredentialInfo();
		info.setUid("bob"); //$NON-NLS-1$
		info.setPwd("pw"); //$NON-NLS-1$
		info.setPersist(true);
		assertTrue(CredentialStore.INSTANCE.storeCredentials(requested, CredentialTarget.makeFromRequest(requested), info));
		File dest = target();
		try {
			IStatus status = TransferUtils.download(null, new CicFileLocation(url.toString()), dest, null,
					new NullProgressMonitor());
			assertTrue(status.toString(), status.isOK());
		} finally {
			CredentialStore.INSTANCE.removeAllCredentials();
			secured.stop();
		}
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
	}

	/** A download whose credential prompt is canceled ends canceled. */
	@Test
	public void canceledCredentialPromptCancelsDownload() throws Exception {
		LocalHttpServer secured = securedServer();
		CredentialPrompter.INSTANCE.setPrompter(new ICredentialPrompter() {
			public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage,
					CredentialRequested requested, CredentialInfo previous, CredentialInfo[] ret) {
				return Status.CANCEL_STATUS;
			}
		});
		try {
			IStatus status = TransferUtils.download(null, new CicFileLocation(secured.url("/b.bin")), target(), null, //$NON-NLS-1$
					new NullProgressMonitor());
			assertTrue(status.toString(), status.matches(IStatus.CANCEL));
			// the authenticator was told: the thread is no longer taken as canceled
			assertFalse(JavaProxyAuthenticator.INSTANCE.getAuthenticator().checkThreadCanceled(null, false));
		} finally {
			CredentialPrompter.INSTANCE.setPrompter(null);
			secured.stop();
		}
	}

	/**
	 * A server with a self-signed certificate is refused; in a new run whose saved preferences
	 * allow untrusted certificates, it is accepted.
	 */
	@Test
	public void selfSignedCertificateAcceptedPerSavedPolicy() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(NonsecureConnectionManagerTest.selfSigned(), "changeit".toCharArray()); //$NON-NLS-1$
		SSLContext ssl = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		ssl.init(keys.getKeyManagers(), null, null);
		LocalHttpServer secure = new LocalHttpServer(ssl);
		secure.put("/c.bin", content); //$NON-NLS-1$
		CicFileLocation location = new CicFileLocation(secure.url("/c.bin")); //$NON-NLS-1$
		File dest = target();
		try {
			assertFalse(TransferUtils.download(null, location, target(), null, new NullProgressMonitor()).isOK());
			// a new run: the policy in the user's preference file, which no one opened
			CicCommonSettings.setApplicationDataLocation(Files.createTempDirectory("appData").toString()); //$NON-NLS-1$
			File prefs = CicCommonSettings.getApplicationPreferenceLocation().append("com.ibm.cic.common.core.prefs").toFile(); //$NON-NLS-1$
			prefs.getParentFile().mkdirs();
			Files.write(prefs.toPath(), (ICicPreferenceConstants.SSL_NONSECURE_MODE.key() + "=true").getBytes("ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$
			Field instance = CicPreferenceManager.class.getDeclaredField("s_instance"); //$NON-NLS-1$
			instance.setAccessible(true);
			instance.set(null, null);
			IStatus status = TransferUtils.download(null, location, dest, null, new NullProgressMonitor());
			assertTrue(status.toString(), status.isOK());
		} finally {
			PreferencesHolder.INSTANCE.remove(CicPreferenceManager.getInstance().getCurrentPreferenceHandler().getPreferences());
			secure.stop();
		}
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
	}
}
