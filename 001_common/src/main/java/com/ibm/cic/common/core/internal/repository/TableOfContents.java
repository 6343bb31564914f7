/*
 * Reads, edits and writes the toc.xml that lists the files of a content directory. Local edits
 * follow one path: readLocal yields an empty Toc when the file is absent, the Toc is changed in
 * memory by file name, and write rewrites the whole file and then notifies the IOnTocSaved
 * callback. getToc reads a remote directory from its URL instead. parse and write share one
 * attribute layout: name, alias, size and upper-case digest names for the main file, and the same
 * attributes prefixed with secondary for the secondary file.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The table of contents of a content directory of a repository: the file "toc.xml" in the
 * directory lists its files, each with an optional alias (the name it is asked for by), its size
 * and digests, and an optional secondary file with its own size and digests.
 * 
 * <pre>
 * &lt;?toc version="0.0.1"?&gt;
 * &lt;toc&gt;
 *   &lt;file name="a_1.0.0.jar" alias="a" size="123" SHA="..." secondary="a_1.0.0.txt" secondarySize="12" secondarySHA="..."/&gt;
 * &lt;/toc&gt;
 * </pre>
 */
public class TableOfContents implements TocVersionInfo {

	/** The file name of a table of contents in its directory */
	public static final String TOC_FILE_NAME = "toc.xml"; //$NON-NLS-1$

	private static final String E_TOC = "toc"; //$NON-NLS-1$
	private static final String E_FILE = "file"; //$NON-NLS-1$
	private static final String A_NAME = "name"; //$NON-NLS-1$
	private static final String A_ALIAS = "alias"; //$NON-NLS-1$
	private static final String A_SIZE = "size"; //$NON-NLS-1$
	private static final String A_SECONDARY = "secondary"; //$NON-NLS-1$

	/**
	 * Called after a table of contents was written.
	 */
	public interface IOnTocSaved {
		public void tocSaved(File tocFile);
	}

	/**
	 * One file of a table of contents.
	 */
	public static class TocEntry {
		private final String m_fileName;
		private final String m_alias;
		private final IContentInfo m_contentInfo;
		private final String m_secondaryFileName;
		private final IContentInfo m_secondaryContentInfo;

		public TocEntry(String fileName, String alias, IContentInfo contentInfo) {
			this(fileName, alias, contentInfo, null, null);
		}

		public TocEntry(String fileName, String alias, IContentInfo contentInfo, String secondaryFileName, IContentInfo secondaryContentInfo) {
			m_fileName = fileName;
			m_alias = alias;
			m_contentInfo = contentInfo;
			m_secondaryFileName = secondaryFileName;
			m_secondaryContentInfo = secondaryContentInfo;
		}

		public String getFileName() {
			return m_fileName;
		}

		public String getAlias() {
			return m_alias;
		}

		public IContentInfo getContentInfo() {
			return m_contentInfo;
		}

		public String getSecondaryFileName() {
			return m_secondaryFileName;
		}

		public IContentInfo getSecondaryContentInfo() {
			return m_secondaryContentInfo;
		}

