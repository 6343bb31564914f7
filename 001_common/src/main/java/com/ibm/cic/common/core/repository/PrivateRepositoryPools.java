package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.repository.RepositoryPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for creating and releasing private pools.
 * A "private pool" is a pool of repositories that is not managed as 
 * default repository pool.
 */
public class PrivateRepositoryPools {
	/**
	 * A plain ArrayList with no locking; create and release are not synchronized.
	 */
	private final ArrayList privatePools = new ArrayList();
	
	private PrivateRepositoryPools() {
	}
	
	public static final PrivateRepositoryPools INSTANCE = new PrivateRepositoryPools();

	
	/**
	 * Create a private repository pool and track it.  
	 * @param name a descriptive pool name.  Note: the name is not guaranteed to be unique
	 * @return the pool
	 */
	public IRepositoryPool createPrivateRepositoryPool(String name)
	{
		RepositoryPool pool = new RepositoryPool(name);
		privatePools.add(pool);
		return pool;
	}
	
	/**
	 * Release a pool previously created with createPrivateRepositoryPool()
	 * and stop tracking it.
	 * @param privatePool the pool to release
	 */
	public void releasePrivatePool(IRepositoryPool privatePool)
	{
		// With assertions off, releasing a pool that is not tracked, or one that still holds
		// repositories, is silently accepted.
		boolean removed = privatePools.remove(privatePool);
		assert removed; /* Should have been tracked */
		assert privatePool.getRepositories().size() == 0; /* Should have been unhooked */
	}

	
	/**
	 * Get an unmodifiable list of private pools.  
	 * @return the tracked private pools
	 */
	public List getPrivateRepositoryPools()
	{
		// This is a read-only view, not a copy, so pools created or released later show through
		// it.
		return Collections.unmodifiableList(privatePools);
	}
	
}
