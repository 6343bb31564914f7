/*
 * Stands for one content element stored as an entry of an enclosing zip. It reads and writes that
 * entry only through the archive handler that the repository info carries. The element is read
 * once and cached; saving writes the serialized bytes through the handler and caches what those
 * bytes parse to. Adding included content and resolving go to the owning repository from
 * getRepositoryReference, unless that owner is a reference back to this repository. Language files
 * live in the archive's language directory, taken from the layout policy.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.core.model.internal.CicResolver;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The repository of one content element kept as an entry of a zip repository's archive. The
 * location is the archive and the name the entry's file name; the repository info properties
 * "ArcHandler" (the archive's {@link IZipFileHandler}) and "InternalDirOffset" (the directory of
 * the entry) come from the zip repository. The content the element includes is kept by the zip
 * repository.
 */
public class ContentZip2Repository extends AbstractContentElementRepository {

	public static final String REPOSITORY_TYPE = "ContentZip2"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * Property names shared with ContentJar2Repository, which reads an archive nested in the zip
	 * through the same handler and offset.
	 */
	static final String ARC_HANDLER = "ArcHandler"; //$NON-NLS-1$
	static final String INTERNAL_DIR_OFFSET = "InternalDirOffset"; //$NON-NLS-1$

	private IContent m_element;

	private boolean m_statusChecked = false;

