package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when a file is removed; the file is identified by an ICicLocation rather than by name.
 */
public class RepositoryEventFileRemoved extends RepositoryEventProperty {
	ICicLocation m_location;
	private static final long serialVersionUID = 1849295268582615617L;

	/**
	 * Standard constructor
	 */
	public RepositoryEventFileRemoved(IRepository source, ICicLocation a_location) {
		super(source);
		m_location = a_location;
	}

	/**
	 * Get the location of the removed file
	 * 
	 * @return The location of the removed file
	 * @see ICicLocation
	 */
	public ICicLocation getCicLocation() {
		return m_location;
	}

	@Override
	public String toString() {
		// A null location prints as "null?" instead of throwing.
		return "(RepositoryEventFileRemoved: FILE'" //$NON-NLS-1$
				+ (getCicLocation() == null ? "null?" : getCicLocation().toString()) + "'" //$NON-NLS-1$ //$NON-NLS-2$
				+ " FROM " + super.toString() + ')'; //$NON-NLS-1$
	}
}
