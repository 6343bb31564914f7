/*
 * Holds an ordered list of table-of-contents entries and writes it as a toc element with a
 * fileCount attribute. The order is insertion order, except that a re-added entry moves to the
 * end. The first entry is taken as the element's own file.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.XMLWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of an offering, a fix or a repository in the repository digest: the <code>toc</code>
 * element with its <code>file</code> entries, the element file first.
 */
public class RepositoryDigestToc {

	private final List<RepositoryDigestTocEntry> m_entries;

	public RepositoryDigestToc() {
		m_entries = new ArrayList<RepositoryDigestTocEntry>();
	}

	/**
	 * @param fileCount the number of entries expected
	 */
	public RepositoryDigestToc(int fileCount) {
		// A negative count is clamped to zero because ArrayList rejects a negative capacity.
		m_entries = new ArrayList<RepositoryDigestTocEntry>(Math.max(fileCount, 0));
	}

	/**
	 * Adds an entry, replacing an equal one.
	 */
	public void addEntry(RepositoryDigestTocEntry entry) {
		// Removing first drops an entry equal to the new one, so no duplicate remains; with [a,
		// b], adding a2 equal to a gives [b, a2], which changes the first entry.
		m_entries.remove(entry);
		m_entries.add(entry);
	}

	public List<RepositoryDigestTocEntry> getEntries() {
		// The live list is returned, so changes made by callers change this table.
		return m_entries;
	}

	/**
	 * @return the file name of the first entry, or null if there is none
	 */
	public ICicLocation getFirstEntryFileName() {
		if (m_entries.isEmpty()) {
			return null;
		}
		return m_entries.get(0).getFileName();
	}

	public boolean isEmpty() {
		return m_entries.isEmpty();
	}

	public void clear() {
		m_entries.clear();
	}

	/**
	 * Writes the <code>toc</code> element; nothing is written for an empty table of contents.
	 */
	void emitXML(XMLWriter writer) {
		if (m_entries.isEmpty()) {
			return;
		}
		writer.start("toc"); //$NON-NLS-1$
		// fileCount is the number of entries written below it.
		writer.attribute("fileCount", Integer.toString(m_entries.size())); //$NON-NLS-1$
		for (RepositoryDigestTocEntry entry : m_entries) {
			entry.emitXML(writer);
		}
		writer.end("toc"); //$NON-NLS-1$
	}

	public String toString() {
		return "TOC:" + m_entries; //$NON-NLS-1$
	}
}
