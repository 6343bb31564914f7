/*
 * Offerings name service repositories in the property "offering.service.repositories".
 * ServiceRepositoryUtils opens those repositories into a group and follows the offerings inside
 * each one it opens. A preference map can replace the property or suppress it, and
 * ConsoleRepositoryUtils collects the repositories that fail to open. Directory repositories are
 * created and then removed from the group again, so that only the service loading opens them. The
 * application data location is set before any test, because the preference map is read from there.
 */
package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.cmd.ConsoleRepositoryUtils;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.preferences.ICicPreferenceHandler;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.CicMultiStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Service repositories that offerings name, opened into a group, and the failures the
 * console collects while opening them. Host: the repository types come from the registry.
 */
@RunWith(Host.class)
public class ServiceRepositoryHostTest {

	static {
		// Must run before any repository is created, since no access rights mode is set otherwise.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/** The service repository map is read from the user's preferences under the application data. */
	@BeforeClass
	public static void appData() throws Exception {
		// An application data location already set as a system property is reused; otherwise a new
		// temporary folder takes its place.
		if (System.getProperty(CicCommonSettings.APPLICATION_DATA_KEY) == null)
			System.setProperty(CicCommonSettings.APPLICATION_DATA_KEY, Files.createTempDirectory("appData").toString()); //$NON-NLS-1$
		CicCommonSettings.setApplicationDataLocation(System.getProperty(CicCommonSettings.APPLICATION_DATA_KEY));
	}

	private static IOffering offering(String id, String serviceRepository) {
		IOffering offering = CicFactory.getInstance().createOffering(new SimpleIdentity(id), new Version("1.0.0")); //$NON-NLS-1$
		offering.getProperties().setProperty("offering.service.repositories", serviceRepository); //$NON-NLS-1$
		return offering;
	}

	/** An empty Dir repository at the folder, holding the offering if one is given; not left open. */
	private static String dirRepository(RepositoryGroup group, File dir, IOffering content) throws Exception {
		// mkdirs must succeed, so the folder must not exist yet. The repository is removed from
		// the group before returning, so that loading opens it afresh.
		assertTrue(dir.mkdirs());
		IRepository repository = group.createRepository(RepositoryUtils.createRepInfoForNewRepository(dir));
		if (content != null)
			assertNotNull(repository.addContent(content));
		group.removeRepository(repository);
		return dir.getPath();
	}

	/** The second repository is found through an offering of the first, which it names in turn. */
	@Test
	public void serviceRepositoriesOfOfferingsAreOpenedInTurn() throws Exception {
		File tmp = Files.createTempDirectory("service").toFile(); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("dest"); //$NON-NLS-1$
		String first = new File(tmp, "first").getPath(); //$NON-NLS-1$
		// second is created first and holds off.c, which names first. first holds off.b, which
		// names second, so the two repositories refer to each other.
		String second = dirRepository(group, new File(tmp, "second"), offering("off.c", first)); //$NON-NLS-1$ //$NON-NLS-2$
		dirRepository(group, new File(first), offering("off.b", second)); //$NON-NLS-1$

		// Starting from off.a, which names first: first opens, its off.b names second, and second
		// opens. off.c names first, which is already in the group, so the group ends with exactly
		// first, then second.
		IStatus status = ServiceRepositoryUtils.loadServiceRepositories(null, null, group, new IOffering[] { offering("off.a", first) }, null); //$NON-NLS-1$
		assertTrue(status.toString(), status.isOK());
		List<String> opened = new ArrayList<String>();
		for (IRepository repository : group)
			opened.add(repository.getLocationStr());
		assertEquals(Arrays.asList(first, second), opened);
		assertTrue(ServiceRepositoryUtils.areServiceRepositoriesLoaded(group));
		// Unloading removes both service repositories from the group.
		ServiceRepositoryUtils.unloadServiceRepositories(group);
		assertEquals(0, group.size());
	}

	/** The first matching map entry wins; "!" means none, "-" the offering's own property. */
	@Test
	public void preferenceMapComesBeforeTheOfferingProperty() {
		ICicPreferenceHandler prefs = CicPreferenceManager.getInstance().getCurrentPreferenceHandler();
		String key = ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key();
		// Entries read id~version range~repository and are tried in order. off.a 1.0.0 falls in
		// [1.0,2.0) and gets /mapped. For off.b, "!" gives null. off.c matches "*~*~-" before its
		// own entry, so it keeps /own and /hidden is never used.
		prefs.setValues(key, new String[] { "off.a~[1.0,2.0)~/mapped", "off.b~*~!", "*~*~-", "off.c~*~/hidden" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			assertEquals("/mapped", ServiceRepositoryUtils.retrieveServiceRepositoryInfo(offering("off.a", "/own"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertNull(ServiceRepositoryUtils.retrieveServiceRepositoryInfo(offering("off.b", "/own"))); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("/own", ServiceRepositoryUtils.retrieveServiceRepositoryInfo(offering("off.c", "/own"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			// The map is removed even when an assertion fails, so other tests see no map. Without
			// it, off.a falls back to its own /own.
			prefs.remove(key, null);
		}
		assertEquals("/own", ServiceRepositoryUtils.retrieveServiceRepositoryInfo(offering("off.a", "/own"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Of two offerings' service repositories the missing one is collected, with its cause. */
	@Test
	public void consoleCollectsTheRepositoryThatFails() throws Exception {
		File tmp = Files.createTempDirectory("service").toFile(); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("dest"); //$NON-NLS-1$
		// good exists but is empty, and missing is never created.
		String good = dirRepository(group, new File(tmp, "good"), null); //$NON-NLS-1$
		String missing = new File(tmp, "missing").getPath(); //$NON-NLS-1$

		// The failure on missing does not stop good from opening. The status is ERROR with one
		// child per failed repository, and that child's own child holds the cause.
		CicMultiStatus status = ConsoleRepositoryUtils.openServiceRepositories(new ServiceRepositoryUtils.DefaultOpenServiceRepo(), group,
				new IOffering[] { offering("off.a", good), offering("off.c", missing) }, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, group.size());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(1, status.getChildren().length);
		IStatus failure = status.getChildren()[0];
		assertEquals("Problem connecting to the service repository " + missing + " of off.c_1.0.0 : off.c : 1.0.0.", failure.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(IStatus.ERROR, failure.getChildren()[0].getSeverity());
	}
}
