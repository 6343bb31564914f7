/*
 * Keeps the whole archive in memory as an ordered map from entry name to bytes. getEntries reads
 * the map once, and writeEntries rewrites the archive from it after each change. Content goes into
 * entries through Writer and comes back out through CicParserUtils, parsed anew on every read.
 * getElementEntry decides which entry is the offering or fix, and getContents lists the other
 * entries outside the language directory by type. The entry map and the element entry name are
 * shared state, guarded by the instance lock.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The repository of an offering or fix kept in its own archive, together with the content it
 * includes and its language files, in the form of {@link Writer#writeJar(IContent, File)}: one
 * entry per content element, named by {@link Writer#getFileName(IContent)}, and the language
 * files under "nls/". The location is the archive. The element is the entry named like the
 * archive with the extension of an offering or fix, or else the first offering or fix entry.
 * An archive inside a zip repository is read through the repository info property "ArcHandler".
 */
public class ContentJar2Repository extends AbstractContentElementRepository {

	public static final String REPOSITORY_TYPE = "ContentJar2"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * Prefix of language file entries: openNLSFileStream, doAddNLSFile and doDeleteNLSFile add it,
	 * getNLSFileList strips it, and getContents skips entries that have it.
	 */
	private static final String NLS_DIR = "nls/"; //$NON-NLS-1$

	private static final Logger log = Logger.getLogger(ContentJar2Repository.class);

	/** The entries of the archive, by name; null until read */
	private Map<String, byte[]> m_entries;

	/**
	 * Name of the element's entry: getElementEntry finds it lazily, doSaveElement sets it and
	 * doDelete clears it. While no offering or fix entry exists it stays null, so the search runs
	 * again on the next call.
	 */
	private String m_elementEntry;

	private boolean m_statusChecked = false;

