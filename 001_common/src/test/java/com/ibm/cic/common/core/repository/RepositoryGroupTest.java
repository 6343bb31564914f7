/*
 * Adds two memory repositories to a group backed by a private pool: one holds su.a 1.0.0, the
 * other su.a 1.2.0 and 2.0.0. A listener records add and remove events as text, in the order the
 * group reports them. Look-ups across the group are checked by version range and by exact version,
 * followed by removals, release of the pool, and deletion through the owning repository. The
 * second test checks that an unavailable offering disappears from getAllOfferings once deleted.
 */
package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.repository.listeners.IRepositoryGroupEventListener;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventProperty;
import com.ibm.cic.common.core.repository.listeners.RepositoryGroupEventAdd;
import com.ibm.cic.common.core.repository.listeners.RepositoryGroupEventRemove;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * A group of two memory repositories in a private pool: look-ups by id and tolerance, and the
 * group's add and remove events.
 */
public class RepositoryGroupTest {

	private static MemoryRepository memoryRepository(String path) {
		MemoryRepository repository = new MemoryRepository();
		// The path is both the location string and the CicFileLocation, and events name the
		// repository by it, e.g. "add /mem/first".
		repository.initializeRepository(new RepositoryInfo(path, MemoryRepository.REPOSITORY_TYPE, MemoryRepository.REPOSITORY_VERSION,
				new CicFileLocation(path), null), null);
		return repository;
	}

	@Test
	public void groupFindsUnitsByToleranceAndSendsEvents() throws Exception {
		IRepositoryPool pool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("test"); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("test", new RepositoryList(), pool); //$NON-NLS-1$
		final List<String> events = new ArrayList<String>();
		group.registerListener(new IRepositoryGroupEventListener() {
			// Property events are ignored; only adds and removes are recorded.
			public void repositoryPropertyEventOccurred(RepositoryEventProperty event) {
			}

			public void repositoryGroupEventAddOccurred(RepositoryGroupEventAdd event) {
				events.add("add " + event.getRepository().getName()); //$NON-NLS-1$
			}

			public void repositoryGroupEventRemoveOccurred(RepositoryGroupEventRemove event) {
				events.add("remove " + event.getRepository().getName()); //$NON-NLS-1$
			}
		});

		MemoryRepository first = memoryRepository("/mem/first"); //$NON-NLS-1$
		MemoryRepository second = memoryRepository("/mem/second"); //$NON-NLS-1$
		SimpleIdentity id = new SimpleIdentity("su.a"); //$NON-NLS-1$
		// Content is added before the repositories join the group, and the group's look-ups must
		// still find it.
		IContent inFirst = first.addContent(CicFactory.getInstance().createShareableUnit(id, new Version("1.0.0"))); //$NON-NLS-1$
		assertNotNull(inFirst);
		assertNotNull(second.addContent(CicFactory.getInstance().createShareableUnit(id, new Version("1.2.0")))); //$NON-NLS-1$
		assertNotNull(second.addContent(CicFactory.getInstance().createShareableUnit(id, new Version("2.0.0")))); //$NON-NLS-1$

		// addExistingRepository, called with false as given, returns the repository the group
		// holds, which here is the same instance.
		assertSame(first, group.addExistingRepository(first, false));
		assertSame(second, group.addExistingRepository(second, false));
		// adding the same repository again neither duplicates it nor sends an event
		assertSame(first, group.addExistingRepository(first, false));
		assertEquals(2, group.size());
		// The pool holds the same two repositories as the group.
		assertEquals(2, pool.getRepositories().size());

		// The range [1.0.0, 2.0.0) includes 1.0.0 in first and 1.2.0 in second and excludes 2.0.0,
		// which gives 2 results across both repositories.
		List inRange = group.getShareableEntities(id, null, new VersionRange(new Version("1.0.0"), true, new Version("2.0.0"), false), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, inRange.size());
		IShareableEntity found = group.findShareableEntity(id, new Version("2.0.0"), null); //$NON-NLS-1$
		assertNotNull(found);
		assertEquals(new Version("2.0.0"), found.getVersion()); //$NON-NLS-1$
		// No 3.0.0 was stored, so the exact look-up returns null.
		assertNull(group.findShareableEntity(id, new Version("3.0.0"), null)); //$NON-NLS-1$

		assertSame(second, group.removeRepository(second));
		assertEquals(1, group.size());
		// removeAllRepositories removes first, the only one left, and empties the pool as well.
		group.removeAllRepositories();
		assertEquals(0, group.size());
		assertTrue(pool.getRepositories().isEmpty());
		PrivateRepositoryPools.INSTANCE.releasePrivatePool(pool);
		// Four events: the repeated add of first added none, and the removes come in call order,
		// second then first.
		assertEquals("[add /mem/first, add /mem/second, remove /mem/second, remove /mem/first]", events.toString()); //$NON-NLS-1$
		// content is deleted by its own repository only
		assertEquals("The content is not from the repository.", second.deleteContent(inFirst).getMessage()); //$NON-NLS-1$
		// Only the owning repository deletes the content, after which it can no longer be found
		// there.
		assertTrue(first.deleteContent(inFirst).isOK());
		assertNull(first.findShareableUnit(id, new Version("1.0.0"), null)); //$NON-NLS-1$
	}

	/** An offering added while unavailable is no longer listed once deleted. */
	@Test
	public void deletedUnavailableOfferingIsNotListed() throws Exception {
		MemoryRepository repository = memoryRepository("/mem/unavailable"); //$NON-NLS-1$
		IOffering offering = CicFactory.getInstance().createOffering(new SimpleIdentity("off.u"), new Version("1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		// The offering is marked with UNAVAILABLE "true". getAllOfferings with true still lists
		// it, so a count of 1 before deletion and 0 after shows the deletion, not the flag.
		offering.getProperties().setProperty(UnavailableUtils.UNAVAILABLE, "true"); //$NON-NLS-1$
		repository.addContent(offering);
		assertEquals(1, repository.getAllOfferings(true, null).size());
		assertTrue(repository.deleteContent(offering).isOK());
		assertTrue(repository.getAllOfferings(true, null).isEmpty());
	}
}
