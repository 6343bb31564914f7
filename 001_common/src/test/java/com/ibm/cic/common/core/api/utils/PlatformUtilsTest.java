/*
 * Exercises process running, environment lookup, recursive chmod, free-space and device queries,
 * symlinks and byte formatting against a real temporary folder. The commands and the POSIX
 * permission checks it uses mean the tests need a Unix-like host.
 */
package com.ibm.cic.common.core.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.tests.Host;

/** The public platform API (PlatformUtils, EclipseUtil, FormatUtils), in Equinox; see also EclipseUtilTest. */
@RunWith(Host.class)
public class PlatformUtilsTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			// Set only when absent, so a value the running framework already provides wins.
			System.setProperty("osgi.os", "linux");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void platformServicesThroughTheApi() throws IOException {
		StringWriter out = new StringWriter();
		// Exit code 0 is returned, and echo's output, with its trailing newline, lands in the
		// writer.
		assertEquals(0, PlatformUtils.runProcess(new String[] { "/bin/echo", "hi" }, null, null, out, null));
		assertEquals("hi\n", out.toString());
		assertEquals(System.getenv("PATH"), PlatformUtils.getEnvironmentVariable("PATH"));

		File dir = tmp.newFolder("tree");
		File file = new File(dir, "a");
		assertTrue(file.createNewFile());
		// Recursive on the folder, so file a inside it loses every group and other bit and keeps
		// only its owner's rw-.
		assertTrue(PlatformUtils.chmod(new String[] { dir.getPath() }, "go-rwx", true));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));

		// a location that does not exist yet is answered for its existing parent
		File planned = new File(dir, "not/yet");
		assertTrue(PlatformUtils.getFreeSpace(planned.getPath()) > 0);
		String device = PlatformUtils.getLocationDevice(planned.getPath());
		// The device is expected to be a prefix of the folder path, such as the mount point that
		// holds it.
		assertTrue(device, dir.getPath().startsWith(device));

		assertFalse(EclipseUtil.isEclipseRunning(tmp.newFolder("configuration")));
		// 1536 / 1024 = 1.5, shown with two decimals; String.format keeps the decimal separator of
		// the default locale, so the comparison holds in any locale.
		assertEquals(String.format("%.2f KB", 1.5), FormatUtils.formatBytes(1536));
	}

	@Test
	public void symlinkCreatedAndReadBack() throws IOException {
		File target = tmp.newFile("target");
		File link = new File(tmp.getRoot(), "link");
		assertTrue(PlatformUtils.createSymlink(target.getPath(), link.getPath()));
		assertTrue(PlatformUtils.isSymlink(link.getPath()));
		assertFalse(PlatformUtils.isSymlink(target.getPath()));
		assertEquals(target.getPath(), PlatformUtils.readSymlink(link.getPath()));
	}
}