		public String toString() {
			return "TocEntry:" + m_fileName + (m_alias != null ? " alias:" + m_alias : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * The entries of a table of contents, by file name.
	 */
	public static class Toc {
		/**
		 * Keyed by file name, so adding an entry with an existing name replaces it. A
		 * LinkedHashMap keeps first-insertion order, so write emits entries in that order, and a
		 * replaced entry keeps its place.
		 */
		private final Map<String, TocEntry> m_entries = new LinkedHashMap<String, TocEntry>();

		public void addEntry(TocEntry entry) {
			m_entries.put(entry.getFileName(), entry);
		}

		public TocEntry removeEntry(String fileName) {
			return m_entries.remove(fileName);
		}

		public TocEntry getEntry(String fileName) {
			return m_entries.get(fileName);
		}

		/**
		 * @return the entry whose alias is the given name, or null
		 */
		public TocEntry getEntryByAlias(String alias) {
			// This is a linear scan in insertion order, and the first entry with a matching alias
			// wins. The alias argument must not be null, because equals is called on it.
			for (TocEntry entry : m_entries.values()) {
				if (alias.equals(entry.getAlias())) {
					return entry;
				}
			}
			return null;
		}

		public Iterator<TocEntry> iterator() {
			return m_entries.values().iterator();
		}

		public int size() {
			return m_entries.size();
		}
	}

	private TableOfContents() {
	}

	/**
	 * Adds (or replaces, by file name) entries in the table of contents of the local directory.
	 */
	public static void addTocEntries(IDownloadSession session, ICicLocation dir, IContentInfo tocBefore, ArrayList<TocEntry> entries,
			IOnTocSaved onSaved, IProgressMonitor monitor) throws IOException {
		File tocFile = dir.append(TOC_FILE_NAME).toFile();
		// A missing toc.xml reads as an empty table, so the first add creates the file.
		Toc toc = readLocal(tocFile);
		for (TocEntry entry : entries) {
			toc.addEntry(entry);
		}
		// The whole file is rewritten from the merged table rather than appended to.
		write(toc, tocFile, onSaved);
	}

	/**
	 * Removes the entries of the given file names from the table of contents of the local
	 * directory; the table of contents is deleted when it ends up empty.
	 */
	public static void removeTocEntries(IDownloadSession session, ICicLocation dir, IContentInfo tocBefore, ArrayList<String> fileNames,
			IOnTocSaved onSaved, IProgressMonitor monitor) throws IOException {
		File tocFile = dir.append(TOC_FILE_NAME).toFile();
		// With no toc.xml there is nothing to remove, and the callback is not called.
		if (!tocFile.exists()) {
			return;
		}
		Toc toc = readLocal(tocFile);
		for (String name : fileNames) {
			// Names that are not in the table are ignored.
			toc.removeEntry(name);
		}
		// A table emptied by the removals is handed to FileUtil.delete instead of being written,
		// and the callback still receives the file's path.
		if (toc.size() == 0) {
			FileUtil.delete(tocFile);
			if (onSaved != null) {
				onSaved.tocSaved(tocFile);
			}
		} else {
			write(toc, tocFile, onSaved);
		}
	}

	/**
	 * Reads the table of contents of a directory given by URL.
	 * @throws FileNotFoundException if the directory has no table of contents
	 */
	public static Toc getToc(IArtifactSession session, URL dir, IContentInfo tocInfo, IProgressMonitor monitor) throws FileNotFoundException,
			IOException {
		URL url;
		try {
			String s = dir.toExternalForm();
			// A slash is added only when the directory URL lacks one, so a URL ending in /repo and
			// one ending in /repo/ both lead to /repo/toc.xml.
			url = new URL(s.endsWith("/") ? s + TOC_FILE_NAME : s + '/' + TOC_FILE_NAME); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new IOException(e.getMessage());
		}
		// Opening fails with an IOException when the directory has no toc.xml. The stream is
		// closed whatever parse does.
		InputStream in = url.openStream();
		try {
			return parse(in, url.toExternalForm());
		} finally {
			FileUtil.close(in);
		}
	}

	static Toc readLocal(File tocFile) throws IOException {
		// An absent file is not an error here; callers get an empty table that they can add to.
		if (!tocFile.exists()) {
			return new Toc();
		}
		InputStream in = new FileInputStream(tocFile);
		try {
			return parse(in, tocFile.getPath());
		} finally {
			FileUtil.close(in);
		}
	}

	static Toc parse(InputStream in, final String location) throws IOException {
		final Toc toc = new Toc();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Elements are matched by qName, so namespace processing stays off.
			factory.setNamespaceAware(false);
			factory.newSAXParser().parse(in, new DefaultHandler() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty text, so parsing never reads a DTD
					// or any other external file.
					return new InputSource(new StringReader("")); //$NON-NLS-1$
				}

				public void processingInstruction(String target, String data) throws SAXException {
					// Only the toc processing instruction is checked. A document without one is
					// accepted with no version check.
					if (PI_TOC.equals(target)) {
						Version version = MetaInfo.extractVersion(data);
						if (!TOLERANCE.isIncluded(version)) {
							// Throwing SAXException ends the parse at once, and the catch below
							// turns it into an IOException carrying this message.
							throw new SAXException(NLS.bind(Messages.TocParser_incompatible_version, location, version, TOLERANCE));
						}
					}
				}

				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// file elements without a name are skipped. Other elements, including toc
					// itself, are not read.
					if (E_FILE.equals(qName)) {
						String name = attributes.getValue(A_NAME);
						if (name != null) {
							// The main info takes the unprefixed attributes. The secondary info is
							// read only when a secondary attribute is present, and otherwise stays
							// null.
							toc.addEntry(new TocEntry(name, attributes.getValue(A_ALIAS), readContentInfo(attributes, ""), //$NON-NLS-1$
									attributes.getValue(A_SECONDARY), attributes.getValue(A_SECONDARY) == null ? null : readContentInfo(
											attributes, A_SECONDARY)));
						}
					}
				}
			});
		} catch (SAXException e) {
			// Both parser failures reach the caller as an IOException with only the original
			// message.
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		}
		return toc;
	}

	/**
	 * Size and digests are the attributes "size" and one per digest algorithm named in upper case,
	 * both prefixed for the secondary file.
	 */
	private static IContentInfo readContentInfo(Attributes attributes, String prefix) {
		SimpleContentInfo info = new SimpleContentInfo();
		// Example: with attributes name, size=123, SHA, secondary, secondarySize=12 and
		// secondarySHA, prefix "" yields size 123 and one SHA digest. Prefix secondary yields size
		// 12 and the secondarySHA value as its SHA digest.
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			// Every name starts with the empty prefix, so for the main file, names starting with
			// secondary are excluded explicitly to keep the secondary file's values out.
			if (!name.startsWith(prefix) || (prefix.length() == 0 && name.startsWith(A_SECONDARY))) {
				continue;
			}
			String key = name.substring(prefix.length());
			// The size is matched ignoring case because stripping the prefix from secondarySize
			// leaves Size, while the main file uses size.
			if (key.equalsIgnoreCase(A_SIZE)) {
				info.setSize(Long.parseLong(attributes.getValue(i)));
			} else if (!key.equals(A_NAME) && !key.equals(A_ALIAS) && key.length() > 0 && key.equals(key.toUpperCase())) {
				info.setDigestValue(key, attributes.getValue(i));
			}
		}
		return info;
	}

	private static void writeContentInfo(XMLWriter writer, IContentInfo info, String prefix) {
		// Null info writes nothing, leaving only the name, alias and secondary attributes.
		if (info == null) {
			return;
		}
		// A negative download size counts as unknown and is left out.
		if (info.getSizeInfo() != null && info.getSizeInfo().getDownloadSize() >= 0) {
			// The main file gets size and the secondary file gets secondarySize, which
			// readContentInfo accepts by ignoring case after stripping the prefix.
			writer.attribute(prefix.length() == 0 ? A_SIZE : prefix + "Size", Long.toString(info.getSizeInfo().getDownloadSize())); //$NON-NLS-1$
		}
		if (info.getDigests() != null) {
			for (DigestValue dv : info.getDigests()) {
				// Algorithm names are upper-cased because readContentInfo treats only
				// all-upper-case attribute names as digests.
				writer.attribute(prefix + dv.getAlgorithm().toUpperCase(), dv.getDigestAsString());
			}
		}
	}

	static void write(Toc toc, File tocFile, IOnTocSaved onSaved) throws IOException {
		// The directory may not exist yet, for example when the first entry of a new directory is
		// added.
		FileUtil.ensureDestinationDirectory(tocFile);
		FileOutputStream out = new FileOutputStream(tocFile);
		try {
			// The latest version is always written, whatever version the file was read with.
			XMLWriter writer = new XMLWriter(out, new XMLWriter.ProcessingInstruction(PI_TOC, MetaInfo.formatVersion(VERSION_LATEST)));
			writer.start(E_TOC);
			for (Iterator<TocEntry> it = toc.iterator(); it.hasNext();) {
				TocEntry entry = it.next();
				writer.start(E_FILE);
				writer.attribute(A_NAME, entry.getFileName());
				if (entry.getAlias() != null) {
					writer.attribute(A_ALIAS, entry.getAlias());
				}
				writeContentInfo(writer, entry.getContentInfo(), ""); //$NON-NLS-1$
				// Secondary content info is written only together with a secondary name, because
				// parse reads it only when that name is present.
				if (entry.getSecondaryFileName() != null) {
					writer.attribute(A_SECONDARY, entry.getSecondaryFileName());
					writeContentInfo(writer, entry.getSecondaryContentInfo(), A_SECONDARY);
				}
				writer.end(E_FILE);
			}
			writer.end(E_TOC);
			writer.flush();
		} finally {
			out.close();
		}
		// The callback runs only after the stream is closed and only when writing threw nothing.
		if (onSaved != null) {
			onSaved.tocSaved(tocFile);
		}
	}
}