	public ContentZip2Repository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
	}

	/**
	 * @return the initialized repository object, or null if it cannot be initialized with the info
	 */
	public static AbstractBaseRepository createRepositoryObject(IRepositoryInfo info) {
		ContentZip2Repository rep = new ContentZip2Repository();
		// Every operation goes through the handler, so an info without one makes the factory
		// return null.
		if (rep.initializeRepository(info, null).isOK() && rep.getArcHandler() != null) {
			return rep;
		}
		return null;
	}

	IZipFileHandler getArcHandler() {
		return (IZipFileHandler) getRepositoryInfo().getProperty(ARC_HANDLER);
	}

	/**
	 * @return the path of the element's entry in the archive
	 */
	private String getEntryName() {
		// With offset "dir" and name "x" the entry is "dir/x"; no offset, or an empty one, leaves
		// the bare name.
		Object offset = getRepositoryInfo().getProperty(INTERNAL_DIR_OFFSET);
		if (offset == null || offset.toString().length() == 0) {
			return getName();
		}
		return new CicFileLocation(offset.toString()).append(getName()).toString();
	}

	/**
	 * OK while the archive holds the entry, or the element was written (its entry may wait in the
	 * archive's open rewrite); checked on the first call and when re-evaluated.
	 */
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		if (getRepositoryInfo() != null && (reEvaluate || !m_statusChecked)) {
			m_statusChecked = true;
			// A cached element counts as present even while the handler does not list its entry.
			setStatus(m_element != null || getArcHandler().containsFile(getEntryName()) ? Status.OK_STATUS : new RepositoryStatus(
					RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, this));
		}
		return super.getStatus(false, progressMonitor);
	}

	public synchronized IContent getElement() {
		// The element is read at most once. While the entry is missing, null is returned and the
		// check repeats on the next call.
		if (m_element == null && getArcHandler().containsFile(getEntryName())) {
			m_element = getArcHandler().getIContentElement(getEntryName());
		}
		return m_element;
	}

	public HashMap<String, IContentInfo> getSecondaryContentInfoMap() {
		return new HashMap<String, IContentInfo>();
	}

	protected IStatus doAddElement(IContent newValue) throws IOException {
		if (newValue != null) {
			return doSaveElement(newValue);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Writes the element into its entry, replacing the entry, and keeps what was written as the
	 * element.
	 */
	protected synchronized IStatus doSaveElement(IContent newValue) throws IOException {
		IZipFileHandler handler = getArcHandler();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer.write(newValue, bytes);
		// The bytes are written only when the handler opens for adding, and once it is open it is
		// closed in every case.
		if (handler.openToAddOrDeleteFiles()) {
			try {
				ZipOutputStream zout = handler.startAddingFile(getEntryName());
				zout.write(bytes.toByteArray());
				handler.completeAddingFile();
			} finally {
				handler.close();
			}
		}
		// Parsing the serialized bytes makes getElement return what was written, not the caller's
		// object.
		m_element = CicParserUtils.getObjectFromStream(new ByteArrayInputStream(bytes.toByteArray()), getEntryName(), false);
		return Status.OK_STATUS;
	}

	/**
	 * The content is added to the zip repository this one belongs to.
	 */
	protected IContent doAddContent(IContent newValue, IRepository originRepository) throws IOException {
		IRepository owner = getRepositoryReference();
		// An owner that refers back to this repository would route the call here again, so nothing
		// is added and null is returned.
		if (owner instanceof IRepositoryRef && ((IRepositoryRef) owner).getRepository() == this) {
			return null;
		}
		return owner.addContent(newValue);
	}

	/**
	 * Adds the content the source holds besides its element.
	 */
	public IStatus copyFrom(IContentRepository source, IProgressMonitor monitor) {
		// Only shareable entities are copied, each through addContent and so to the owner. The
		// first failure stops the loop, with earlier entities already added.
		List entities = source.getAllShareableEntities(monitor);
		for (Iterator it = entities.iterator(); it.hasNext();) {
			try {
				addContent((IContent) it.next());
			} catch (IOException e) {
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED, this);
			}
		}
		return Status.OK_STATUS;
	}

	public InputStream getInputStream(String relativePath) throws IOException {
		// The path is handed to the handler unchanged, so it is relative to the whole archive, not
		// to the entry's directory.
		return getArcHandler().getInputStream(relativePath);
	}

	protected String[] getFileNames(ICicLocation relativeDirLocation, Filter filter) {
		return new String[0];
	}

	/**
	 * The NLS files are the entries of the archive's NLS directory, read by openNLSFileStream.
	 */
	public String[] getNLSFileList() {
		List<String> return_value = new ArrayList<String>();
		for (Iterator iterator = getArcHandler().getFileNames().iterator(); iterator.hasNext();) {
			// getNextSegment gives the segment right after the language directory. An entry
			// "a.properties" there yields "a.properties", while an entry in a subfolder yields the
			// folder name, which the suffix test normally drops.
			String file = new CicFileLocation((String) iterator.next()).getNextSegment(getLP().getRelativeTopNLSDirPath());
			if (file != null && file.endsWith(".properties")) { //$NON-NLS-1$
				return_value.add(file);
			}
		}
		return return_value.toArray(new String[return_value.size()]);
	}

	/**
	 * Writes the NLS file into its entry of the archive's NLS directory.
	 */
	protected IStatus doAddNLSFile(String fileName, InputStream source) throws IOException {
		IZipFileHandler handler = getArcHandler();
		if (handler.openToAddOrDeleteFiles()) {
			try {
				// The source stream is copied straight into a new entry in the language directory
				// from the layout policy.
				FileUtil.transferStreams(source, false, handler.startAddingFile(getLP().getRelativeTopNLSDirPath().append(fileName).toString()), false);
				handler.completeAddingFile();
			} finally {
				handler.close();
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
	 * Deletes the element's entry from the archive.
	 */
	protected void doDelete() {
		// A failed delete becomes the repository status rather than an exception; the cached
		// element is cleared either way.
		if (!getArcHandler().deleteFile(getEntryName())) {
			setStatus(new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED, this));
		}
		m_element = null;
	}

	/**
	 * Resolves against the shareable entities and fragments of the zip repository this one belongs
	 * to.
	 */
	public IStatus resolve(IOfferingOrFix element, IProgressMonitor progressMonitor) {
		IRepository owner = getRepositoryReference();
		// When the owner refers back to this repository, the base class resolution is used instead
		// of asking the owner.
		if (owner instanceof IRepositoryRef && ((IRepositoryRef) owner).getRepository() == this) {
			return super.resolve(element, progressMonitor);
		}
		List ses = owner.getAllShareableEntities(progressMonitor);
		ses.addAll(owner.getAllSuFragments(progressMonitor));
		// Otherwise the owner's shareable entities and fragments are the whole set the element is
		// resolved against.
		return CicResolver.resolve(element, ses);
	}
}
