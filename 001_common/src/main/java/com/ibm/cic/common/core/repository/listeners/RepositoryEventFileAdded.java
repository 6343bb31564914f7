package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.repository.IRepository;

/**
 * Fired when a file is added; the file is known only by its local name.
 */
public class RepositoryEventFileAdded extends RepositoryEventProperty {
	/** The file that was added */
	String m_fileName;
	private static final long serialVersionUID = 1849295212382615617L;

	/**
	 * Standard constructor
	 */
	public RepositoryEventFileAdded(IRepository source, String fileName) {
		super(source);
		m_fileName = fileName;
	}

	/**
	 * Get the local name of the file
	 * 
	 * @return The local name of the file
	 */
	public String getFileName() {
		return m_fileName;
	}

	@Override
	public String toString() {
		// The repository is appended through string conversion, so it prints its own toString
		// rather than the base event text.
		return "(RepositoryEventFileAdded: FILE'" //$NON-NLS-1$
				+ (getFileName() == null ? "null?" : getFileName()) + "'" //$NON-NLS-1$ //$NON-NLS-2$
				+ " TO " + getRepository() + ')'; //$NON-NLS-1$
	}
}
