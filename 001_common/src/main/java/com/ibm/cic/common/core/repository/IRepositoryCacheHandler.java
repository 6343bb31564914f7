package com.ibm.cic.common.core.repository;

/**
 * A repository that answers for a master repository through a cache repository.
 */
public interface IRepositoryCacheHandler extends IRepository {

	/**
	 * Binds the master repository and its cache.
	 * @return true if this handler can stand for the master repository
	 */
	public boolean setUpRepositories(IRepository masterRepository, IRepository cacheRepository);
}
