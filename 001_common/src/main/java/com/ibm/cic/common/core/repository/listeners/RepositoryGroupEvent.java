/*
 * Adds the sending group to a repository event whose source is the repository that joined or left.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;

/**
 * Base class of the events a repository group sends when a repository joins or leaves it. The
 * source is the repository; the group is kept apart.
 */
public abstract class RepositoryGroupEvent extends RepositoryEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized event loses its group, and getRepositoryGroup returns null after
	 * deserialization.
	 */
	private final transient IRepositoryGroup m_group;

	/**
	 * Standard constructor
	 */
	public RepositoryGroupEvent(IRepositoryGroup group, IRepository source) {
		super(source);
		m_group = group;
	}

	/**
	 * Return the group that sent this event
	 */
	public IRepositoryGroup getRepositoryGroup() {
		return m_group;
	}

	@Override
	public String toString() {
		// Uses the group's own toString, or "null" when there is no group.
		return "GROUP'" + m_group + "' " + super.toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
