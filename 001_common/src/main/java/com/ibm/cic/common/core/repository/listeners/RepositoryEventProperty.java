/*
 * Base event type for repository property and content changes; it only hands the repository to
 * RepositoryEvent as the source, and subclasses add what changed.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

/**
 * The base of the events that tell of a change of a repository's properties or content; they go to
 * the repository's {@link IRepositoryPropertyEventListener}s.
 */
public class RepositoryEventProperty extends RepositoryEvent {
	private static final long serialVersionUID = 1L;

	public RepositoryEventProperty(IRepository source) {
		super(source);
	}
}
