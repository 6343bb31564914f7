/*
 * Holds a group's repositories in search order. Adding either appends a repository or places it by
 * the priority of its type, and moveUp and moveDown shift one repository within that order.
 */
package com.ibm.cic.common.core.repository;

import java.util.Collection;

/**
 * The ordered repositories of a repository group.
 */
public interface IRepositoryCollection {

	/**
	 * Adds a repository.
	 * @param findPriorityBasedLocation true to place it by the priority of its type, false to
	 *            append it
	 */
	public void addRepository(IRepository repository, boolean findPriorityBasedLocation);

	/**
	 * @return the repository whose info equals the given one, or null
	 */
	public IRepository findRepository(IRepositoryInfo repositoryInfo);

	/**
	 * @return the repositories, in search order
	 */
	public Collection getAssignedRepositories();

	public void moveUp(IRepository repository);

	public void moveDown(IRepository repository);

	/**
	 * @return true if the repository was in the collection
	 */
	public boolean removeRepository(IRepository repository);

	public void removeAllRepositories();

	public int size();
}
