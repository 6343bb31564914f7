/*
 * An event naming one content element of the source repository that changed, with a readable
 * toString for logging.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when a content element of the repository was re-read and changed.
 */
public class RepositoryEventContentChanged extends RepositoryEventProperty {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible, so other code in this package can read it directly.
	 */
	IContent m_content;

	/**
	 * Standard constructor
	 */
	public RepositoryEventContentChanged(IRepository source, IContent a_content) {
		super(source);
		m_content = a_content;
	}

	/**
	 * Get the content that changed
	 */
	public IContent getContent() {
		return m_content;
	}

	@Override
	public String toString() {
		// A null content prints as "null?" instead of throwing, so the event can still be logged.
		return "(RepositoryEventContentChanged:'" //$NON-NLS-1$
				+ (getContent() == null ? "null?" : getContent().getName()) //$NON-NLS-1$
				+ "' IN " + super.toString() + ')'; //$NON-NLS-1$
	}
}
