/*
 * Exercises CicCommonSettings, which keeps the application data location and the access rights
 * mode as static state. It covers the data location taken from a system property or from the mode,
 * the locations derived from it, the platform flags, and how the mode is set by name or from the
 * native library. The @After method puts the property, the location and the mode back, so each
 * test starts from what the JVM had.
 */
package com.ibm.cic.common.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.preferences.CicCommonSettings.AccessRights;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.PlatformUtils;

/**
 * Install environment settings from system properties and the running platform (Equinox).
 */
@RunWith(Host.class)
public class CicCommonSettingsTest {

	/**
	 * Name of the system property that gives the application data location.
	 */
	private static final String KEY = CicCommonSettings.APPLICATION_DATA_KEY;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so this holds the property value as it was before each
	 * test.
	 */
	private final String savedDataLocation = System.getProperty(KEY);

	@After
	public void restore() {
		if (savedDataLocation == null)
			System.clearProperty(KEY);
		else
			System.setProperty(KEY, savedDataLocation);
		// The static location and mode are shared by every test in the JVM, so both are reset here
		// and not only the property.
		CicCommonSettings.setApplicationDataLocation(savedDataLocation);
		CicCommonSettings.setAccessRightsMode((AccessRights) null);
	}

	@Test
	public void locationsAndPlatformFlags() throws Exception {
		String appData = tmp.newFolder("data").getPath(); //$NON-NLS-1$
		System.setProperty(KEY, appData);
		// Clearing the stored location makes the next read take it from the property just set.
		CicCommonSettings.setApplicationDataLocation(null);
		assertEquals(appData, CicCommonSettings.getApplicationDataLocation());
		assertEquals(new Path(appData).append(".settings"), CicCommonSettings.getApplicationPreferenceLocation()); //$NON-NLS-1$
		assertTrue(CicCommonSettings.validateApplicationDataLocation().isOK());

		// without the property: the product folder under the platform's data folder for the mode
		System.clearProperty(KEY);
		CicCommonSettings.setApplicationDataLocation(null);
		// With no property and no stored location, "admin" gives the system path
		// /var/ibm/InstallationManager.
		CicCommonSettings.setAccessRightsMode("admin"); //$NON-NLS-1$
		assertEquals(new File("/var/ibm/InstallationManager").getPath(), CicCommonSettings.getApplicationDataLocation()); //$NON-NLS-1$
		// Reset again so the location is worked out anew for "nonAdmin", which puts it under
		// user.home.
		CicCommonSettings.setApplicationDataLocation(null);
		CicCommonSettings.setAccessRightsMode("nonAdmin"); //$NON-NLS-1$
		assertEquals(new File(System.getProperty("user.home"), "var/ibm/InstallationManager").getPath(), //$NON-NLS-1$ //$NON-NLS-2$
				CicCommonSettings.getApplicationDataLocation());

		assertEquals(Platform.getOS(), CicCommonSettings.getOs());
		assertEquals(Platform.getOSArch(), CicCommonSettings.getArch());
		// The expected flags assume the test runs on Linux.
		assertTrue(CicCommonSettings.isLinux());
		assertFalse(CicCommonSettings.isWindows() || CicCommonSettings.isWindowsVistaOrSimilar());
	}

	/** The credential store follows a new data location; a location with '#' is refused. */
	@Test
	public void changedAndInvalidDataLocation() throws Exception {
		String first = tmp.newFolder("first").getPath(); //$NON-NLS-1$
		// A folder name containing '#' makes validateApplicationDataLocation fail, although the
		// credential store path still follows it.
		String second = tmp.newFolder("second#2").getPath(); //$NON-NLS-1$
		CicCommonSettings.setApplicationDataLocation(first);
		assertEquals(new Path(first).append(".cstore"), CicCommonSettings.getApplicationCredentialStoreLocation()); //$NON-NLS-1$
		CicCommonSettings.setApplicationDataLocation(second);
		assertEquals(new Path(second).append(".cstore"), CicCommonSettings.getApplicationCredentialStoreLocation()); //$NON-NLS-1$
		assertFalse(CicCommonSettings.validateApplicationDataLocation().isOK());
	}

	/** Access rights: modes by their exact names; null keeps the mode set. */
	@Test
	public void accessRightsMode() {
		CicCommonSettings.setAccessRightsMode("group"); //$NON-NLS-1$
		assertTrue(CicCommonSettings.getAccessRightsMode().isGroupMode());
		// A null name leaves the group mode in place.
		CicCommonSettings.setAccessRightsMode((String) null);
		assertTrue(CicCommonSettings.getAccessRightsMode().isGroupMode());
		// Names are matched exactly, so "Admin" with a capital letter maps to no mode.
		assertNull(AccessRights.toMode("Admin")); //$NON-NLS-1$
	}

	/**
	 * With no mode set, the mode comes from the native library (admin for the effective user root), and
	 * the predefined selectors read it (this class runs in a JVM of its own, see the pom).
	 */
	@Test
	public void accessRightsModeFromTheLibrary() {
		// Clearing the mode makes getAccessRightsMode fall back to the native library.
		CicCommonSettings.setAccessRightsMode((AccessRights) null);
		AccessRights mode = CicCommonSettings.getAccessRightsMode();
		StringWriter uid = new StringWriter();
		PlatformUtils.runProcess(new String[] { "id", "-u" }, null, null, uid, null); //$NON-NLS-1$ //$NON-NLS-2$
		// "id -u" prints the effective user id; a trimmed "0" is root and expects ADMIN_MODE, any
		// other id NON_ADMIN_MODE.
		assertEquals("0".equals(uid.toString().trim()) ? AccessRights.ADMIN_MODE : AccessRights.NON_ADMIN_MODE, mode); //$NON-NLS-1$
		assertTrue(PredefinedSelectors.matches(PredefinedSelectors.ACCESS_RIGHTS, mode.toString()));
	}
}
