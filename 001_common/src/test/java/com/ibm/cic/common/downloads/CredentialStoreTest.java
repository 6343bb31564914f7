package com.ibm.cic.common.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.auth.AuthorizationInfo;
import com.ibm.cic.common.core.auth.AuthorizationInfoFromSecureStorage;
import com.ibm.cic.common.core.auth.PasswordManager;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.CredentialStoreEntry;
import com.ibm.cic.common.core.internal.downloads.CredentialStoreParser;
import com.ibm.cic.common.core.utils.ApplicationArguments;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.handlerImpl.AbstractAuthenticator;
import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;

/**
 * Host: credentials stored in Equinox secure storage and the store file
 * <code>&lt;appData&gt;/.cstore</code>, found again for a host, realm and scheme, and removed; the
 * authenticator asks the prompter the caller handed in, answered or canceled.
 */
@RunWith(Host.class)
public class CredentialStoreTest {

	private static File appData;

	private static File home;

	/**
	 * Secure storage and application data go to a temporary folder; the password provider stand-in
	 * is contributed under the module id the code expects.
	 */
	@BeforeClass
	public static void setUpStorage() throws Exception {
		File tmp = Files.createTempDirectory("cstore").toFile(); //$NON-NLS-1$
		home = tmp;
		System.setProperty("user.home", tmp.getPath()); //$NON-NLS-1$
		appData = new File(tmp, "appData"); //$NON-NLS-1$
		System.setProperty("cic.appDataLocation", appData.getPath()); //$NON-NLS-1$
		File dir = new File(tmp, "provider"); //$NON-NLS-1$
		new File(dir, "META-INF").mkdirs(); //$NON-NLS-1$
		write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "Bundle-SymbolicName: com.ibm.cic.common.core.tests.provider;singleton:=true\nBundle-Version: 1.0.0\n"); //$NON-NLS-1$
		write(new File(dir, "plugin.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<extension id=\"" + AuthorizationInfo.CAPILANO_PROVIDER_MODULE_ID + "\" point=\"org.eclipse.equinox.security.secureStorage\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<provider priority=\"10\" class=\"" + Host.PLUGIN_ID //$NON-NLS-1$
				+ "/com.ibm.cic.security.storage.capilanopasswordprovider.StandInPasswordProvider\"/>\n</extension>\n</plugin>\n"); //$NON-NLS-1$
		Host.install(dir);
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes("UTF-8")); //$NON-NLS-1$
	}

	@After
	public void clear() {
		CredentialPrompter.INSTANCE.setPrompter(null);
		CredentialStore.INSTANCE.removeAllCredentials();
	}

	private static CredentialInfo info(String uid, String pwd, boolean persist) {
		CredentialInfo info = new CredentialInfo();
		info.setUid(uid);
		info.setPwd(pwd);
		info.setPersist(persist);
		return info;
	}

	@Test
	public void storedFoundAgainAndRemoved() throws Exception {
		CredentialRequested req = new CredentialRequested("Basic", "repo.example", 8080, "Secure Area/1", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CredentialRequested proxy = new CredentialRequested("Basic", "repo.example", 8080, "Secure Area/1", Boolean.TRUE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CredentialRequested otherRealm = new CredentialRequested("Basic", "repo.example", 8080, "Other", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CredentialStore store = CredentialStore.INSTANCE;
		HostInfo host = new HostInfo("repo.example", 8080); //$NON-NLS-1$
		assertTrue(store.storeCredentials(req, CredentialTarget.makeFromRequest(req), info("bob", "pw1", true))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(store.storeCredentials(proxy, CredentialTarget.makeFromRequest(proxy), info("px", "pw2", true))); //$NON-NLS-1$ //$NON-NLS-2$

		CredentialInfo found = store.retrieveCredentials(host, req, CredentialTarget.makeFromRequest(req));
		assertEquals("bob", found.getUid()); //$NON-NLS-1$
		assertEquals("pw1", found.getPwd()); //$NON-NLS-1$
		assertEquals("px", store.retrieveCredentials(host, proxy, CredentialTarget.makeFromRequest(proxy)).getUid()); //$NON-NLS-1$
		assertSame(CredentialInfo.NONE, store.retrieveCredentials(host, otherRealm, CredentialTarget.makeFromRequest(otherRealm)));

		String cstore = new String(Files.readAllBytes(new File(appData, ".cstore").toPath()), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(cstore, cstore.contains("<realm>Secure Area/1</realm>")); //$NON-NLS-1$
		assertFalse(cstore, cstore.contains("pw1")); //$NON-NLS-1$

		assertTrue(store.removeCredentials(req, CredentialTarget.makeFromRequest(req)));
		assertFalse(store.removeCredentials(req, CredentialTarget.makeFromRequest(req)));
		String storage = new String(Files.readAllBytes(new File(home, ".eclipse/org.eclipse.equinox.security/secure_storage").toPath()), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(storage, storage.contains("/http@repo.example")); // removed on disk too //$NON-NLS-1$
		assertTrue(storage, storage.contains("/http-proxy@repo.example")); //$NON-NLS-1$
		assertSame(CredentialInfo.NONE, store.retrieveCredentials(host, req, CredentialTarget.makeFromRequest(req)));
		assertEquals("px", store.retrieveCredentials(host, proxy, CredentialTarget.makeFromRequest(proxy)).getUid()); //$NON-NLS-1$
	}

	/** A store file with an unknown element gives no entries, not a half-built one. */
	@Test
	public void unknownElementInStoreFileGivesNull() throws Exception {
		CredentialStoreParser parser = new CredentialStoreParser(ComIbmCicCommonCorePlugin.getBundleContext(), Host.PLUGIN_ID);
		assertNull(parser.parse(new ByteArrayInputStream("<store><entry><bogus/></entry></store>".getBytes("UTF-8")))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Entries whose schemes differ only in case are equal, so a hashed set finds one by the other. */
	@Test
	public void schemeCaseIgnoredInHashedLookup() {
		Set<CredentialStoreEntry> set = new HashSet<CredentialStoreEntry>();
		set.add(new CredentialStoreEntry("http", "h.example", 80, "r", "Basic")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(set.contains(new CredentialStoreEntry("http", "h.example", 80, "r", "basic"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Without a realm the node is keyed on the URL's host and path; the path's slashes are encoded. */
	@Test
	public void urlWithPathAndNoRealmStoredAndRemoved() throws Exception {
		URL url = new URL("http://h.example/repo/dir/"); //$NON-NLS-1$
		Map<String, String> info = new HashMap<String, String>();
		info.put("user", "bob"); //$NON-NLS-1$ //$NON-NLS-2$
		AuthorizationInfo.addAuthorizationInfo(url, "", "Basic", info); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("bob", AuthorizationInfo.getAuthorizationInfo(url, "", "Basic").get("user")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		AuthorizationInfo.flushAuthorizationInfo(url, "", "Basic"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(AuthorizationInfo.getAuthorizationInfo(url, "", "Basic")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** -secureStorageFile and -masterPasswordFile reach Equinox as -eclipse.keyring and -eclipse.password. */
	@Test
	public void keyringOptionsMappedToEclipseOptions() throws Exception {
		File pw = new File(home, "master.txt"); //$NON-NLS-1$
		write(pw, "secret"); //$NON-NLS-1$
		EquinoxConfiguration config = (EquinoxConfiguration) Host.context().getService(Host.context().getServiceReference(EnvironmentInfo.class));
		String[] before = config.getNonFrameworkArgs();
		// the storage the other tests use, opened before the arguments change
		String store = AuthorizationInfoFromSecureStorage.getStorageFile().getPath();
		ISecurePreferences written = null;
		config.setAppArgs(new String[] { "-secureStorageFile", store, "-masterPasswordFile", pw.getPath(), "-silent" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ApplicationArguments.reloadInstance();
		try {
			AuthorizationInfo.determineKeyringMechanism(false);
			assertEquals(Arrays.asList("-eclipse.keyring", store, "-eclipse.password", pw.getPath(), "-silent"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Arrays.asList(config.getNonFrameworkArgs()));
			// an entry as this mode writes it (Equinox's module of -eclipse.password) is taken on the next run
			written = SecurePreferencesFactory.open(null, null).node("passwordFileMode"); //$NON-NLS-1$
			written.put("pwd", "x", true); //$NON-NLS-1$ //$NON-NLS-2$
			written.flush();
			assertTrue(AuthorizationInfo.determineKeyringMechanism(false).isOK());
			// without a password file the same entry is another provider's, still refused
			PasswordManager.INSTANCE.usePasswordFile(false);
			assertFalse(AuthorizationInfoFromSecureStorage.verifySecureStorageFile(false).isOK());
		} finally {
			if (written != null) {
				written.removeNode();
				AuthorizationInfoFromSecureStorage.flushStorageFile();
			}
			config.setAppArgs(before);
			ApplicationArguments.reloadInstance();
			PasswordManager.INSTANCE.usePasswordFile(false);
			ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.security").clear(); //$NON-NLS-1$
		}
	}

	/** Answers with bob/pw (persisted) or cancels; counts the prompts. */
	static class Prompter implements ICredentialPrompter {
		boolean cancel;
		int count;

		public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage, CredentialRequested requested,
				CredentialInfo previous, CredentialInfo[] ret) {
			count++;
			if (cancel)
				return Status.CANCEL_STATUS;
			ret[0] = info("bob", "pw", true); //$NON-NLS-1$ //$NON-NLS-2$
			return Status.OK_STATUS;
		}
	}

	private static AbstractAuthenticator newAuthenticator() {
		return new AbstractAuthenticator() {
			protected String getTraceName() {
				return "test"; //$NON-NLS-1$
			}
		};
	}

	@Test
	public void promptAnsweredStoredAndCanceled() {
		Prompter prompter = new Prompter();
		CredentialPrompter.INSTANCE.setPrompter(prompter);
		AbstractAuthenticator auth = newAuthenticator();
		auth.addHostInfo(new HostInfo("h.example", 80)); //$NON-NLS-1$
		CredentialRequested req = new CredentialRequested("Basic", "h.example", 80, "r", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		AbstractAuthenticator.CredentialResult result = auth.getCredentials(req, true);
		assertTrue(result.getStatus().isOK());
		assertEquals("bob", result.getCredentialInfo().getUid()); //$NON-NLS-1$
		assertEquals(1, prompter.count);
		// persisted by the answer: a new authenticator finds it in the store without asking
		assertEquals("pw", CredentialStore.INSTANCE.retrieveCredentials(null, req, CredentialTarget.makeFromRequest(req)).getPwd()); //$NON-NLS-1$

		CredentialRequested other = new CredentialRequested("Basic", "h.example", 80, "r2", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		prompter.cancel = true;
		result = auth.getCredentials(other, true);
		assertEquals(IStatus.CANCEL, result.getStatus().getSeverity());
		assertNull(result.getCredentialInfo());
	}

	/**
	 * A thread waiting for the result of an equal request does not keep the thread that was given
	 * the credentials from asking for another server's before it reports that result.
	 */
	@Test
	public void waiterForEqualRequestDoesNotBlockOwnersOtherRequest() throws Exception {
		CredentialPrompter.INSTANCE.setPrompter(new Prompter());
		final AbstractAuthenticator auth = newAuthenticator();
		final HostInfo host = new HostInfo("h.example", 80); //$NON-NLS-1$
		auth.addHostInfo(host);
		auth.addHostInfo(new HostInfo("other.example", 80)); //$NON-NLS-1$
		final AbstractAuthenticator.CredentialResult[] results = new AbstractAuthenticator.CredentialResult[2];
		final Thread waiter = new Thread() {
			public void run() {
				results[0] = auth.getCredentials(new CredentialRequested("Basic", "h.example", 80, "r", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		};
		Thread owner = new Thread() {
			public void run() {
				auth.getCredentials(new CredentialRequested("Basic", "h.example", 80, "r", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				waiter.start();
				try {
					// until the waiter waits for this thread's result
					for (int i = 0; i < 200 && waiter.getState() != Thread.State.WAITING; i++)
						sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				results[1] = auth.getCredentials(new CredentialRequested("Basic", "other.example", 80, "r", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				auth.setResult(host, RequestStatus.SUCCEEDED);
			}
		};
		waiter.setDaemon(true);
		owner.setDaemon(true);
		owner.start();
		owner.join(5000);
		waiter.join(5000);
		assertFalse("owner deadlocked", owner.isAlive()); //$NON-NLS-1$
		assertFalse("waiter deadlocked", waiter.isAlive()); //$NON-NLS-1$
		assertTrue(results[1].getStatus().isOK());
		assertEquals("bob", results[0].getCredentialInfo().getUid()); //$NON-NLS-1$
	}

	/**
	 * A result reported for a server settles the reporting thread's own request even when another
	 * thread's request to the same server, in another realm, was provided first.
	 */
	@Test
	public void resultSettlesOwnRequestBehindOtherThreadsOnSameServer() throws Exception {
		CredentialPrompter.INSTANCE.setPrompter(new Prompter());
		final AbstractAuthenticator auth = newAuthenticator();
		HostInfo host = new HostInfo("h.example", 80); //$NON-NLS-1$
		auth.addHostInfo(host);
		Thread other = new Thread() {
			public void run() {
				auth.getCredentials(new CredentialRequested("Basic", "h.example", 80, "a", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		};
		other.start();
		other.join(5000);
		auth.getCredentials(new CredentialRequested("Basic", "h.example", 80, "b", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		auth.setResult(host, RequestStatus.SUCCEEDED);
		final AbstractAuthenticator.CredentialResult[] result = new AbstractAuthenticator.CredentialResult[1];
		Thread next = new Thread() {
			public void run() {
				result[0] = auth.getCredentials(new CredentialRequested("Basic", "h.example", 80, "b", Boolean.FALSE), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		};
		next.setDaemon(true);
		next.start();
		next.join(5000);
		assertFalse("waits for a result already reported", next.isAlive()); //$NON-NLS-1$
		assertEquals("bob", result[0].getCredentialInfo().getUid()); //$NON-NLS-1$
	}

	@Test
	public void socksProxyCredentialsThroughJvmAuthenticator() {
		Prompter prompter = new Prompter();
		CredentialPrompter.INSTANCE.setPrompter(prompter);
		ProxyInfo proxy = new ProxyInfo();
		proxy.setHost("socks.example"); //$NON-NLS-1$
		proxy.setPort(1080);
		proxy.setUseSocks(true);
		AuthenticationContext ctx = new AuthenticationContext.SocksAuthenticationContext().init(proxy);
		try {
			assertEquals("socks.example", System.getProperty("socksProxyHost")); //$NON-NLS-1$ //$NON-NLS-2$
			// what the JVM asks when the SOCKS proxy wants a user name
			PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("socks.example", null, 1080, "SOCKS5", //$NON-NLS-1$ //$NON-NLS-2$
					"SOCKS authentication", null); //$NON-NLS-1$
			assertEquals("bob", pa.getUserName()); //$NON-NLS-1$
			assertEquals("pw", new String(pa.getPassword())); //$NON-NLS-1$
			ctx.onState(RequestStatus.SUCCEEDED, null);
			assertEquals(1, ctx.getAskedCount());
		} finally {
			ctx.release();
			AuthenticationContext.NoSocksProxy.INSTANCE.init();
			Authenticator.setDefault(null);
		}
		assertNull(System.getProperty("socksProxyHost")); //$NON-NLS-1$
	}

	/** Counts the releases and states it is told of, and passes them on as the base class does. */
	static class CountingContext extends AuthenticationContext {
		int released;
		int states;

		public void release() {
			released++;
			super.release();
		}

		public void onState(RequestStatus state, Throwable throwable) {
			states++;
			super.onState(state, throwable);
		}

		public int getAskedCount() {
			return 0;
		}

		public boolean checkThreadCanceled(boolean clear) {
			return false;
		}
	}

	/** Two test listeners are each told once of another context's release and state. */
	@Test
	public void twoTestListenersToldOnceOfReleaseAndState() {
		CountingContext first = new CountingContext();
		CountingContext second = new CountingContext();
		AuthenticationContext.addTestListener(first);
		AuthenticationContext.addTestListener(second);
		try {
			new CountingContext().release();
			assertEquals(1, first.released);
			assertEquals(1, second.released);
			new CountingContext().onState(RequestStatus.SUCCEEDED, null);
			assertEquals(1, first.states);
			assertEquals(1, second.states);
		} finally {
			AuthenticationContext.removeTestListener(first);
			AuthenticationContext.removeTestListener(second);
		}
	}
}
