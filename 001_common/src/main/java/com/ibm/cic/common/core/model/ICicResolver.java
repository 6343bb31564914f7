package com.ibm.cic.common.core.model;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A set of parsed model objects that can be linked to each other: offerings and fixes to their
 * assemblies, assemblies to the entities and fragments they include, features to their selectors.
 */
public interface ICicResolver {

	/**
	 * @return the live List of the {@link IContent}s held
	 */
	public List getContents();

	/**
	 * Links every offering and fix held to the shareable entities held.
	 * 
	 * @return OK, or the problems found
	 */
	public IStatus resolve();
}
