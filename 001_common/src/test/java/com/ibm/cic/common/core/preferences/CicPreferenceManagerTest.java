/*
 * Covers how CicPreferenceManager merges the user's .prefs file, a remote .prefs file named in it
 * and the built-in defaults, and how writes reach PreferencesHolder and the file. A local HTTP
 * server serves the remote file. It also covers a preference handler over the cicuser scope,
 * including backup and restore, a location that cannot be read, and trimming of multi-valued keys.
 * All files live in the application preference location fixed once in @BeforeClass.
 */
package com.ibm.cic.common.core.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.internal.preferences.UserPreferences;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ComposedPreferenceTag;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.sun.net.httpserver.HttpServer;

/**
 * Preference stores. The manager reads the user's .prefs file, the remote preferences its
 * location names (served on localhost) and the built-in defaults; the cicuser scope keeps its
 * nodes in .prefs files under the application data location.
 */
@RunWith(Host.class)
public class CicPreferenceManagerTest {

	/**
	 * The application preference location as a folder, shared by all tests of the class.
	 */
	private static File settings;

	@BeforeClass
	public static void appData() throws Exception {
		// A data location given from outside is kept; otherwise a new temporary folder is used.
		if (System.getProperty(CicCommonSettings.APPLICATION_DATA_KEY) == null)
			System.setProperty(CicCommonSettings.APPLICATION_DATA_KEY, Files.createTempDirectory("appData").toString()); //$NON-NLS-1$
		CicCommonSettings.setApplicationDataLocation(System.getProperty(CicCommonSettings.APPLICATION_DATA_KEY));
		settings = CicCommonSettings.getApplicationPreferenceLocation().toFile();
		settings.mkdirs();
		// another test of the run may have made the manager already; this one must read its own files
		Field instance = CicPreferenceManager.class.getDeclaredField("s_instance"); //$NON-NLS-1$
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void write(File file, String... lines) throws IOException {
		// Each argument becomes one line, written in ISO-8859-1 as .prefs files are read.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void userRemoteAndDefaultPreferencesWithEnforcedValue() throws Exception {
		// The remote file enforces a retry count of 3 through its _ENFORCE flag, sets a site id
		// without enforcing it, and gives the service map as two values under key and key_1.
		final byte[] remote = String.join("\n", //$NON-NLS-1$
				ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT.key() + "=3", //$NON-NLS-1$
				ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT.key() + "_ENFORCE=true", //$NON-NLS-1$
				ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key() + "=remote-site", //$NON-NLS-1$
				ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key() + "=a~*~http://service/a", //$NON-NLS-1$
				ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key() + "_1=b~*~!").getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
		// Port 0 lets the system pick a free port; the user file below embeds the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		server.createContext("/remote.prefs", exchange -> { //$NON-NLS-1$
			exchange.sendResponseHeaders(200, remote.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(remote);
			}
		});
		server.start();
		try {
			// The user file is named for the qualifier com.ibm.cic.common.core and sets retry
			// count 1, site "user-site" and the remote location.
			File userFile = new File(settings, "com.ibm.cic.common.core.prefs"); //$NON-NLS-1$
			write(userFile, ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT.key() + "=1", //$NON-NLS-1$
					ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key() + "=user-site", //$NON-NLS-1$
					ICicPreferenceConstants.PREF_LOCATION.key() + "=http://127.0.0.1:" + server.getAddress().getPort() + "/remote.prefs"); //$NON-NLS-1$ //$NON-NLS-2$
			// Obtained only after the user file is written, because a fresh manager reads the
			// files when it is made.
			CicPreferenceManager manager = CicPreferenceManager.getInstance();

			assertTrue(manager.isReady());
			// The enforced remote 3 beats the user's 1, while for the site id the user's
			// "user-site" beats the unenforced remote value.
			assertEquals("3", manager.getString(ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT.key())); //$NON-NLS-1$
			assertEquals("user-site", manager.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key())); //$NON-NLS-1$
			assertArrayEquals(new String[] { "a~*~http://service/a", "b~*~!" }, //$NON-NLS-1$ //$NON-NLS-2$
					manager.getStringArray(ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key()));
			// Neither file sets this key, so true here comes from the built-in defaults.
			assertTrue(manager.getBoolean(ICicPreferenceConstants.USE_SERVICE_REPOSITORIES.key()));
			// An unset key reads as the empty string, not null.
			assertEquals("", manager.getString("not.set")); //$NON-NLS-1$ //$NON-NLS-2$

