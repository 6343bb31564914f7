/*
 * Exercises TempUtil's temporary directories, its timestamped backups and temp files, and
 * BackupDirectoryFilesKeepStructure, which copies files while keeping their relative paths. A
 * static block sets the platform property before any class under test is loaded, and each test
 * works inside a JUnit TemporaryFolder that is removed afterwards. The first test loads the
 * classes again in a separate class loader to check the start-up order between TempUtil and the
 * logging.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.logging.LogManager;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Temporary directories and backups. */
public class TempUtilTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			// Set only when missing, so a value given on the command line still wins.
			System.setProperty("osgi.os", "linux");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Missing parent directories are created first, so nested paths can be written directly.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** In a fresh class loader TempUtil is the first class to log: starting the logging asks it for the temp dir. */
	@Test
	public void tempUtilMayStartTheLogging() throws Exception {
		// The class path is rebuilt as URLs and given the platform loader as parent, so the new
		// loader loads its own copies of TempUtil and LogManager with fresh static state instead
		// of sharing this test's copies.
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// Passing true initializes TempUtil in the new loader before anything else; it must
			// return java.io.tmpdir, and the log directory must then be ciclogs_ plus the user
			// name beneath it.
			File tempDir = (File) Class.forName(TempUtil.class.getName(), true, loader).getMethod("getJavaTempDir").invoke(null);
			assertEquals(new File(System.getProperty("java.io.tmpdir")), tempDir);
			Object logDir = loader.loadClass(LogManager.class.getName()).getMethod("getDirectory").invoke(null);
			assertEquals(new File(tempDir, "ciclogs_" + System.getProperty("user.name")), logDir);
		}
	}

	@Test
	public void onlyDirectoriesCreatedHereAreCleanedWhenEmpty() throws Exception {
		File base = tmp.getRoot();
		// MASK_DONT_UNIQUIFY leaves the name as the prefix, an underscore and the user name, with
		// no further segment.
		TempUtil.UniqueTempDir utd = TempUtil.getUniqueTempDir(base, "work", TempUtil.MASK_DONT_UNIQUIFY);
		File dir = utd.getUniqueTempDir();
		assertEquals(new File(base, "work_" + System.getProperty("user.name")), dir);
		// getUniqueTempDir only computes the path; nothing exists on disk until create is called.
		utd.create();
		assertTrue(dir.isDirectory());

		File inside = new File(dir, "f.txt");
		write(inside, "x");
		// cleanEmptyDirs removes only directories that create made, and only once they are empty;
		// base, which JUnit made, survives.
		utd.cleanEmptyDirs();
		// Still holds a file: kept, and the release can be retried.
		assertTrue(dir.isDirectory());
		inside.delete();
		utd.cleanEmptyDirs();
		assertFalse(dir.exists());
		assertTrue(base.isDirectory());

		// A uniqueifier adds a subdirectory under work_<user>. It is static, so it is cleared in
		// finally to keep it out of other tests.
		TempUtil.setUniqueifier("u1");
		try {
			assertEquals("work_" + System.getProperty("user.name") + "/u1", TempUtil.getUniqueTempDir(base, "work").getPath());
		} finally {
			TempUtil.setUniqueifier(null);
		}
	}

	@Test
	public void relatedDirectoriesAndBackupsGetFreeNames() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "x").mkdir();
		List<File> attempts = new ArrayList<File>();
		// x already exists, so the related directory gets the suffix _a and is created at once;
		// the list records the one name that was tried.
		TempUtil.UniqueTempDir related = TempUtil.getTempDirRelatedToExistingDir(dir, "x", attempts);
		assertEquals(new File(dir, "x_a"), related.getUniqueTempDir());
		assertTrue(related.getUniqueTempDir().isDirectory());
		assertEquals(1, attempts.size());
		related.cleanEmptyDirs();
		assertFalse(related.getUniqueTempDir().exists());

		File f = new File(dir, "config.ini");
		write(f, "old");
		// The backup is a rename, so the original is gone, and the new name inserts eight date
		// digits and four time digits before the extension.
		File saved = TempUtil.backupBeforeOverwriting(f);
		assertFalse(f.exists());
		assertTrue(saved.getName(), saved.getName().matches("config_\\d{8}_\\d{4}\\.ini"));
		write(f, "older");
		// When that timestamped name is already taken, the counter 01 is appended after the time
		// digits, and the newer content goes to the new name.
		File saved2 = TempUtil.backupBeforeOverwriting(f);
		assertTrue(saved2.getName(), saved2.getName().matches("config_\\d{8}_\\d{4}01\\.ini"));
		assertEquals("older", new String(Files.readAllBytes(saved2.toPath()), StandardCharsets.UTF_8));

		// The asserted name begins with the prefix and the suffix joined together.
		File temp = TempUtil.createTempFile("pre", "name.txt");
		assertTrue(temp.getName().startsWith("prename.txt"));
		assertTrue(temp.delete());
	}

	@Test
	public void backupsKeepTheDirectoryStructure() throws Exception {
		File installed = tmp.newFolder("installed");
		File file = new File(installed, "sub/a.txt");
		write(file, "content");
		// A fixed modification time makes the check that the copy keeps it meaningful.
		file.setLastModified(1000000000000L);
		write(new File(installed, "lib/deep/b.txt"), "b");
		File parent = tmp.newFolder("parent");

		// Files under installed are copied to parent/backup, keeping their path relative to
		// installed.
		BackupDirectoryFilesKeepStructure backup = new BackupDirectoryFilesKeepStructure(Logger.getLogger(TempUtilTest.class), installed, parent);
		File copy = backup.backupFile(file, null);
		assertEquals(new File(parent, "backup/sub/a.txt"), copy);
		assertEquals("content", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		assertEquals(file.lastModified(), copy.lastModified());
		// backupDir copies a whole subtree, nested directories included.
		assertTrue(backup.backupDir(new File(installed, "lib"), null));
		assertTrue(new File(parent, "backup/lib/deep/b.txt").isFile());
		// A file outside the backed-up directory is not backed up.
		assertNull(backup.backupFile(tmp.newFile("outside.txt"), null));

		// "backup" is taken now, so the next backup goes to backup.001.
		File copy2 = new BackupDirectoryFilesKeepStructure(Logger.getLogger(TempUtilTest.class), installed, parent).backupFile(file, null);
		assertNotNull(copy2);
		assertEquals(new File(parent, "backup.001/sub/a.txt"), copy2);
	}
}
