package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

public class RepositoryEventOpen extends RepositoryEventProperty {
	private static final long serialVersionUID = 3943645772272686402L;
	/**
	 * True when the repository was opened, false when it was closed.
	 */
	boolean m_open;

	/**
	 * Standard constructor
	 */
	public RepositoryEventOpen(IRepository source, boolean isOpen) {
		super(source);
		m_open = isOpen;
	}

	/**
	 * Is the Repository being opened
	 * 
	 * @return TRUE - If the repository was opened FALSE - If the repository was
	 *         closed
	 */
	public boolean isOpen() {
		return m_open;
	}

	@Override
	public String toString() {
		return "(RepositoryEventOpen:" //$NON-NLS-1$
				+ super.toString() + " was " + (isOpen() ? "OPENED" : "CLOSED") + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
