package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

import java.util.EventObject;

/**
 * Base class for all IRepository Events. Defines the getRepository method so the
 * appropriate repository can be obtained from the event.
 */
public abstract class RepositoryEvent extends EventObject {
	/**
	 * Standard constructor
	 */
	public RepositoryEvent(Object source) {
		// EventObject rejects a null source with IllegalArgumentException, so every event always
		// has a source.
		super(source);
	}

	/**
	 * Return a reference to the IRepository that generated this event
	 */
	public IRepository getRepository() {
		// The cast fails with ClassCastException if the event was built with a source that is not
		// an IRepository.
		return (IRepository) getSource();
	}

	@Override
	public String toString() {
		// Prints the repository name, e.g. REPOSITORY'myRepo'; subclasses embed this text through
		// super.toString().
		return "REPOSITORY'" //$NON-NLS-1$
				+ (getRepository() == null ? "null" //$NON-NLS-1$
						: getRepository().getName()) + "'"; //$NON-NLS-1$
	}
}
