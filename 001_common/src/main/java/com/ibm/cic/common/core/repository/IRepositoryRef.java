package com.ibm.cic.common.core.repository;

/**
 * A counted reference to a repository: content elements point to the reference, so the
 * repository behind it can be replaced or released.
 */
public interface IRepositoryRef extends IRepository {

	/**
	 * @return the repository this reference stands for
	 */
	public IRepository getRepository();
}
