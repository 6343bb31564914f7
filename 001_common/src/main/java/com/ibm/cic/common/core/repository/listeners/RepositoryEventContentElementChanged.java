package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when a single content element in the repository changes; the content may be null.
 */
public class RepositoryEventContentElementChanged extends
		RepositoryEventProperty {
	IContent m_content;
	private static final long serialVersionUID = -950636566260227614L;

	/**
	 * Standard constructor
	 */
	public RepositoryEventContentElementChanged(IRepository source,
			IContent a_content) {
		super(source);
		m_content = a_content;
	}

	/**
	 * Get the content that changed
	 * 
	 * @return The content that was changed in the repository
	 */
	public IContent getContent() {
		return m_content;
	}

	@Override
	public String toString() {
		// Prints "null?" for a missing content, so a null content never throws here.
		return "(RepositoryEventContentChanged :'" //$NON-NLS-1$
				+ (getContent() == null ? "null?" : getContent().getName()) //$NON-NLS-1$
				+ "' IN " + super.toString() + ')'; //$NON-NLS-1$
	}
}
