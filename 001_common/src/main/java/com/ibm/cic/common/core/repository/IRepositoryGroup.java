/*
 * Presents a group of repositories as one repository that can also be iterated. It offers ways to
 * add existing repositories, create new ones, reorder, remove or delete them, and set caching for
 * the group or a single repository. An existing repository may be given as a serialized info
 * string, an IRepositoryInfo or an opened IRepository. Only the IRepositoryInfo forms of adding
 * and creating declare CoreException and IOException.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.downloads.FileCacheManager;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An ordered set of repositories seen as one repository. Repositories are opened and created
 * through the group's pool.
 */
public interface IRepositoryGroup extends IRepository, Iterable<IRepository> {

	/**
	 * Both checks report through a status, not an exception, and take the same argument forms as
	 * the first two addExistingRepository variants.
	 */
	public IStatus canAddExistingRepository(String serializedRepInfo, IProgressMonitor monitor);

	public IStatus canAddExistingRepository(IRepositoryInfo repInfo, IProgressMonitor monitor);

	public IRepository addExistingRepository(String serializedRepInfo, boolean findPriorityBasedLocation);

	public IRepository addExistingRepository(IRepositoryInfo repInfo, boolean findPriorityBasedLocation)
			throws CoreException, IOException;

	public IRepository addExistingRepository(IRepository repository, boolean findPriorityBasedLocation);

	public IRepository addOrCreateRepository(IRepositoryInfo repInfo) throws CoreException, IOException;

	public IStatus canCreateRepository(IRepositoryInfo repInfo);

	public IRepository createRepository(IRepositoryInfo repInfo) throws CoreException, IOException;

	public IRepository findRepository(IRepositoryInfo repositoryInfo);

	public RepositoryDescriptor findRepositoryDescriptor(IRepositoryInfo repInfo);

	public IRepositoryInfo createRepositoryInfo(String name, String type, String version, ICicLocation location,
			String specialSettings);

	/** @return the number of repositories in the group */
	public int size();

	/** @return the repositories of the group, in search order */
	public Collection getRepositories();

	public IStatus deleteRepository(IRepository repository, boolean mustClear);

	public IRepository removeRepository(IRepository repository);

	public void removeAllRepositories();

	public void moveUp(IRepository repository);

	public void moveDown(IRepository repository);

	/**
	 * Both caching setters take separate flags for the persistent and memory caches and answer
	 * with a boolean.
	 */
	public boolean setManagedRepositoryGroupCaching(boolean enablePersistenceCache, boolean enableMemoryCache);

	public boolean setRepositoryCaching(IRepositoryInfo repositoryInfo, boolean enablePersistenceCache,
			boolean enableMemoryCache);

	public RepositoryDescriptor[] getRepositoryDescriptors();

	public FileCacheManager getFileCacheManager();
}
