/*
 * Backs one content element with a single file, named by the repository name inside the location
 * directory. The element is parsed from that file lazily and kept until the next save. The status
 * comes from whether the file exists. Adding content and resolving are passed to the owning
 * repository from getRepositoryReference, except when that reference points back to this
 * repository, which would loop. Listing files returns nothing, and importing P2 content is not
 * supported.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The repository of one content element kept in its own file (such as "a_1.0.0.su"): the
 * location is the directory of the file, the name is the file name. The content the element
 * includes is kept by the repository this one belongs to.
 */
public class ContentElementRepository extends AbstractContentElementRepository {

	public static final String REPOSITORY_TYPE = "ContentElementRepository"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	private static final Logger log = Logger.getLogger(ContentElementRepository.class);

	/**
	 * The parsed element. It is null until the first read, after a save, or when the file is
	 * missing or cannot be parsed.
	 */
	private IContent m_element;

	/**
	 * Set after the first check, so later getStatus calls reuse the stored status unless
	 * re-evaluation is requested.
	 */
	private boolean m_statusChecked = false;

	public ContentElementRepository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
	}

	/**
	 * @return the initialized repository object, or null if it cannot be initialized with the info
	 */
	public static AbstractBaseRepository createRepositoryObject(IRepositoryInfo info) {
		ContentElementRepository rep = new ContentElementRepository();
		// A null monitor is passed to initialization, and a status that is not OK discards the
		// object.
		if (rep.initializeRepository(info, null).isOK()) {
			return rep;
		}
		return null;
	}

	private File getFile() {
		return getLocation().append(getName()).toFile();
	}

	/**
	 * OK while the file exists; checked on the first call and when re-evaluated.
	 */
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		// Without repository info there is no file to check, so the status stays as it was set
		// earlier.
		if (getRepositoryInfo() != null && (reEvaluate || !m_statusChecked)) {
			m_statusChecked = true;
			setStatus(getFile().isFile() ? Status.OK_STATUS : new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, this));
		}
		// Re-evaluation has already been done here, so false is passed on and the stored status is
		// returned.
		return super.getStatus(false, progressMonitor);
	}

	public synchronized IContent getElement() {
		// A parse failure is only logged at debug level and leaves the element null, so each later
		// call tries to parse the file again.
		if (m_element == null && getFile().isFile()) {
			try {
				m_element = CicParserUtils.getObjectFromFile(getFile().getPath(), false);
			} catch (IOException e) {
				log.debug(e);
			}
		}
		return m_element;
	}

	public IContentInfo getElementContentInfo() {
		SimpleContentInfo info = new SimpleContentInfo();
		// Only the size is filled in, and File.length gives 0 when the file does not exist.
		info.setSize(getFile().length());
		return info;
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

	protected synchronized IStatus doSaveElement(IContent newValue) throws IOException {
		Writer.write(newValue, getFile());
		// Dropping the cached element makes the next getElement read back what was just written.
		m_element = null;
		return Status.OK_STATUS;
	}

	/**
	 * The content is added to the repository this one belongs to.
	 */
	protected IContent doAddContent(IContent newValue, IRepository originRepository) throws IOException {
		IRepository owner = getRepositoryReference();
		// A reference that wraps this same repository would send the content straight back here,
		// so null is returned instead of recursing.
		if (owner instanceof IRepositoryRef && ((IRepositoryRef) owner).getRepository() == this) {
			return null;
		}
		return owner.addContent(newValue);
	}

	/**
	 * Adds the content the source holds besides its element.
	 */
	public IStatus copyFrom(IContentRepository source, IProgressMonitor monitor) {
		// Each shareable entity goes through addContent. The first IOException stops the copy and
		// returns an error status, with the earlier entities already added.
		List entities = source.getAllShareableEntities(monitor);
		for (Iterator it = entities.iterator(); it.hasNext();) {
			IContent content = (IContent) it.next();
			try {
				addContent(content);
			} catch (IOException e) {
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED, this);
			}
		}
		return Status.OK_STATUS;
	}

	protected String[] getFileNames(ICicLocation relativeDirLocation, Filter filter) {
		return new String[0];
	}

	protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Deletes the file of the element.
	 */
	protected void doDelete() {
		File file = getFile();
		// A missing file counts as already deleted. Only a failed delete of an existing file sets
		// an error status.
		if (file.exists() && !file.delete()) {
			setStatus(new RepositoryStatus(RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED, this));
		}
	}

	/**
	 * Resolves against the shareable entities of the repository this one belongs to.
	 */
	public IStatus resolve(IOfferingOrFix element, IProgressMonitor progressMonitor) {
		IRepository owner = getRepositoryReference();
		// When the owner is this repository itself, the base class resolver is used, which avoids
		// calling back into this method.
		if (owner instanceof IRepositoryRef && ((IRepositoryRef) owner).getRepository() == this) {
			return super.resolve(element, progressMonitor);
		}
		return owner.resolve(element, progressMonitor);
	}
}
