/*
 * Opens repositories for the groups sharing the pool and keeps them in an insertion-ordered map
 * keyed by their info. To add a repository, the pool first looks in that map (a typeless info also
 * matches by location). Only then does it try candidate descriptors, record the one that worked on
 * the info, and store the new repository. Each add raises the count of the repository's
 * RepositoryRef, and removeRepository lowers it, dropping the map entry at zero. The map is
 * guarded by the pool's lock. The descriptors and the default pool are guarded by the class lock.
 * Repository creation and probing run outside both locks.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryPool;
import com.ibm.cic.common.core.repository.RepositoryDescriptor;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The repositories opened through the repository groups that share this pool. A repository is
 * opened once per pool: adding it again gives the same object, and each group holding it counts
 * as one reference of its {@link RepositoryRef}. The repository types are the contributions to
 * the extension point "repositoryTypes" of this plug-in; the simple id of a contribution is the
 * type, its element gives the class, version and weight. A repository whose info names no type
 * is tried with each type of a positive weight, the highest weight first. All pools share one
 * file cache.
 */
public class RepositoryPool implements IRepositoryPool {

	/** The simple id of the extension point of the repository types */
	public static final String REPOSITORY_TYPES_EXTENSION_POINT = "repositoryTypes"; //$NON-NLS-1$

	private static final Logger log = Logger.getLogger(RepositoryPool.class);

	/**
	 * Created on first use by getDefault, under the class lock.
	 */
	private static RepositoryPool m_default = null;

	/**
	 * Static, so every pool hands out the same cache manager.
	 */
	private static final FileCacheManager m_fileCacheManager = new FileCacheManager();

	/**
	 * Null until first read, then kept for the life of the class and shared by all pools; guarded
	 * by the class lock.
	 */
	private static RepositoryDescriptor[] m_descriptors = null;

	private final String m_name;

	/** The repositories of the pool by their info */
	private final Map<IRepositoryInfo, IRepository> m_repositories = new LinkedHashMap<IRepositoryInfo, IRepository>();

	public RepositoryPool(String name) {
		m_name = name;
	}

	/**
	 * @return the pool of the default repository group
	 */
	public static synchronized RepositoryPool getDefault() {
		// Only one default pool is ever created, because getDefault is synchronized on the class.
		if (m_default == null) {
			m_default = new RepositoryPool("default"); //$NON-NLS-1$
		}
		return m_default;
	}

	public String toString() {
		return "RepositoryPool:" + m_name; //$NON-NLS-1$
	}

	public FileCacheManager getFileCacheManager() {
		return m_fileCacheManager;
	}

	/**
	 * The descriptors are read once from the extension registry; outside a running platform there
	 * are none.
	 */
	public RepositoryDescriptor[] getRepositoryDescriptors() {
		// The lock is the class, not this pool, because the cache is static and shared by all
		// pools.
		synchronized (RepositoryPool.class) {
			if (m_descriptors == null) {
				List<RepositoryDescriptor> list = new ArrayList<RepositoryDescriptor>();
				IExtensionRegistry registry = Platform.getExtensionRegistry();
				if (registry != null) {
					IConfigurationElement[] elements = registry.getConfigurationElementsFor(ComIbmCicCommonCorePlugin.getPluginId(),
							REPOSITORY_TYPES_EXTENSION_POINT);
					for (IConfigurationElement element : elements) {
						list.add(new RepositoryDescriptor(element));
					}
				} else {
					log.debug("No extension registry: no repository types"); //$NON-NLS-1$
				}
				// An empty result is cached too, so a registry that appears later is never
				// consulted.
				m_descriptors = list.toArray(new RepositoryDescriptor[list.size()]);
			}
			return m_descriptors;
		}
	}