			// One call both updates PreferencesHolder and saves to the user file; the file is
			// checked by loading it into a separate CicFilePreferences.
			manager.setBoolean(ICicPreferenceConstants.SSL_NONSECURE_MODE, true);
			assertTrue(PreferencesHolder.INSTANCE.isSSLNonsecureMode());
			CicFilePreferences saved = new CicFilePreferences(userFile);
			saved.load();
			assertEquals("true", saved.get(ICicPreferenceConstants.SSL_NONSECURE_MODE.key(), null)); //$NON-NLS-1$
		} finally {
			// In finally, with no delay, so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	/** A remote location that cannot be read leaves its handler not ready, with an error status. */
	@Test
	public void unreadablePreferenceLocation() throws IOException {
		// A file URL to a .prefs file that does not exist.
		CicLocationPreferenceHandler handler = new CicLocationPreferenceHandler(new File(settings, "missing.prefs").toURI().toURL()); //$NON-NLS-1$
		assertFalse(handler.isReady());
		assertFalse(handler.getStatus().isOK());
	}

	/** The cicuser scope: nodes read and written as .prefs files under the application data location. */
	@Test
	public void userScopeBackupAndRestore() throws Exception {
		final String qualifier = "com.ibm.cic.test.user"; //$NON-NLS-1$
		File file = new File(settings, qualifier + ".prefs"); //$NON-NLS-1$
		// The file is written before the scope is asked for its children, because a node is listed
		// for each .prefs file present.
		write(file, "k=v"); //$NON-NLS-1$
		final IEclipsePreferences scope = (IEclipsePreferences) Platform.getPreferencesService().getRootNode().node(UserPreferences.SCOPE);
		assertTrue(Arrays.asList(scope.childrenNames()).contains(qualifier)); // a node for each .prefs file
		// Adapts the cicuser root node into a scope context: nodes come from that root, and the
		// location is the application preference location where its files live.
		IScopeContext userScope = new IScopeContext() {
			public String getName() {
				return UserPreferences.SCOPE;
			}

			public IEclipsePreferences getNode(String q) {
				return (IEclipsePreferences) scope.node(q);
			}

			public IPath getLocation() {
				return CicCommonSettings.getApplicationPreferenceLocation();
			}
		};
		CicSimplePreferenceHandler handler = new CicSimplePreferenceHandler(userScope, qualifier);
		assertEquals("v", handler.getString("k")); //$NON-NLS-1$ //$NON-NLS-2$

		ICicPreferenceConstants.PreferenceTag repos = ICicPreferenceConstants.REPOSITORY_LOCATIONS;
		// The composed key for the per-repository "is open" flag of r1 under the repository
		// locations key.
		String isOpen = new ComposedPreferenceTag(repos, "r1", ICicPreferenceConstants.REPOSITORY_IS_OPEN).key(); //$NON-NLS-1$
		handler.setValues(repos.key(), new String[] { "r1", "r2" }); //$NON-NLS-1$ //$NON-NLS-2$
		handler.setValue(isOpen, true);
		handler.save();
		// The raw file text proves save wrote the composed key with its value.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(isOpen + "=true")); //$NON-NLS-1$

		// A backup is taken here. The three changes after it (removing the repositories, adding
		// r3, setting the SSL flag) must all be undone by restoreBackup, which also removes the
		// .prefs.cicbk backup file.
		handler.backup(null);
		handler.remove(repos);
		handler.addValue(repos.key(), "r3"); //$NON-NLS-1$
		handler.setValue(ICicPreferenceConstants.SSL_NONSECURE_MODE.key(), true);
		handler.restoreBackup();

		assertArrayEquals(new String[] { "r1", "r2" }, handler.getStringArray(repos.key())); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(handler.getBoolean(isOpen));
		assertFalse(handler.isSet(ICicPreferenceConstants.SSL_NONSECURE_MODE.key()));
		assertFalse(new File(settings, qualifier + ".prefs.cicbk").exists()); //$NON-NLS-1$
	}

	/** Setting fewer values than are stored drops the stored values past the new end. */
	@Test
	public void setValuesDropsOldTrailingValues() {
		// The handler is backed by a file not yet written.
		CicDirPreferenceHandler handler = new CicDirPreferenceHandler(new File(settings, "shorter.prefs").getPath()); //$NON-NLS-1$
		handler.setValues("k", new String[] { "a", "b", "c" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Three stored values, then one: "x" replaces "a", and "b" and "c" must also go, so the
		// array holds only "x".
		handler.setValues("k", new String[] { "x" }); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "x" }, handler.getStringArray("k")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
