/*
 * Runs inside the framework through Host and compares PlatformUtils' native umask and group
 * answers with what a shell reports for the same process and file.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.tests.Host;

/** Native services over the nativeUtils library (the stand-in of stubs/native), in Equinox. */
@RunWith(Host.class)
public class NativeUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** umask and groups as the OS tells them */
	@Test
	public void umaskAndGroups() throws Exception {
		// The shell prints the umask in octal, so it is parsed in base 8; the child inherits the
		// JVM's umask, so both values must agree.
		int umask = Integer.parseInt(sh("umask"), 8);
		assertEquals(umask, PlatformUtils.getUmask());
		// setUmask returns the old mask, and 027 is an octal literal.
		assertEquals(umask, PlatformUtils.setUmask(027));
		try {
			assertEquals("0027", sh("umask"));
		} finally {
			// Restored in finally so later tests in the same JVM create files with the original
			// mask.
			PlatformUtils.setUmask(umask);
		}
		assertEquals(sh("id -gn"), PlatformUtils.getEffectiveGroupForProcess());
		File file = tmp.newFile("f");
		// stat -c %G prints the name of the file's group.
		assertEquals(sh("stat -c %G " + file.getPath()), PlatformUtils.getOwningGroupForFile(file.getPath(), false));
	}

	/**
	 * Runs the command through /bin/sh -c so that builtins such as umask work, and returns its
	 * trimmed standard output.
	 */
	private static String sh(String command) {
		StringWriter out = new StringWriter();
		PlatformUtils.runProcess(new String[] { "/bin/sh", "-c", command }, null, null, out, null);
		return out.toString().trim();
	}
}
