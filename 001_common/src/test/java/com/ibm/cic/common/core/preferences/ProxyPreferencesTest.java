/*
 * Reads network and proxy settings through the shared PreferencesHolder from .prefs files that
 * each test writes. Nodes are added to the holder in search order and removed after the test. The
 * tests check how proxies for http, https and ftp are chosen, which timeout defaults apply and how
 * values are validated. They also check that ProxyPreferenceUtil.setProxies writes proxies that
 * read back the same through getActiveProxies, with https sharing the http entries.
 */
package com.ibm.cic.common.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ProxyPreferences;
import com.ibm.cic.common.core.preferences.ProxyPreferenceUtil.ProxyForProtocol;
import com.ibm.cic.common.core.preferences.ProxyPreferenceUtil.ProxyServer;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.ProxyInfo;

/**
 * Network and proxy preferences read from .prefs files through PreferencesHolder and
 * ProxyPreferenceUtil.
 */
public class ProxyPreferencesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The holder is one instance for the whole JVM, so nodes added here would reach other tests
	 * unless removed.
	 */
	private final PreferencesHolder holder = PreferencesHolder.INSTANCE;

	/**
	 * Starts empty so removeAdded does nothing for tests that never call use.
	 */
	private IEclipsePreferences[] added = new IEclipsePreferences[0];

	/** The user's preferences, which the holder adds on its first look-up: none. */
	@BeforeClass
	public static void appData() throws IOException {
		// A new empty data folder, so the user preferences the holder adds on first look-up
		// contribute no values.
		CicCommonSettings.setApplicationDataLocation(Files.createTempDirectory("appData").toString()); //$NON-NLS-1$
	}

	@After
	public void removeAdded() {
		for (IEclipsePreferences prefs : added)
			holder.remove(prefs);
	}

	/** Writes a .prefs file and returns it loaded by a directory preference handler. */
	private IEclipsePreferences prefs(String... lines) throws IOException {
		// A new file per call keeps the nodes independent of one another.
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return new CicDirPreferenceHandler(file.getPath()).getPreferences();
	}

	private static String line(PreferenceTag tag, String value) {
		return tag.key() + '=' + value;
	}

	/** Adds the nodes to the holder, in search order. */
	private void use(IEclipsePreferences... prefs) {
		// Kept so @After can remove exactly these nodes. Earlier nodes are searched first, so the
		// repository's timeout of 45 beats the global 30.
		added = prefs;
		for (IEclipsePreferences p : prefs)
			holder.add(p);
	}

	@Test
	public void proxiesAndTimeoutsFromRepositoryThenGlobalPreferences() throws IOException {
		IEclipsePreferences repo = prefs(line(ICicPreferenceConstants.CONNECT_TIMEOUT, "45")); //$NON-NLS-1$
		// The host has a leading space and a capital letter; it reads back as "proxy.example",
		// trimmed and lower-cased.
		IEclipsePreferences global = prefs(
				line(ProxyPreferences.getProxyEnabled("http"), "true"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyUseSocks("http"), "false"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyHost("http"), " Proxy.Example"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyPort("http"), "8080"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyEnabled("ftp"), "true"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getSocksProxyHost(), "socks.example"), //$NON-NLS-1$
				line(ProxyPreferences.getSocksProxyPort(), "1080"), //$NON-NLS-1$
				line(ICicPreferenceConstants.CONNECT_TIMEOUT, "30")); //$NON-NLS-1$
		use(repo, global);

		ProxyInfo http = holder.getProxyInfo("http"); //$NON-NLS-1$
		assertEquals("proxy.example", http.getHost()); //$NON-NLS-1$
		assertEquals(8080, http.getPort());
		// no https flag: https uses the common http proxy
		ProxyInfo https = holder.getProxyInfo("https"); //$NON-NLS-1$
		assertEquals("proxy.example", https.getHost()); //$NON-NLS-1$
		assertEquals(8080, https.getPort());
		// ftp always goes through the SOCKS proxy
		ProxyInfo ftp = holder.getProxyInfo("ftp"); //$NON-NLS-1$
		assertEquals("socks.example", ftp.getHost()); //$NON-NLS-1$
		assertEquals(1080, ftp.getPort());
		assertTrue(ftp.isUseSocks());
		assertFalse(http.isUseSocks());

		assertEquals(45, holder.getConnectTimeout());
		// No node sets a read timeout, so 180 is the default.
		assertEquals(180, holder.getReadTimeout());
	}

	/** Proxies written by setProxies read back the same; https shares the common http proxy. */
	@Test
	public void setProxiesWritesCommonProxyReadBackFromFile() throws Exception {
		// File-backed preferences; setter writes into the same object, and flush then saves it.
		File file = tmp.newFile();
		final CicFilePreferences prefs = new CicFilePreferences(file);
		ProxyPreferenceUtil pu = ProxyPreferenceUtil.INSTANCE;
		ProxyServer web = new ProxyServer("p.example", "3128"); //$NON-NLS-1$ //$NON-NLS-2$
		// http and https get the same server, and ftp a SOCKS server.
		pu.setProxies(Arrays.asList(pu.createProxy(ProxyPreferenceUtil.HTTP11, "http", web), //$NON-NLS-1$
				pu.createProxy(ProxyPreferenceUtil.HTTP11, "https", web), //$NON-NLS-1$
				pu.createProxy(ProxyPreferenceUtil.SOCKS, "ftp", new ProxyServer("s.example", "1080"))), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				prefs, setter(prefs));
		prefs.flush();
		// A separate instance loaded from the file proves the values were saved and not only held
		// in memory.
		CicFilePreferences reread = new CicFilePreferences(file);
		reread.load();

		// Because https shares the common proxy, no https enabled key is written.
		assertNull(reread.get(ProxyPreferences.getProxyEnabled("https").key(), null)); //$NON-NLS-1$
		List<?> active = pu.getActiveProxies(reread);
		assertEquals(3, active.size());
		for (Object o : active) {
			ProxyForProtocol proxy = (ProxyForProtocol) o;
			boolean ftp = proxy.getTargetProtocol().equals("ftp"); //$NON-NLS-1$
			assertEquals(ftp ? ProxyPreferenceUtil.SOCKS : ProxyPreferenceUtil.HTTP11, proxy.getProxyProtocol());
			// ProxyServer prints as host:port.
			assertEquals(ftp ? "s.example:1080" : "p.example:3128", proxy.getProxyServer().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Saving one proxy for http and https clears an https flag from earlier settings. */
	@Test
	public void setProxiesClearsAnEarlierHttpsFlag() throws Exception {
		// An earlier https flag set to false, as older settings might hold.
		final IEclipsePreferences prefs = prefs(line(ProxyPreferences.getProxyEnabled("https"), "false")); //$NON-NLS-1$ //$NON-NLS-2$
		ProxyPreferenceUtil pu = ProxyPreferenceUtil.INSTANCE;
		ProxyServer web = new ProxyServer("p.example", "3128"); //$NON-NLS-1$ //$NON-NLS-2$
		pu.setProxies(Arrays.asList(pu.createProxy(ProxyPreferenceUtil.HTTP11, "http", web), //$NON-NLS-1$
				pu.createProxy(ProxyPreferenceUtil.HTTP11, "https", web)), //$NON-NLS-1$
				prefs, setter(prefs));
		// After setProxies the https flag no longer overrides, so https reads the common http
		// proxy.
		assertEquals("p.example:3128", pu.getActiveProxy(prefs, "https").getProxyServer().toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * An explicit https flag beats the fallback; an enabled proxy without a host, a timeout that is
	 * no number and invalid values.
	 */
	@Test
	public void disabledProxyMissingHostBadValues() throws IOException {
		// http is enabled with a host but no port, https is explicitly disabled, ftp is enabled
		// with no SOCKS host, and the connect timeout is not a number.
		use(prefs(line(ProxyPreferences.getProxyEnabled("http"), "true"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyHost("http"), "proxy.example"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyEnabled("https"), "false"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ProxyPreferences.getProxyEnabled("ftp"), "true"), //$NON-NLS-1$ //$NON-NLS-2$
				line(ICicPreferenceConstants.CONNECT_TIMEOUT, "abc"))); //$NON-NLS-1$

		// The explicit false for https wins over the http fallback and yields the shared NO_PROXY
		// instance.
		assertSame(ProxyInfo.NO_PROXY, holder.getProxyInfo("https")); //$NON-NLS-1$
		ProxyInfo ftp = holder.getProxyInfo("ftp"); //$NON-NLS-1$
		// With no SOCKS host set, ftp gets an empty host and port -1.
		assertEquals("", ftp.getHost()); //$NON-NLS-1$
		assertEquals(-1, ftp.getPort());
		// "abc" is not a number, so the connect timeout falls to its default of 90.
		assertEquals(90, holder.getConnectTimeout());

		// "1m" is refused as a read timeout, port 80 is accepted for the https HTTP/1.1 proxy, and
		// a key the holder does not know is reported as unknown rather than invalid.
		assertFalse(holder.checkValidPreferenceValue(ICicPreferenceConstants.READ_TIMEOUT.key(), "1m").isOK()); //$NON-NLS-1$
		assertTrue(holder.checkValidPreferenceValue(ProxyPreferences.getHttp11ProxyPort("https").key(), "80").isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(PreferenceUtil.isUnknownPreference(holder.checkValidPreferenceValue("proxy.unknown", "1"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Writes into the preferences, removing a key set to null. */
	private static ProxyPreferenceUtil.ISetPreferences setter(final IEclipsePreferences prefs) {
		return new ProxyPreferenceUtil.ISetPreferences() {
			public void setValueOrNull(PreferenceTag pt, String newValue) {
				// A null value removes the key, which is how setProxies clears a flag such as
				// https enabled.
				if (newValue == null)
					prefs.remove(pt.key());
				else
					prefs.put(pt.key(), newValue);
			}
		};
	}
}
