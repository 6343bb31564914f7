/*
 * An event for a repository added to a group; beyond the base data, it only wraps the base
 * toString in its own marker.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;

/**
 * Fired when a repository is added to a repository group.
 */
public class RepositoryGroupEventAdd extends RepositoryGroupEvent {
	private static final long serialVersionUID = 1L;

	public RepositoryGroupEventAdd(IRepositoryGroup group, IRepository source) {
		super(group, source);
	}

	@Override
	public String toString() {
		// The angle brackets enclose the group and source text built by the base classes.
		return "<RepositoryGroupEventAdd:" + super.toString() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
