/*
 * Writes a table of contents into a temporary directory, reads it back through the directory URL,
 * and removes its entries one at a time. A second test checks that a file declaring an unsupported
 * version is refused. addTocEntries and removeTocEntries change the file under the directory
 * location, and getToc parses that file again, so each read shows the latest write.
 */
package com.ibm.cic.common.core.internal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * A directory's table of contents written, read back by alias, trimmed, and refused in a version
 * out of tolerance (the table of contents of written and opened directory repositories).
 */
public class TableOfContentsTest {

	@Test
	public void writeReadAndRemoveEntries() throws IOException {
		File dir = Files.createTempDirectory("toc").toFile(); //$NON-NLS-1$
		// One content info with size 12 and a SHA digest is shared by both entries.
		SimpleContentInfo info = new SimpleContentInfo();
		info.setSize(12);
		info.setDigestValue("SHA", "0123abcd"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList<TableOfContents.TocEntry> entries = new ArrayList<TableOfContents.TocEntry>();
		// The second constructor argument is the alias; the second entry is given a null alias.
		entries.add(new TableOfContents.TocEntry("a_1.0.0.jar", "a.jar", info)); //$NON-NLS-1$ //$NON-NLS-2$
		entries.add(new TableOfContents.TocEntry("b_1.0.0.jar", null, info)); //$NON-NLS-1$
		TableOfContents.addTocEntries(IDownloadSession.NO_SESSION, new CicFileLocation(dir.getPath()), null, entries, null, null);

		TableOfContents.Toc toc = TableOfContents.getToc(null, dir.toURI().toURL(), null, null);
		assertEquals(2, toc.size());
		TableOfContents.TocEntry entry = toc.getEntryByAlias("a.jar"); //$NON-NLS-1$
		assertNotNull(entry);
		assertEquals("a_1.0.0.jar", entry.getFileName()); //$NON-NLS-1$
		// The size set through setSize is read back as the download size.
		assertEquals(12, entry.getContentInfo().getSizeInfo().getDownloadSize());
		assertEquals("0123abcd", entry.getContentInfo().getDigestValue("SHA").getDigestAsString()); //$NON-NLS-1$ //$NON-NLS-2$

		TableOfContents.removeTocEntries(IDownloadSession.NO_SESSION, new CicFileLocation(dir.getPath()), null,
				new ArrayList<String>(Arrays.asList("a_1.0.0.jar")), null, null); //$NON-NLS-1$
		toc = TableOfContents.getToc(null, dir.toURI().toURL(), null, null);
		assertEquals(1, toc.size());
		// Removing an entry by file name also removes its alias from lookups.
		assertNull(toc.getEntryByAlias("a.jar")); //$NON-NLS-1$

		TableOfContents.removeTocEntries(IDownloadSession.NO_SESSION, new CicFileLocation(dir.getPath()), null,
				new ArrayList<String>(Arrays.asList("b_1.0.0.jar")), null, null); //$NON-NLS-1$
		// Removing the last entry deletes the table file itself.
		assertFalse(new File(dir, TableOfContents.TOC_FILE_NAME).exists());
	}

	@Test(expected = IOException.class)
	public void newerVersionIsRefused() throws IOException {
		File dir = Files.createTempDirectory("toc").toFile(); //$NON-NLS-1$
		FileWriter w = new FileWriter(new File(dir, TableOfContents.TOC_FILE_NAME));
		// A table declaring version 0.1.0 in its processing instruction is out of tolerance, so
		// getToc throws the expected IOException.
		w.write("<?xml version='1.0'?><?toc version=\"0.1.0\"?><toc><file name='x.jar'/></toc>"); //$NON-NLS-1$
		w.close();
		TableOfContents.getToc(null, dir.toURI().toURL(), null, null);
	}
}
