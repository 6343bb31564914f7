/*
 * Reads and updates the file "digests.xml" in a directory. Adding entries reads the local file,
 * adds the entries and writes the whole file back. Reading opens the file by URL, so it works for
 * remote directories too. Both methods log failures instead of throwing.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The digests of the table-of-contents files of a directory (such as an artifact table of
 * contents): the file "digests.xml" in the directory, in the format of {@link TableOfContents},
 * lists each such file by its path relative to the directory, with its size and digests.
 */
public class DigestTableOfContents {

	/** The file name of the digests in their directory */
	public static final String DIGEST_TOC_FILE_NAME = "digests.xml"; //$NON-NLS-1$

	private static final Logger log = Logger.getLogger(DigestTableOfContents.class);

	/**
	 * The constructor is private; the class only offers static methods.
	 */
	private DigestTableOfContents() {
	}

	/**
	 * Adds (or replaces, by file name) entries in the digests of the local directory. A failure is
	 * logged: the digests are an aid to checking downloads.
	 */
	public static void addTocEntries(ICicLocation dir, Collection<TableOfContents.TocEntry> entries, IProgressMonitor monitor) {
		// Adding needs a local file, because the result is written back to disk.
		File tocFile = dir.append(DIGEST_TOC_FILE_NAME).toFile();
		try {
			TableOfContents.Toc toc = TableOfContents.readLocal(tocFile);
			for (TableOfContents.TocEntry entry : entries) {
				// Entries are added in the order of the collection, so a later entry for the same
				// file name replaces an earlier one.
				toc.addEntry(entry);
			}
			// The whole table is written back, not just the new entries.
			TableOfContents.write(toc, tocFile, null);
		} catch (IOException e) {
			// The failure is logged as a warning and not rethrown, so the caller goes on without
			// the digests.
			log.warning(e);
		}
	}

	/**
	 * @return the digests of the directory (local or remote), or null if it has none or they
	 *         cannot be read
	 */
	public static TableOfContents.Toc getDigestToc(ICicLocation dir, IProgressMonitor monitor) {
		InputStream in = null;
		try {
			URL url = dir.append(DIGEST_TOC_FILE_NAME).toURL();
			// A location without a URL has no digests, so null is returned without logging.
			if (url == null) {
				return null;
			}
			in = url.openStream();
			// The URL's external form is passed to parse along with the stream.
			return TableOfContents.parse(in, url.toExternalForm());
		} catch (IOException e) {
			// A missing or unreadable file is logged only at debug level and gives null, the same
			// result as having no digests.
			log.debug(e);
			return null;
		} finally {
			// The stream is closed on every path, including the early return and the failure.
			FileUtil.close(in);
		}
	}
}
