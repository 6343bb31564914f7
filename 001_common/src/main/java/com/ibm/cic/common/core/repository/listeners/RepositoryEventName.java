package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

public class RepositoryEventName extends RepositoryEventProperty {
	private static final long serialVersionUID = -884693796737459148L;

	/**
	 * Final, so the new name is fixed when the event is built; it may be null.
	 */
	private final String m_name;

	/**
	 * Standard constructor
	 */
	public RepositoryEventName(IRepository source, String a_name) {
		super(source);
		m_name = a_name;
	}

	/**
	 * Get the new name for the repository
	 * 
	 * @return The new name for the repository
	 */
	public String getName() {
		return m_name;
	}

	@Override
	public String toString() {
		// Shows the new name, which can differ from the name printed by super.toString().
		return "(RepositoryEventName : New name:" //$NON-NLS-1$
				+ (getName() == null ? "null?" : getName()) + "TO  " //$NON-NLS-1$ //$NON-NLS-2$
				+ super.toString() + ')';
	}
}
