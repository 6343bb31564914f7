/*
 * Event that a repository raises about itself, built from the repository alone; its text form
 * wraps the repository's own toString, printing "null?" when no repository is present.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

import org.eclipse.core.runtime.IStatus;

public class RepositoryEventClear extends RepositoryEventProperty {
	IStatus m_status;

	/**
	 * Standard constructor
	 */
	public RepositoryEventClear(IRepository source) {
		super(source);
	}

	@Override
	public String toString() {
		return "<RepositoryEventClear: '" //$NON-NLS-1$
				+ (getRepository() == null ? "null?" //$NON-NLS-1$
						: getRepository().toString()) + "'>"; //$NON-NLS-1$
	}
}
