/*
 * Event that reports the creation of a repository, carrying only the repository as its source;
 * toString embeds that repository's own text form between "(RepositoryEventRepositoryCreated: "
 * and "')".
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepository;

public class RepositoryEventRepositoryCreated extends RepositoryEventProperty {
	IContent m_contentElement;
	private static final long serialVersionUID = -5048778904572073656L;

	/**
	 * Standard constructor
	 */
	public RepositoryEventRepositoryCreated(IRepository source) {
		super(source);
	}

	@Override
	public String toString() {
		return "(RepositoryEventRepositoryCreated: " + getRepository().toString() //$NON-NLS-1$
				+ "')"; //$NON-NLS-1$
	}
}
