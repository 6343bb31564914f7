package com.ibm.cic.common.core.repository;

/**
 * One context a repository can require through its "RequireContext" site property.
 */
public interface IRepositoryContext extends IRepositoryContextChecker {

	/**
	 * @return the id of the context, as named in the "RequireContext" site property
	 */
	public String getRepositoryContextId();
}
