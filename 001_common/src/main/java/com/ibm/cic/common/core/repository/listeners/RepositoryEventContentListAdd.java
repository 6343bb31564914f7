package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired after content elements are added; it carries only how many were added.
 */
public class RepositoryEventContentListAdd extends RepositoryEventProperty {
	/**
	 * Stored as given, with no range check, so zero or negative counts pass through unchanged.
	 */
	int m_nrOfAddedContentElements;
	private static final long serialVersionUID = -5034778903272073694L;

	/**
	 * Standard constructor
	 */
	public RepositoryEventContentListAdd(IRepository source,
			int nrOfAddedContentElements) {
		super(source);
		m_nrOfAddedContentElements = nrOfAddedContentElements;
	}

	/**
	 * Get the number of content elements that were added to the
	 * repository.
	 * 
	 * @return The number of content elements that were added to the
	 *         repository.
	 */
	public int getNrOfAddedContentElements() {
		return m_nrOfAddedContentElements;
	}

	@Override
	public String toString() {
		// With 3 elements this prints (RepositoryEventContentListAdd:ADDED '3' to
		// REPOSITORY'name').
		return "(RepositoryEventContentListAdd:ADDED '" //$NON-NLS-1$
				+ m_nrOfAddedContentElements + "' to " + super.toString() + ')'; //$NON-NLS-1$
	}
}
