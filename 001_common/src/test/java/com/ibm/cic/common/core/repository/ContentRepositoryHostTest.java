/*
 * Covers content repositories. One test creates a ContentJar2Repository archive for an offering,
 * adds a shareable unit and reopens it, and also opens a .zip copy by path. Another checks that a
 * damaged archive is left byte for byte as it was when content is added to it. The third opens a
 * repository through the "MemoryCached" descriptor declared in the test fragment, then checks that
 * the cache and its master agree and that the group's pool is emptied on removal.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * An offering kept in its own archive with the unit it includes, read back. Host: the
 * metadata parser needs the platform. The archive under a .zip name is opened by its path.
 * A repository of a type declared with a memory cache (test fragment.xml) is answered from the
 * cache.
 */
@RunWith(Host.class)
public class ContentRepositoryHostTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	@Test
	public void offeringArchiveKeepsElementAndIncludedUnit() throws Exception {
		// A new temporary folder keeps the archive apart from other runs.
		File dir = Files.createTempDirectory("jar2").toFile(); //$NON-NLS-1$
		IOffering offering = CicFactory.getInstance().createOffering(new SimpleIdentity("off.a"), new Version("1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		IShareableUnit su = CicFactory.getInstance().createShareableUnit(new SimpleIdentity("su.a"), new Version("1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$

		RepositoryInfo info = new RepositoryInfo("off.a_1.0.0.jar", ContentJar2Repository.REPOSITORY_TYPE, ContentJar2Repository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation(new File(dir, "off.a_1.0.0.jar").getPath()), null); //$NON-NLS-1$
		// The offering passed as REPOSITORY_ELEMENT becomes the element the new archive is created
		// for.
		info.setProperty(AbstractContentElementRepository.REPOSITORY_ELEMENT, offering);
		AbstractBaseRepository created = ContentJar2Repository.createRepositoryObject(info);
		assertTrue(created.createRepository().isOK());
		assertNotNull(created.addContent(su));

		// This second info carries no element property, so the element seen after reopening must
		// come from the archive itself.
		RepositoryInfo info2 = new RepositoryInfo("off.a_1.0.0.jar", ContentJar2Repository.REPOSITORY_TYPE, ContentJar2Repository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation(new File(dir, "off.a_1.0.0.jar").getPath()), null); //$NON-NLS-1$
		AbstractBaseRepository reopened = ContentJar2Repository.createRepositoryObject(info2);
		assertTrue(reopened.addExistingRepository().isOK());
		IContent element = ((IContentRepository) reopened).getElement();
		assertTrue(element instanceof IOffering);
		assertEquals("off.a", element.getIdentity().getId()); //$NON-NLS-1$
		List sus = reopened.getAllSus(null);
		assertEquals(1, sus.size());
		assertEquals(new Version("1.0.0"), ((IShareableUnit) sus.get(0)).getVersion()); //$NON-NLS-1$

		// the same archive under a .zip name, opened by its path
		File zip = new File(dir, "off.a_1.0.0.zip"); //$NON-NLS-1$
		// A byte copy under a .zip name; getContentRepository opens it by path alone and must find
		// the same offering.
		Files.copy(new File(dir, "off.a_1.0.0.jar").toPath(), zip.toPath()); //$NON-NLS-1$
		assertEquals("off.a", RepositoryUtils.getContentRepository(zip.getPath()).getElement().getIdentity().getId()); //$NON-NLS-1$
	}

	/** An archive that cannot be read to its end is not written again from the entries read. */
	@Test
	public void unreadableArchiveIsNotRewritten() throws Exception {
		File jar = new File(Files.createTempDirectory("jar2").toFile(), "off.b_1.0.0.jar"); //$NON-NLS-1$
		// Seeded random bytes are repeatable and barely compress. Two 20000-byte entries make an
		// archive longer than 30000 bytes, so the cut below falls inside the second entry and
		// drops the end of the archive.
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("a.su")); //$NON-NLS-1$
			out.write(data);
			out.putNextEntry(new ZipEntry("b.su")); //$NON-NLS-1$
			out.write(data);
		}
		byte[] truncated = Arrays.copyOf(Files.readAllBytes(jar.toPath()), 30000);
		Files.write(jar.toPath(), truncated);
		RepositoryInfo info = new RepositoryInfo(jar.getName(), ContentJar2Repository.REPOSITORY_TYPE, ContentJar2Repository.REPOSITORY_VERSION,
				new CicFileLocation(jar.getPath()), null);
		AbstractBaseRepository repository = ContentJar2Repository.createRepositoryObject(info);
		// Opening the damaged archive still succeeds; the damage shows only when it is read
		// further.
		assertTrue(repository.addExistingRepository().isOK());
		// Whether addContent throws or returns, the file must stay exactly as truncated.
		try {
			repository.addContent(CicFactory.getInstance().createShareableUnit(new SimpleIdentity("su.b"), new Version("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			// the archive could not be read
		}
		assertArrayEquals(truncated, Files.readAllBytes(jar.toPath()));
	}

	@Test
	public void memoryCacheStandsForMaster() throws Exception {
		IRepositoryPool pool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("cache"); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("cache", new RepositoryList(), pool); //$NON-NLS-1$
		// No type or version is given; the descriptor chosen below supplies them.
		RepositoryInfo info = new RepositoryInfo("master", null, null, new CicFileLocation("/mem/master"), null); //$NON-NLS-1$ //$NON-NLS-2$
		for (RepositoryDescriptor descriptor : group.getRepositoryDescriptors()) {
			// The descriptor comes from the test fragment. If none were found, the info would keep
			// no descriptor and the instanceof check would fail.
			if ("MemoryCached".equals(descriptor.getType())) { //$NON-NLS-1$
				info.setRepositoryDescriptor(descriptor);
			}
		}
		// The group answers with the cache handler; getRawRepository below unwraps it to the
		// master.
		IRepository cached = group.addExistingRepository(info, false);
		assertTrue(cached instanceof MemoryRepositoryCacheHandler);
		IRepository master = RepositoryUtils.getRawRepository(cached);
		assertNotNull(cached.createSu(new SimpleIdentity("su.c"), new Version("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, cached.getAllSus(null).size());
		// a change made on the master itself is seen through the cache
		assertNotNull(master.createSu(new SimpleIdentity("su.d"), new Version("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Both units are counted: su.c was made through the cache and su.d on the master directly.
		assertEquals(2, group.getAllSus(null).size());
		assertEquals(master.serializeRepositoryInfo(), cached.serializeRepositoryInfo());
		// caching set again on the member: the pool still lets go of it with the group
		assertTrue(group.setRepositoryCaching(info, false, true));
		group.removeAllRepositories();
		assertTrue(pool.getRepositories().isEmpty());
		PrivateRepositoryPools.INSTANCE.releasePrivatePool(pool);
	}
}
