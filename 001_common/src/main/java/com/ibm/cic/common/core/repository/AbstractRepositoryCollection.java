/*
 * Keeps an ordered list of repositories under the object's lock. Each repository is added at most
 * once, either at the end or before the first entry with a lower type priority. Repositories are
 * found by info or by location, and can be moved one place up or down. The list given to the
 * constructor is held and changed directly, while getAssignedRepositories hands out a copy.
 */
package com.ibm.cic.common.core.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A repository collection kept in a list, in search order.
 */
public abstract class AbstractRepositoryCollection implements IRepositoryCollection {

	private final List m_repositories;

	protected AbstractRepositoryCollection(List repositories) {
		m_repositories = repositories;
	}

	/**
	 * By priority, the repository goes before the first repository whose type has a lower
	 * priority; otherwise it is appended.
	 */
	public synchronized void addRepository(IRepository repository, boolean findPriorityBasedLocation) {
		// A duplicate, judged by the list's contains and so by equals, is ignored rather than
		// moved.
		if (m_repositories.contains(repository)) {
			return;
		}
		if (findPriorityBasedLocation) {
			RepositoryTypePriority priority = getPriority(repository);
			for (int i = 0; i < m_repositories.size(); i++) {
				// Example: with HIGH, NORMAL, NORMAL already present and a new NORMAL one added,
				// no entry has a lower priority, so it is appended after the entries of equal
				// priority. Equal priorities therefore keep their insertion order.
				if (priority.compareTo(getPriority((IRepository) m_repositories.get(i))) > 0) {
					m_repositories.add(i, repository);
					return;
				}
			}
		}
		m_repositories.add(repository);
	}

	/**
	 * A missing info, a missing descriptor or a runtime failure while reading the priority all
	 * fall back to NORMAL.
	 */
	private static RepositoryTypePriority getPriority(IRepository repository) {
		IRepositoryInfo info = repository.getRepositoryInfo();
		if (info != null && info.getRepositoryDescriptor() != null) {
			try {
				return info.getRepositoryDescriptor().getPriority();
			} catch (RuntimeException e) {
				// a type without a Priority element
			}
		}
		return RepositoryTypePriority.NORMAL;
	}

	public synchronized IRepository findRepository(IRepositoryInfo repositoryInfo) {
		if (repositoryInfo == null) {
			return null;
		}
		for (Iterator it = m_repositories.iterator(); it.hasNext();) {
			IRepository repository = (IRepository) it.next();
			// an info without a type (its type is set on opening) matches by location, as in the pool
			if (repositoryInfo.equals(repository.getRepositoryInfo())
					|| repositoryInfo.getType() == null && repositoryInfo.getLocation().equals(repository.getLocation())) {
				return repository;
			}
		}
		return null;
	}

	/**
	 * @return a copy of the repositories, so that the collection may change while it is walked
	 */
	public synchronized Collection getAssignedRepositories() {
		// A new list is built on each call.
		return Collections.unmodifiableList(new ArrayList(m_repositories));
	}

	public synchronized void moveUp(IRepository repository) {
		int i = m_repositories.indexOf(repository);
		// Index 0 (already first) and -1 (not in the list) leave the order unchanged.
		if (i > 0) {
			m_repositories.remove(i);
			m_repositories.add(i - 1, repository);
		}
	}

	public synchronized void moveDown(IRepository repository) {
		int i = m_repositories.indexOf(repository);
		// The last entry and a repository that is not in the list stay where they are.
		if (i >= 0 && i < m_repositories.size() - 1) {
			m_repositories.remove(i);
			m_repositories.add(i + 1, repository);
		}
	}

	public synchronized boolean removeRepository(IRepository repository) {
		return m_repositories.remove(repository);
	}

	public synchronized void removeAllRepositories() {
		m_repositories.clear();
	}

	public synchronized int size() {
		return m_repositories.size();
	}
}