	public ContentJar2Repository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
	}

	/**
	 * @return the initialized repository object, or null if it cannot be initialized with the info
	 */
	public static AbstractBaseRepository createRepositoryObject(IRepositoryInfo info) {
		ContentJar2Repository rep = new ContentJar2Repository();
		if (rep.initializeRepository(info, null).isOK()) {
			return rep;
		}
		return null;
	}

	private File getFile() {
		return getLocation().toFile();
	}

	private IZipFileHandler getArcHandler() {
		// Set only when the archive sits inside a zip repository. It is null for a standalone
		// archive, which makes exists, getEntries and getElementContentInfo use the file at the
		// location instead.
		return (IZipFileHandler) getRepositoryInfo().getProperty(ContentZip2Repository.ARC_HANDLER);
	}

	private boolean exists() {
		IZipFileHandler handler = getArcHandler();
		if (handler != null) {
			return handler.containsFile(getArchiveEntryName());
		}
		return getFile().isFile();
	}

	private String getArchiveEntryName() {
		// With offset "dir" and an archive named "a.jar", the entry read from the enclosing zip is
		// "dir/a.jar". With no offset, or an empty one, it is just "a.jar".
		Object offset = getRepositoryInfo().getProperty(ContentZip2Repository.INTERNAL_DIR_OFFSET);
		if (offset == null || offset.toString().length() == 0) {
			return getLocation().getName();
		}
		return new CicFileLocation(offset.toString()).append(getLocation().getName()).toString();
	}

	/**
	 * OK while the archive exists; checked on the first call and when re-evaluated.
	 */
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		if (getRepositoryInfo() != null && (reEvaluate || !m_statusChecked)) {
			m_statusChecked = true;
			setStatus(exists() ? Status.OK_STATUS : new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, this));
		}
		// Passing false makes the base class return the status just stored instead of evaluating
		// it again.
		return super.getStatus(false, progressMonitor);
	}

	private synchronized Map<String, byte[]> getEntries() {
		// The map is built once and then shared by all readers and writers. A missing archive
		// gives an empty map that is kept, so the first write creates the archive.
		if (m_entries == null) {
			m_entries = new LinkedHashMap<String, byte[]>();
			if (exists()) {
				InputStream in = null;
				try {
					IZipFileHandler handler = getArcHandler();
					in = handler != null ? handler.getInputStream(getArchiveEntryName()) : new FileInputStream(getFile());
					ZipInputStream zin = new ZipInputStream(in);
					ZipEntry entry;
					while ((entry = zin.getNextEntry()) != null) {
						if (!entry.isDirectory()) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// Copies the bytes of the current entry out of the zip stream; the
							// next getNextEntry then moves on to the following entry.
							FileUtil.transferStreams(zin, false, out, true);
							m_entries.put(entry.getName(), out.toByteArray());
						}
					}
				} catch (IOException e) {
					// On a read failure, the entries read so far are still returned to this
					// caller. The field is reset to null, so the next call reads the archive again
					// and writeEntries can tell the map is incomplete.
					log.debug(e);
					Map<String, byte[]> partial = m_entries;
					m_entries = null;
					return partial;
				} finally {
					FileUtil.close(in);
				}
			}
		}
		return m_entries;
	}

	private synchronized void writeEntries() throws IOException {
		Map<String, byte[]> entries = getEntries();
		// A map other than the field means the read failed and the map is partial. Writing it
		// would drop the unread entries from the archive, so the write is refused.
		if (entries != m_entries) {
			throw new IOException("The archive could not be read: " + getFile()); //$NON-NLS-1$
		}
		// The whole archive is rewritten from the map each time, in map order: entries in the
		// order they were read, then new ones in the order they were added.
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(getFile()));
		try {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jos.putNextEntry(new ZipEntry(entry.getKey()));
				jos.write(entry.getValue());
				jos.closeEntry();
			}
		} finally {
			jos.close();
		}
	}

	private static byte[] toBytes(IContent content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer.write(content, out);
		return out.toByteArray();
	}

	private IContent parse(String entryName) {
		byte[] bytes = getEntries().get(entryName);
		if (bytes == null) {
			return null;
		}
		try {
			// Each call parses the stored bytes anew, so changes to a returned object do not reach
			// the map until saved. A parse failure is logged and reads as a missing entry.
			return CicParserUtils.getObjectFromStream(new ByteArrayInputStream(bytes), entryName, false);
		} catch (IOException e) {
			log.debug(e);
			return null;
		}
	}

	private synchronized String getElementEntry() {
		if (m_elementEntry == null) {
			String name = getLocation().getName();
			// For "app.jar" the stem is "app". An entry "app." plus the offering extension wins,
			// then "app." plus the fix extension. A name without a dot is its own stem.
			int dot = name.lastIndexOf('.');
			String stem = dot == -1 ? name : name.substring(0, dot);
			if (getEntries().containsKey(stem + '.' + CicConstants.DEFAULT_OFFERING_EXT)) {
				m_elementEntry = stem + '.' + CicConstants.DEFAULT_OFFERING_EXT;
			} else if (getEntries().containsKey(stem + '.' + CicConstants.DEFAULT_FIX_EXT)) {
				m_elementEntry = stem + '.' + CicConstants.DEFAULT_FIX_EXT;
			} else {
				// Otherwise the first offering or fix entry in archive order is taken, so with
				// several such entries the choice follows the order in which they were written.
				for (String entry : getEntries().keySet()) {
					if (entry.endsWith('.' + CicConstants.DEFAULT_OFFERING_EXT) || entry.endsWith('.' + CicConstants.DEFAULT_FIX_EXT)) {
						m_elementEntry = entry;
						break;
					}
				}
			}
		}
		return m_elementEntry;
	}

	public IContent getElement() {
		String entry = getElementEntry();
		return entry == null ? null : parse(entry);
	}

	public IContentInfo getElementContentInfo() {
		SimpleContentInfo info = new SimpleContentInfo();
		// Only a standalone archive has a file size to report; inside a zip the info is left
		// empty, and no digests are set in either case.
		if (getArcHandler() == null) {
			info.setSize(getFile().length());
		}
		return info;
	}

	public HashMap<String, IContentInfo> getSecondaryContentInfoMap() {
		return new HashMap<String, IContentInfo>();
	}

	protected IStatus doAddElement(IContent newValue) throws IOException {
		if (newValue != null) {
			return doSaveElement(newValue);
		}
		// With no element, the call only makes sure the archive file exists. It writes whatever
		// the map holds, which is nothing when the file was missing.
		if (!getFile().exists()) {
			writeEntries();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Writes the element into the archive, replacing its entry.
	 */
	protected synchronized IStatus doSaveElement(IContent newValue) throws IOException {
		String entry = Writer.getFileName(newValue);
		// When the element is saved under a different file name than its recorded entry, the old
		// entry is dropped so the archive keeps one element entry.
		if (m_elementEntry != null && !m_elementEntry.equals(entry)) {
			getEntries().remove(m_elementEntry);
		}
		getEntries().put(entry, toBytes(newValue));
		// Recording the name spares getElementEntry its search, and makes this entry the element
		// even if other offering or fix entries exist.
		m_elementEntry = entry;
		writeEntries();
		return Status.OK_STATUS;
	}

	/**
	 * Adds the content as an entry of the archive, unless the archive holds it already.
	 */
	protected synchronized IContent doAddContent(IContent newValue, IRepository originRepository) throws IOException {
		String entry = Writer.getFileName(newValue);
		// Content is matched by its Writer file name alone: a second content with the same name is
		// not written, and the caller gets null.
		if (getEntries().containsKey(entry)) {
			return null;
		}
		getEntries().put(entry, toBytes(newValue));
		writeEntries();
		// The returned content is parsed back from the stored bytes and given its entry name as
		// location, so it is the archive's copy rather than the argument.
		IContent added = parse(entry);
		initializeExtModel(added, new CicFileLocation(entry));
		return added;
	}

	private List getContents(Class kind) {
		List return_value = new ArrayList();
		// The names are copied first because parse and getElementEntry call getEntries again
		// inside the loop.
		for (String entry : new ArrayList<String>(getEntries().keySet())) {
			if (entry.startsWith(NLS_DIR) || entry.equals(getElementEntry())) {
				continue;
			}
			IContent content = parse(entry);
			if (kind.isInstance(content)) {
				initializeExtModel(content, new CicFileLocation(entry));
				return_value.add(content);
			}
		}
		return return_value;
	}

	public List getAllAssemblies(IProgressMonitor progressMonitor) {
		return getContents(IAssembly.class);
	}

	public List getAllSus(IProgressMonitor progressMonitor) {
		return getContents(IShareableUnit.class);
	}

	public List getAllSuFragments(IProgressMonitor progressMonitor) {
		return getContents(ISuFragment.class);
	}

	public List getAllIus(IProgressMonitor progressMonitor) {
		return getContents(IInstallableUnit.class);
	}

	/**
	 * Adds the content and the language files the source holds besides its element.
	 */
	public IStatus copyFrom(IContentRepository source, IProgressMonitor monitor) {
		try {
			List contents = new ArrayList(source.getAllShareableEntities(monitor));
			contents.addAll(source.getAllSuFragments(monitor));
			contents.addAll(source.getAllIus(monitor));
			for (Iterator it = contents.iterator(); it.hasNext();) {
				IContent content = (IContent) it.next();
				// Unlike doAddContent, an existing entry with the same file name is overwritten
				// here. The archive is written once, after all entries and language files are
				// collected.
				getEntries().put(Writer.getFileName(content), toBytes(content));
			}
			String[] nlsFiles = source.getNLSFileList();
			for (String nlsFile : nlsFiles) {
				InputStream in = source.openNLSFileStream(nlsFile);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					FileUtil.transferStreams(in, false, out, true);
					getEntries().put(NLS_DIR + nlsFile, out.toByteArray());
				} finally {
					FileUtil.close(in);
				}
			}
			writeEntries();
		} catch (IOException e) {
			RepositoryStatus status = new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED, this);
			status.setException(e);
			return status;
		}
		return Status.OK_STATUS;
	}

	public InputStream getInputStream(String relativePath) throws IOException {
		byte[] bytes = getEntries().get(relativePath);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	protected String[] getFileNames(ICicLocation relativeDirLocation, Filter filter) {
		List<String> return_value = new ArrayList<String>();
		for (String entry : getEntries().keySet()) {
			ICicLocation loc = new CicFileLocation(entry);
			// Only entries directly in the given directory match, compared as strings with the
			// entry's location minus its last segment. Entries in subdirectories are not listed,
			// and names come back without the directory.
			if (relativeDirLocation.toString().equals(loc.getPathSegments()) && filter.acceptableFileName(loc.getName())) {
				return_value.add(loc.getName());
			}
		}
		return return_value.toArray(new String[return_value.size()]);
	}

	public String[] getNLSFileList() {
		List<String> return_value = new ArrayList<String>();
		for (String entry : getEntries().keySet()) {
			if (entry.startsWith(NLS_DIR) && entry.endsWith(".properties")) { //$NON-NLS-1$
				// For the entry "nls/msg.properties" the returned name is "msg.properties".
				return_value.add(entry.substring(NLS_DIR.length()));
			}
		}
		return return_value.toArray(new String[return_value.size()]);
	}

	public InputStream openNLSFileStream(String filePath) throws IOException {
		return getInputStream(NLS_DIR + filePath);
	}

	protected IStatus doAddNLSFile(String fileName, InputStream source) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.transferStreams(source, false, out, true);
		getEntries().put(NLS_DIR + fileName, out.toByteArray());
		writeEntries();
		return Status.OK_STATUS;
	}

	protected IStatus doDeleteNLSFile(String fileName) {
		if (getEntries().remove(NLS_DIR + fileName) != null) {
			try {
				writeEntries();
			} catch (IOException e) {
				log.debug(e);
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED, this);
			}
		}
		return Status.OK_STATUS;
	}

	public boolean containsP2Repository(IProgressMonitor monitor) {
		return false;
	}

	protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Deletes the archive.
	 */
	protected void doDelete() {
		if (getFile().exists() && !getFile().delete()) {
			setStatus(new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED, this));
		}
		// Clearing the map and the element name makes the next access read the archive again,
		// which gives an empty map once the file is gone.
		m_entries = null;
		m_elementEntry = null;
	}

	/**
	 * Resolves against the content of the archive and of the repository this one belongs to, their
	 * fragments included.
	 */
	public IStatus resolve(IOfferingOrFix element, IProgressMonitor progressMonitor) {
		List ses = getAllShareableEntities(progressMonitor);
		ses.addAll(getAllSuFragments(progressMonitor));
		IRepository owner = getRepositoryReference();
		// The owner's content is added unless the owner is a reference back to this repository,
		// which would list the archive's own content a second time.
		if (!(owner instanceof IRepositoryRef && ((IRepositoryRef) owner).getRepository() == this)) {
			ses.addAll(owner.getAllShareableEntities(progressMonitor));
			ses.addAll(owner.getAllSuFragments(progressMonitor));
		}
		if (ses.size() > 0) {
			return com.ibm.cic.common.core.model.internal.CicResolver.resolve(element, ses);
		}
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED;
	}
}
