/*
 * Loads command lines into TestCmdLine and checks the parsed values, the error codes and the help
 * text. canLoadCommandLine returns a status whose code the assertCode helper compares.
 * loadCommandLineData loads a line, and processHelpCommand answers for whatever help request was
 * loaded last, so one instance is reloaded for each help case.
 */
package com.ibm.cic.common.core.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * A command line is loaded into the declared commands, with packages, lists and k=v
 * properties, and its mistakes are reported with their codes. The help text.
 */
public class ACmdLineTest {

	@Test
	public void loadsCommandsAndParameters() {
		// -I is a short form of -install; its package list holds two entries, the first with a
		// version and features.
		TestCmdLine cl = new TestCmdLine();
		IStatus st = cl.loadCommandLineData(new String[] { "-I", "pkg_1.2.3,f1,f2", "other", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"-repositories", "r1,r2", "-preferences", "a=1,b=x=y", "-acceptLicense" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(st.getMessage(), st.isOK());

		List<CmdParamPackage.IdVersionFeatures> pkgs = cl.getPackages("-install"); //$NON-NLS-1$
		assertEquals(2, pkgs.size());
		// pkg_1.2.3,f1,f2 splits at the underscore into id pkg and version 1.2.3, and everything
		// after the first comma becomes the features.
		assertEquals("pkg", pkgs.get(0).id); //$NON-NLS-1$
		assertEquals("1.2.3", pkgs.get(0).version); //$NON-NLS-1$
		assertEquals("f1,f2", pkgs.get(0).features); //$NON-NLS-1$
		assertEquals("other", pkgs.get(1).id); //$NON-NLS-1$
		// Without an underscore only the id is set, and the version stays null.
		assertNull(pkgs.get(1).version);
		assertEquals(Arrays.asList("r1", "r2"), cl.getRepositories()); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> prefs = cl.getPreferences();
		assertEquals("1", prefs.get("a")); //$NON-NLS-1$ //$NON-NLS-2$
		// Each property splits at its first '=', so b=x=y keeps x=y as its value.
		assertEquals("x=y", prefs.get("b")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(cl.containsCommand("-acceptLicense")); //$NON-NLS-1$
		// getStrVal keeps the form that was typed, -I, not the declared name.
		assertEquals("-I", cl.getCommand("-install").getStrVal()); //$NON-NLS-1$ //$NON-NLS-2$

		// the argv helpers take the command with its parameters
		String[] args = { "-install", "a", "-preferences", "k=v" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The filtered command is dropped together with its parameter k=v.
		assertEquals(Arrays.asList("-install", "a"), Arrays.asList(cl.filterOutCommands(args, new String[] { "-preferences" }))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Parameter 0 of the parsed command is its whole first argument.
		assertEquals("k=v", cl.parseCommandFromArray(args, "-preferences").getParamStrVal(0)); //$NON-NLS-1$ //$NON-NLS-2$
		// they load copies, so the loaded command line is unchanged
		assertEquals(2, cl.getPackages("-install").size()); //$NON-NLS-1$
	}

	@Test
	public void reportsMistakesWithTheirCodes() {
		TestCmdLine cl = new TestCmdLine();
		// In turn: an undeclared option, -install with no package, a property with no '=',
		// -acceptLicense or -repositories given alone, and -uninstall together with -install.
		assertCode(8004, cl, "-install", "a", "-acceptLicense", "-unknown"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertCode(8005, cl, "-install"); //$NON-NLS-1$
		assertCode(8006, cl, "-install", "a", "-preferences", "a=1,b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertCode(8015, cl, "-acceptLicense"); //$NON-NLS-1$
		assertCode(8015, cl, "-repositories", "r"); //$NON-NLS-1$ //$NON-NLS-2$
		assertCode(8017, cl, "-uninstall", "a", "-install", "b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// a required parent is needed as such, of the optional parents any one will do
		assertTrue(cl.canLoadCommandLine(new String[] { "-acceptLicense" }).getMessage().contains("with the following commands: -install\n")); //$NON-NLS-1$ //$NON-NLS-2$
		// -acceptLicense alone names -install as the command it needs; -repositories alone accepts
		// either -install or -uninstall.
		assertTrue(cl.canLoadCommandLine(new String[] { "-repositories", "r" }).getMessage().contains("one of the following commands: -install -uninstall")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void assertCode(int code, TestCmdLine cl, String... args) {
		IStatus st = cl.canLoadCommandLine(args);
		// The message serves as the failure text, so a wrong code shows what was actually
		// reported.
		assertEquals(st.getMessage(), code, st.getCode());
		assertFalse(st.isOK());
	}

	/** The keyring path is taken only when it is absolute (error 8050 names a relative path). */
	@Test
	public void keyringPathMustBeAbsolute() {
		String absolute = new java.io.File("keyring").getAbsolutePath(); //$NON-NLS-1$
		CmdParamKeyring param = new CmdParamKeyring("file", null); //$NON-NLS-1$
		// An absolute path loads OK and becomes a File as the object value.
		assertTrue(param.loadCommandLineData(new CmdIterator(new String[] { absolute }), false).isOK());
		assertEquals(new java.io.File(absolute), param.getObjVal());
		assertEquals(8050, param.loadCommandLineData(new CmdIterator(new String[] { "keyring" }), false).getCode()); //$NON-NLS-1$
		// The failed relative load leaves the string value from the earlier absolute load.
		assertEquals(absolute, param.getStrVal());
	}

	@Test
	public void buildsHelpText() {
		TestCmdLine cl = new TestCmdLine();
		// Nothing has been loaded yet, so there is no help to give.
		assertNull(cl.processHelpCommand());

		cl.loadCommandLineData(new String[] { "help" }); //$NON-NLS-1$
		String all = cl.processHelpCommand().getMessage();
		assertTrue(all, all.contains("-install, -i <package>\n    Install packages.")); //$NON-NLS-1$
		assertTrue(all, all.contains("-uninstall <package>")); //$NON-NLS-1$
		// -acceptLicense is left out of the general list and appears only under the help for
		// -install.
		assertFalse(all, all.contains("-acceptLicense")); //$NON-NLS-1$

		cl.loadCommandLineData(new String[] { "help", "-install" }); //$NON-NLS-1$ //$NON-NLS-2$
		String install = cl.processHelpCommand().getMessage();
		// Help for a single command adds its parameter format, its options and the longer
		// description.
		assertTrue(install, install.contains("    package\n            id_version,features")); //$NON-NLS-1$
		assertTrue(install, install.contains("    -acceptLicense\n        Accept the licenses.")); //$NON-NLS-1$
		assertTrue(install, install.contains("Installs the given packages.")); //$NON-NLS-1$

		cl.loadCommandLineData(new String[] { "help", "-uninstall" }); //$NON-NLS-1$ //$NON-NLS-2$
		String uninstall = cl.processHelpCommand().getMessage();
		// The help for -uninstall ends by naming -install with its alias and parameter.
		assertTrue(uninstall, uninstall.endsWith("\n-install, -i <package>\n")); //$NON-NLS-1$

		cl.loadCommandLineData(new String[] { "help", "-nothing" }); //$NON-NLS-1$ //$NON-NLS-2$
		// An undeclared command after help is reported as a status, not as null.
		assertEquals(8016, cl.processHelpCommand().getCode());
	}
}