	/**
	 * @return the descriptor set on the info, or the descriptor of the info's type (and version,
	 *         if given), or null
	 */
	public RepositoryDescriptor findRepositoryDescriptor(IRepositoryInfo repInfo) {
		if (repInfo == null) {
			return null;
		}
		// A descriptor already set on the info wins over any lookup by type.
		if (repInfo.getRepositoryDescriptor() != null) {
			return repInfo.getRepositoryDescriptor();
		}
		String type = repInfo.getType();
		if (type == null) {
			return null;
		}
		for (RepositoryDescriptor descriptor : getRepositoryDescriptors()) {
			// A null version matches any version; the first match in registry order is returned.
			if (type.equals(descriptor.getType())
					&& (repInfo.getVersion() == null || repInfo.getVersion().equals(descriptor.getVersion()))) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * The descriptors to try for the info: its own, or, without a type, every type of a positive
	 * weight, the highest weight first.
	 */
	private List<RepositoryDescriptor> getCandidateDescriptors(IRepositoryInfo repInfo) {
		RepositoryDescriptor descriptor = findRepositoryDescriptor(repInfo);
		if (descriptor != null) {
			return Collections.singletonList(descriptor);
		}
		// A typed info whose type has no descriptor gets no candidates; there is no fallback to
		// other types.
		if (repInfo.getType() != null) {
			return Collections.emptyList();
		}
		List<RepositoryDescriptor> candidates = new ArrayList<RepositoryDescriptor>();
		for (RepositoryDescriptor d : getRepositoryDescriptors()) {
			if (d.getWeight() > 0) {
				candidates.add(d);
			}
		}
		Collections.sort(candidates, new Comparator<RepositoryDescriptor>() {
			public int compare(RepositoryDescriptor d1, RepositoryDescriptor d2) {
				// Sorts from highest weight down: weights 5 and 10 give 10 first. Both weights are
				// positive here, so the subtraction cannot overflow. The sort is stable, so equal
				// weights keep registry order.
				return d2.getWeight() - d1.getWeight();
			}
		});
		return candidates;
	}

	private static void setDescriptor(IRepositoryInfo repInfo, RepositoryDescriptor descriptor) {
		// Only a RepositoryInfo can take a descriptor; for any other info this does nothing.
		if (repInfo instanceof RepositoryInfo) {
			((RepositoryInfo) repInfo).setRepositoryDescriptor(descriptor);
		}
	}

	public IRepositoryInfo createRepositoryInfo(String name, String type, String version, ICicLocation location, String specialSettings) {
		RepositoryInfo info = new RepositoryInfo(name, type, version, location, specialSettings);
		// A typeless info gets no descriptor now; one is chosen when it is probed or added.
		if (type != null) {
			info.setRepositoryDescriptor(findRepositoryDescriptor(info));
		}
		return info;
	}

	private synchronized IRepository findInPool(IRepositoryInfo repInfo) {
		// The lookup depends on the equals and hashCode of the info.
		IRepository repository = m_repositories.get(repInfo);
		if (repository == null && repInfo.getType() == null) {
			// an info without a type matches an opened repository at the same location
			for (Iterator<IRepository> it = m_repositories.values().iterator(); it.hasNext();) {
				IRepository candidate = it.next();
				// A typeless info with a null location matches nothing in the scan.
				if (repInfo.getLocation() != null && repInfo.getLocation().equals(candidate.getLocation())) {
					return candidate;
				}
			}
		}
		return repository;
	}

	public IStatus canAddExistingRepository(IRepositoryInfo repInfo, IProgressMonitor monitor) {
		// A repository already in the pool is accepted without being probed again.
		if (findInPool(repInfo) != null) {
			return Status.OK_STATUS;
		}
		List<RepositoryDescriptor> candidates = getCandidateDescriptors(repInfo);
		// This status is returned when there is no candidate at all.
		IStatus return_value = new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, repInfo.getLocationStr());
		for (RepositoryDescriptor descriptor : candidates) {
			try {
				// Each candidate builds a throwaway repository that is disposed after the check
				// and never pooled.
				IRepository repository = descriptor.createRepositoryObject(repInfo, monitor);
				if (repository == null) {
					// When creation gives null, the info's last operation status is taken, and the
					// next candidate is tried.
					return_value = repInfo.getLastOperationStatus();
					continue;
				}
				return_value = repository.canAddExistingRepository(monitor);
				repository.dispose();
				if (return_value.isOK()) {
					// The descriptor that worked is recorded on the info, so a later
					// addExistingRepository tries only that type.
					setDescriptor(repInfo, descriptor);
					return return_value;
				}
			} catch (CoreException e) {
				// A CoreException does not stop the loop; once every candidate has failed, the
				// status of the last one tried is returned.
				return_value = e.getStatus();
			}
		}
		return return_value;
	}

	public IRepository addExistingRepository(IRepositoryInfo repInfo, boolean findPriorityBasedLocation) throws CoreException,
			IOException {
		IRepository repository = findInPool(repInfo);
		if (repository == null) {
			for (RepositoryDescriptor descriptor : getCandidateDescriptors(repInfo)) {
				// The descriptor is set before creation and reset to null when that type gives no
				// repository, so a type that failed is never left on the info.
				setDescriptor(repInfo, descriptor);
				repository = descriptor.createInitializedExistingRepositoryObject(repInfo);
				if (repository != null) {
					break;
				}
				setDescriptor(repInfo, null);
			}
			if (repository == null) {
				// When no candidate opens the repository, null is returned and the pool is
				// unchanged.
				return null;
			}
			put(repository);
		}
		// The count is raised whether the repository was just opened or was already pooled.
		increaseReferenceCount(repository);
		return repository;
	}

	public IRepository addExistingRepository(IRepository repository, boolean findPriorityBasedLocation) {
		if (repository == null) {
			return null;
		}
		// When another object with an equal info is already pooled, that object is counted and
		// returned, and the one passed in is not pooled.
		IRepository pooled = findInPool(repository.getRepositoryInfo());
		if (pooled == null) {
			pooled = repository;
			put(repository);
		}
		increaseReferenceCount(pooled);
		return pooled;
	}

	public IStatus canCreateRepository(IRepositoryInfo repInfo) {
		// Unlike adding, creation needs a resolvable type and never tries other types.
		RepositoryDescriptor descriptor = findRepositoryDescriptor(repInfo);
		if (descriptor == null) {
			return RepositoryStatus.ST_ERROR_UNSUPPORTED_REPOSITORY_TYPE;
		}
		try {
			IRepository repository = descriptor.createRepositoryObject(repInfo, null);
			// A null object means the type could not be created; the info's last operation status
			// explains why.
			if (repository == null) {
				return repInfo.getLastOperationStatus();
			}
			IStatus status = repository.canCreateRepository();
			repository.dispose();
			return status;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public IRepository createRepository(IRepositoryInfo repInfo) throws CoreException, IOException {
		RepositoryDescriptor descriptor = findRepositoryDescriptor(repInfo);
		if (descriptor == null) {
			return null;
		}
		setDescriptor(repInfo, descriptor);
		IRepository repository = descriptor.createInitializedNewRepositoryObject(repInfo);
		// A failed creation gives null and leaves the pool unchanged; a created repository starts
		// with one reference.
		if (repository != null) {
			put(repository);
			increaseReferenceCount(repository);
		}
		return repository;
	}

	/**
	 * Deletes the repository through its reference, which refuses while other groups hold it,
	 * and drops it from the pool.
	 */
	public IStatus deleteRepository(IRepository repository, boolean mustClear) {
		IStatus status = repository.getRepositoryReference().delete(mustClear);
		if (status.isOK()) {
			// Only an OK status removes the entry; otherwise the repository stays pooled and
			// counted.
			remove(repository);
		}
		return status;
	}

	/**
	 * Drops one reference of the repository; the pool lets go of it with the last one.
	 */
	public IRepository removeRepository(IRepository repository) {
		if (repository == null) {
			return null;
		}
		IRepository reference = repository.getRepositoryReference();
		// A reference that is not a RepositoryRef is not counted, so one removeRepository drops
		// the repository at once.
		if (reference instanceof RepositoryRef) {
			RepositoryRef ref = (RepositoryRef) reference;
			ref.decreaseReferenceCount();
			// For example, a repository held by two groups goes from 2 to 1 and stays; the second
			// call takes it to 0 and removes it.
			if (ref.getReferenceCount() > 0) {
				return repository;
			}
		}
		remove(repository);
		return repository;
	}

	public synchronized Collection getRepositories() {
		// The copy is taken under the lock, so callers can iterate it while the pool changes, and
		// they cannot change the pool through it.
		return Collections.unmodifiableList(new ArrayList<IRepository>(m_repositories.values()));
	}

	/**
	 * Sets the caching of every repository of the pool.
	 * @return true if it could be set for each
	 */
	public boolean setManagedRepositoryGroupCaching(boolean enablePersistenceCache, boolean enableMemoryCache) {
		boolean return_value = true;
		for (Iterator it = getRepositories().iterator(); it.hasNext();) {
			IRepository repository = (IRepository) it.next();
			// Using &= keeps the loop going after a failure, so every repository is still visited.
			return_value &= setRepositoryCaching(repository.getRepositoryInfo(), enablePersistenceCache, enableMemoryCache);
		}
		return return_value;
	}

	/**
	 * Sets the caching of one repository of the pool: with a memory cache the repository is wrapped
	 * by the cache handler of its type.
	 * @return false if the repository is not in the pool
	 */
	public boolean setRepositoryCaching(IRepositoryInfo repositoryInfo, boolean enablePersistenceCache, boolean enableMemoryCache) {
		IRepository repository = findInPool(repositoryInfo);
		if (repository == null) {
			return false;
		}
		// When the memory cache is not wanted, the entry is left as it is and true is returned.
		if (enableMemoryCache && repositoryInfo.getRepositoryDescriptor() != null) {
			try {
				// The cache handler is created outside the pool lock.
				IRepository cached = repositoryInfo.getRepositoryDescriptor().setMemoryCache(repository);
				synchronized (this) {
					// The entry is keyed by the repository's own info, which may differ from the
					// info used for the lookup when that info matched by location; the cache
					// handler replaces the repository as the value.
					m_repositories.put(repository.getRepositoryInfo(), cached);
				}
			} catch (CoreException e) {
				log.status(e.getStatus());
				return false;
			}
		}
		return true;
	}

	private synchronized void put(IRepository repository) {
		m_repositories.put(repository.getRepositoryInfo(), repository);
	}

	private synchronized void remove(IRepository repository) {
		for (Iterator<Map.Entry<IRepositoryInfo, IRepository>> it = m_repositories.entrySet().iterator(); it.hasNext();) {
			Map.Entry<IRepositoryInfo, IRepository> entry = it.next();
			// the entry may hold the cache handler set by setRepositoryCaching over the member
			if (entry.getValue() == repository || entry.getKey() == repository.getRepositoryInfo()) {
				// The loop continues after a match, so every entry that matches is removed, not
				// only the first.
				it.remove();
			}
		}
	}

	private static void increaseReferenceCount(IRepository repository) {
		IRepository reference = repository.getRepositoryReference();
		// A reference that is not a RepositoryRef is left uncounted.
		if (reference instanceof RepositoryRef) {
			((RepositoryRef) reference).increaseReferenceCount();
		}
	}

}
