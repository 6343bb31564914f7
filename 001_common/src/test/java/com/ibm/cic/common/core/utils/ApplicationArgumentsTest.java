/*
 * Checks that ApplicationArguments reads the framework's non-framework arguments and that its
 * edits write straight back into them. The test sets its own argument array on the Equinox
 * configuration, reloads the singleton, edits the arguments and restores them, and at the end puts
 * back the framework's original arguments.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.cmd.KeyringCommands;
import com.ibm.cic.common.core.tests.Host;

import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/** Host: the application arguments of the running framework, read and edited in place. */
@RunWith(Host.class)
public class ApplicationArgumentsTest {

	@Test
	public void readsAndEditsTheFrameworksApplicationArguments() throws Exception {
		BundleContext context = Host.context();
		// The environment service is cast to its Equinox type to reach setAppArgs, which sets what
		// getNonFrameworkArgs returns.
		EquinoxConfiguration config = (EquinoxConfiguration) context.getService(context.getServiceReference(EnvironmentInfo.class));
		// Saved so the finally block can put the framework's arguments back for later tests.
		String[] before = config.getNonFrameworkArgs();
		// As the launcher does: the application's share of the command line.
		String[] started = { "-secureStorageFile", "/x/store", "-Install", "pkg" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		config.setAppArgs(started);
		try {
			// The singleton reads the arguments when it loads, so it must be reloaded after
			// setAppArgs to see them.
			ApplicationArguments args = ApplicationArguments.reloadInstance();
			// The lookup ignores case, since the option was given as -Install.
			assertTrue(args.contains("-install")); //$NON-NLS-1$
			assertEquals("/x/store", args.getNextArg(KeyringCommands.CMD_SECURE_STORAGE_FILE)); //$NON-NLS-1$

			// What AuthorizationInfo does: the new option becomes Eclipse's, a default is added.
			assertTrue(args.replace(KeyringCommands.CMD_SECURE_STORAGE_FILE, KeyringCommands.CMD_ECLIPSE_KEYRING));
			args.add(KeyringCommands.CMD_ECLIPSE_PASSWORD.id(), "/x/pw"); //$NON-NLS-1$
			// The replaced option keeps its place and its value, add appends the option and its
			// value at the end, and both edits show in the framework's own array.
			assertArrayEquals(new String[] { "-eclipse.keyring", "/x/store", "-Install", "pkg", "-eclipse.password", "/x/pw" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					config.getNonFrameworkArgs());
			assertEquals("/x/pw", args.getNextArg(KeyringCommands.CMD_ECLIPSE_PASSWORD)); //$NON-NLS-1$

			// restore brings back the arguments as they were when the instance was loaded, undoing
			// both edits.
			args.restore();
			assertArrayEquals(started, config.getNonFrameworkArgs());
			assertEquals("/x/store", args.getNextArg(KeyringCommands.CMD_SECURE_STORAGE_FILE)); //$NON-NLS-1$
		} finally {
			config.setAppArgs(before);
			// Reloaded after the reset so the singleton no longer holds this test's arguments.
			ApplicationArguments.reloadInstance();
		}
	}
}
