package com.ibm.cic.common.core.repository;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks whether a repository may be opened in the current context.
 */
public interface IRepositoryContextChecker {

	/**
	 * @param repoInfo the info of the repository being opened
	 * @param repoProperties the site properties of the repository
	 * @return an error status if the repository requires a context it is not opened in
	 */
	public IStatus checkRequiredContext(IRepositoryInfo repoInfo, Map repoProperties);
}
