/*
 * Manages the repositories of one scope. Each add or create operation has a matching can... check
 * that returns an IStatus callers can consult first, and the add and create calls return the
 * repository object the pool holds. Infos made by createRepositoryInfo feed those calls, and
 * descriptors are looked up from an info. The pool also exposes one file cache manager and
 * switches for persistence and memory caching, for the whole managed group or for a single
 * repository.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.downloads.FileCacheManager;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The repositories opened in one scope, shared by the groups that use the pool: a repository
 * opened twice is the same object, counted by its references.
 */
public interface IRepositoryPool {

	public IStatus canAddExistingRepository(IRepositoryInfo repInfo, IProgressMonitor monitor);

	/**
	 * One add overload opens from an info and can throw; the other adopts a repository object that
	 * is already built. Both take a flag asking for a location found by priority.
	 */
	public IRepository addExistingRepository(IRepositoryInfo repInfo, boolean findPriorityBasedLocation)
			throws CoreException, IOException;

	public IRepository addExistingRepository(IRepository repository, boolean findPriorityBasedLocation);

	public IStatus canCreateRepository(IRepositoryInfo repInfo);

	public IRepository createRepository(IRepositoryInfo repInfo) throws CoreException, IOException;

	public IRepositoryInfo createRepositoryInfo(String name, String type, String version, ICicLocation location,
			String specialSettings);

	public IStatus deleteRepository(IRepository repository, boolean mustClear);

	public IRepository removeRepository(IRepository repository);

	public RepositoryDescriptor findRepositoryDescriptor(IRepositoryInfo repInfo);

	public RepositoryDescriptor[] getRepositoryDescriptors();

	public FileCacheManager getFileCacheManager();

	/**
	 * @return the repositories held by the pool
	 */
	public Collection getRepositories();

	public boolean setManagedRepositoryGroupCaching(boolean enablePersistenceCache, boolean enableMemoryCache);

	public boolean setRepositoryCaching(IRepositoryInfo repositoryInfo, boolean enablePersistenceCache,
			boolean enableMemoryCache);
}
