/*
 * Callback interface for the property and content change events of a repository.
 */
package com.ibm.cic.common.core.repository.listeners;

/**
 * Receives the property events of a repository.
 */
public interface IRepositoryPropertyEventListener {

	public void repositoryPropertyEventOccurred(RepositoryEventProperty event);
}
