package com.ibm.cic.common.core.repository;

import org.eclipse.core.runtime.IPath;

/**
 * The context of a repository that must be opened through the repository enclosing it.
 */
public interface IEnclosingRepositoryContext extends IRepositoryContext {

	/**
	 * @return the "RequireContext" value naming the enclosing repository at the given relative path
	 */
	public String getContextValue(IPath path);
}
