/*
 * An event that carries one content element and whether it was added to or removed from the source
 * repository; both are set once at construction.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when a content element is added to or removed from the repository.
 */
public class RepositoryEventContentAddRemove extends RepositoryEventProperty {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible, so other code in this package can read the fields directly.
	 */
	IContent m_content;
	boolean m_added;

	/**
	 * Standard constructor
	 * @param added true when the content was added, false when it was removed
	 */
	public RepositoryEventContentAddRemove(IRepository source, IContent a_content, boolean added) {
		super(source);
		m_content = a_content;
		m_added = added;
	}

	/**
	 * Get the content that was added or removed
	 */
	public IContent getContent() {
		return m_content;
	}

	/**
	 * @return true if the content was added, false if it was removed
	 */
	public boolean isAdded() {
		return m_added;
	}

	@Override
	public String toString() {
		// Example: content named "X" that was added prints as
		// "(RepositoryEventContentAddRemove:'X' ADDED TO " followed by the base text, and a null
		// content prints as "null?" instead of throwing.
		return "(RepositoryEventContentAddRemove:'" //$NON-NLS-1$
				+ (getContent() == null ? "null?" : getContent().getName()) //$NON-NLS-1$
				+ (isAdded() ? "' ADDED TO " : "' REMOVED FROM ") + super.toString() + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
