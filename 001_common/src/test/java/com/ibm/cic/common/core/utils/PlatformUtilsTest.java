/*
 * Tests PlatformUtils on Linux outside the framework: default locations in each access-rights
 * mode, chmod through NIO and through the command, running processes, and validation of names and
 * paths. The access mode and the data location are static settings of CicCommonSettings, shared by
 * the JVM, so each test sets them before its checks. offering builds a dynamic proxy that answers
 * only getProperty, which is enough for the location look-ups.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.CicCommonSettings.AccessRights;

/** Platform detection and OS services of PlatformUtils on this Linux machine. */
public class PlatformUtilsTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			// Set in the static block so it holds before PlatformUtils is first used; an osgi.os
			// given to the JVM wins.
			System.setProperty("osgi.os", "linux");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultInstallAndDataLocations() {
		String home = System.getProperty("user.home");
		// Non-admin mode bases the data and install roots on the user's home.
		CicCommonSettings.setAccessRightsMode(AccessRights.NON_ADMIN_MODE);
		assertEquals(new File(home, "var"), new File(PlatformUtils.getDefaultDataLocation()));
		assertEquals(home, PlatformUtils.getDefaultInstallRootLocation(false));
		// a relative location is put under the install root variable
		assertEquals("${defaultInstallRootLocation}/IBM/Tool",
				PlatformUtils.getDefaultInstallLocation(offering("default.user.location.linux", "IBM/Tool")));

		CicCommonSettings.setAccessRightsMode(AccessRights.ADMIN_MODE);
		// Admin mode uses fixed system roots.
		assertEquals("/var", PlatformUtils.getDefaultDataLocation());
		assertEquals("/opt", PlatformUtils.getDefaultInstallRootLocation(false));
		// no Linux property: the generic one applies
		assertEquals("/opt/IBM/Tool", PlatformUtils.getDefaultInstallLocation(offering("default.location", "/opt/IBM/Tool")));
	}

	@Test
	public void chmodOfAFileTree() throws IOException {
		File dir = tmp.newFolder("tree");
		// A name with a space checks that the path reaches the command as one argument.
		File sub = new File(dir, "sub dir");
		assertTrue(sub.mkdir());
		File file = new File(sub, "a.txt");
		assertTrue(file.createNewFile());
		// recursive: runs the chmod command
		assertEquals(0, PlatformUtils.chmod(new String[] { dir.getPath() }, "750", true));
		assertEquals("rwxr-x---", perms(dir));
		assertEquals("rwxr-x---", perms(sub));
		assertEquals("rwxr-x---", perms(file));
	}

	@Test
	public void chmodOfOneFileThroughNio() throws IOException {
		File file = tmp.newFile("b.sh");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
		// Starting from rw-rw-rw-, u+x adds the owner's x and go-w clears group and other write,
		// giving rwxr--r--.
		assertEquals(0, PlatformUtils.chmod(new String[] { file.getPath() }, "u+x,go-w", false));
		assertEquals("rwxr--r--", perms(file));
		// ug=rw sets owner and group to exactly rw and leaves other's r.
		assertEquals(0, PlatformUtils.chmod(new String[] { file.getPath() }, "ug=rw", false));
		assertEquals("rw-rw-r--", perms(file));
		// The *.sh pattern is expanded to the matching file, and octal 640 gives rw-r-----.
		assertEquals(0, PlatformUtils.chmod(new String[] { new File(file.getParentFile(), "*.sh").getPath() }, "640", false));
		assertEquals("rw-r-----", perms(file));
		// a mode NIO cannot express falls back to the chmod command
		assertEquals(0, PlatformUtils.chmod(new String[] { file.getPath() }, "o=u", false));
		assertEquals("rw-r--rw-", perms(file));
		// a missing file fails without a retry
		assertEquals(-1, PlatformUtils.chmod(new String[] { new File(tmp.getRoot(), "none").getPath() }, "644", false));
	}

	/** The passcode kept for a restart is readable by its owner only. */
	@Test
	public void restartPasscodeFileIsTheOwnersOnly() throws IOException {
		// Points the data location at the temporary folder and resets it in finally so later tests
		// see none.
		CicCommonSettings.setApplicationDataLocation(tmp.getRoot().getPath());
		try {
			JettyDataKeeper.INSTANCE.saveBeforeRestart();
			// The saved file gets mode 600.
			assertEquals("rw-------", perms(new File(tmp.getRoot(), "restart.data")));
		} finally {
			CicCommonSettings.setApplicationDataLocation(null);
		}
	}

	@Test
	public void runProcessPassesOutputAndExitCode() throws IOException {
		File dir = tmp.newFolder("cwd");
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		// The third argument is the working directory, and the shell's exit status is returned.
		int rc = PlatformUtils.runProcess(new String[] { "/bin/sh", "-c", "echo out; pwd; echo err >&2; exit 3" }, null, dir,
				out, err);
		assertEquals(3, rc);
		// pwd prints the resolved path, so it is compared with the canonical one.
		assertEquals("out\n" + dir.getCanonicalPath() + "\n", out.toString());
		assertEquals("err\n", err.toString());
		// a program that cannot be started
		assertEquals(-1, PlatformUtils.runProcess(new String[] { "/no/such/program" }, null, null, out, err));
	}

	@Test
	public void pathValidationWithABadName() {
		assertTrue(PlatformUtils.validatePath("/opt/IBM/Tool").isOK());
		// A slash in a file name is refused with the Linux message.
		assertEquals(Messages.FileName_IllegalCharacterLinux, PlatformUtils.validateFileName("a/b").getMessage());
		// the message names the character that is refused
		assertTrue(Messages.FileName_IllegalCharacterLinux.endsWith(": /"));
		// '..' and an all-blank name each get their own message, and a relative path is refused.
		assertEquals(Messages.FileName_DotDotInvalid, PlatformUtils.validateFileName("..").getMessage());
		assertEquals(Messages.FileName_WhitespacesEntered, PlatformUtils.validateFileName("  ").getMessage());
		assertEquals(Messages.FileName_RelativePath, PlatformUtils.validatePath("opt/IBM").getMessage());
		// An empty path is not valid.
		assertFalse(PlatformUtils.validatePath("").isOK());
	}

	private static String perms(File file) throws IOException {
		// The rwx string form, for example rw-r-----.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	/** An offering that answers only property look-ups. */
	private static IOffering offering(String key, String value) {
		final Properties props = new Properties();
		props.setProperty(key, value);
		// Every method other than getProperty returns null, so only methods with an object return
		// type may be called on the proxy; a primitive return type would fail on unboxing.
		return (IOffering) Proxy.newProxyInstance(IOffering.class.getClassLoader(), new Class<?>[] { IOffering.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getProperty")) {
							// A null key gives null, since Properties would throw on it.
							return args[0] == null ? null : props.getProperty((String) args[0]);
						}
						return null;
					}
				});
	}
}
