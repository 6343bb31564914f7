package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when the repository's writable flag changes.
 */
public class RepositoryEventWritable extends RepositoryEventProperty {
	private static final long serialVersionUID = -2690105029663331536L;
	/**
	 * True when the repository was set writable, false when it was set not writable.
	 */
	boolean m_writable;

	/**
	 * Standard constructor
	 */
	public RepositoryEventWritable(IRepository source, boolean isWritable) {
		super(source);
		m_writable = isWritable;
	}

	/**
	 * Is the Repository being set to Writable.
	 * 
	 * @return TRUE - If the repository was set to Writable FALSE - If the
	 *         repository was set to be not writeable
	 */
	public boolean isWritable() {
		return m_writable;
	}

	@Override
	public String toString() {
		return "(RepositoryEventWritable:" //$NON-NLS-1$
				+ super.toString() + " SET TO " + (isWritable() ? "'WRITABLE' " : " 'NOT WRITABLE' ") + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
