/*
 * Listens for repositories joining or leaving a group; as a property listener, it also receives
 * repository property events.
 */
package com.ibm.cic.common.core.repository.listeners;

/**
 * Receives the add and remove events of a repository group.
 */
public interface IRepositoryGroupEventListener extends IRepositoryPropertyEventListener {

	public void repositoryGroupEventAddOccurred(RepositoryGroupEventAdd event);

	public void repositoryGroupEventRemoveOccurred(RepositoryGroupEventRemove event);
}
