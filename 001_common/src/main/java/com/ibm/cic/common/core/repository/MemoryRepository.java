/*
 * Keeps repository metadata in memory, sorting each added content item into synchronized lists by
 * kind and, for offerings, updates and fixes, by whether it is marked unavailable. doAddContent
 * and doDeleteContent keep these lists in step, and every getter returns a new list copied from
 * them. Unavailable items are left out of containsMetadata and getAllContentElements, and appear
 * only through getAllOfferings, getAllUpdates and getAllFixes when includeUnavailable is true.
 * Artifact queries do nothing or return false or null, while update linking and the P2 and NLS
 * operations throw UnsupportedOperationException.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class MemoryRepository extends AbstractBaseRepository {

	public static final String REPOSITORY_TYPE = "Memory"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * Each list holds one content kind, and the synchronized wrappers guard single calls such as
	 * add, remove, clear and the copies the getters take, so concurrent adds and reads do not
	 * corrupt a list.
	 */
	private final List m_offerings = Collections.synchronizedList(new ArrayList());
	private final List m_unavailable_offerings = Collections.synchronizedList(new ArrayList());
	private final List m_updates = Collections.synchronizedList(new ArrayList());
	private final List m_unavailable_updates = Collections.synchronizedList(new ArrayList());
	private final List m_fixes = Collections.synchronizedList(new ArrayList());
	private final List m_unavailable_fixes = Collections.synchronizedList(new ArrayList());
	private final List m_assemblies = Collections.synchronizedList(new ArrayList());
	private final List m_sus = Collections.synchronizedList(new ArrayList());
	private final List m_suFragments = Collections.synchronizedList(new ArrayList());
	private final List m_ius = Collections.synchronizedList(new ArrayList());

	public MemoryRepository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
	}

	/**
	 * The first matching instanceof branch wins, so content that implements several of these
	 * interfaces lands only in the earliest listed one; for example, an unavailable update goes to
	 * m_unavailable_updates and never to m_unavailable_offerings, because the update test comes
	 * first. Adding the same item twice stores it twice.
	 */
	@Override
	protected IStatus doAddContent(IContent content) {
		if (content instanceof IOffering) {
			if (UpdateOfferingUtils.isUpdate(content)) {
				if (UnavailableUtils.isUnavailable(content)) {
					m_unavailable_updates.add(content);
				} else {
					m_updates.add(content);
				}
			} else if (UnavailableUtils.isUnavailable(content)) {
				m_unavailable_offerings.add(content);
			} else {
				m_offerings.add(content);
			}
		} else if (content instanceof IFix) {
			if (UnavailableUtils.isUnavailable(content)) {
				m_unavailable_fixes.add(content);
			} else {
				m_fixes.add(content);
			}
		} else if (content instanceof IAssembly) {
			m_assemblies.add(content);
		} else if (content instanceof IShareableUnit) {
			m_sus.add(content);
		} else if (content instanceof ISuFragment) {
			m_suFragments.add(content);
		} else if (content instanceof IInstallableUnit) {
			m_ius.add(content);
		}
		// This runs for every item, including content that matched none of the branches and so
		// went into no list.
		initializeExtModel(content, null);
		return getStatus(false, null);
	}

	/**
	 * Only the available lists are checked, so a repository holding nothing but unavailable
	 * offerings, updates or fixes reports false.
	 */
	@Override
	public boolean containsMetadata() {
		if (m_assemblies.isEmpty() && m_fixes.isEmpty() && m_ius.isEmpty() && m_sus.isEmpty() &&
			m_suFragments.isEmpty() && m_offerings.isEmpty() && m_updates.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public List getAllContentElements(IProgressMonitor monitor) {
		// Concatenates in the order assemblies, fixes, IUs, SUs, SU fragments, offerings, updates;
		// unavailable items are never included.
		List return_value = new ArrayList();
		return_value.addAll(m_assemblies);
		return_value.addAll(m_fixes);
		return_value.addAll(m_ius);
		return_value.addAll(m_sus);
		return_value.addAll(m_suFragments);
		return_value.addAll(m_offerings);
		return_value.addAll(m_updates);
		return return_value;
	}

	@Override
	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		List offs = new ArrayList(m_offerings);
		if (includeUnavailable) {
			offs.addAll(m_unavailable_offerings);
		}
		return offs;
	}

	/**
	 * An update is kept only if all of these hold. If id is given, both the update's identity and
	 * its base offering's identity must equal id. If ver is given, the update's version must be
	 * strictly greater than ver, and its base version must be at most ver. For example, with ver
	 * 1.0.0, an update 1.0.1 based on 1.0.0 is returned, but one based on 1.0.1 is not.
	 */
	@Override
	public List getAllUpdates(boolean includeUnavailable, IIdentity id, Version ver,
			IProgressMonitor progressMonitor) {
		List return_value = new ArrayList();
		List updates = new ArrayList(m_updates);
		if (includeUnavailable) {
			updates.addAll(m_unavailable_updates);
		}
		for (Iterator iterator = updates.iterator(); iterator.hasNext();) {
			IOffering update = (IOffering) iterator.next();
			if (id == null || update.getIdentity().equals(id)) {
				if (ver == null || ver.compareTo(update.getVersion()) < 0) {
					IIdentity baseId = UpdateOfferingUtils.getBaseOfferingId(update);
					Version baseVersion = UpdateOfferingUtils.getBaseOfferingVersion(update);
					// Updates whose base id or base version cannot be resolved are skipped even
					// when id and ver are both null.
					if (baseId != null && baseVersion != null) {
						if (id == null || baseId.equals(id)) {
							if (ver == null || baseVersion.compareTo(ver) <= 0) {
								return_value.add(update);
							}
						}
					}
				}
			}
		}
		return return_value;
	}

	/**
	 * Linking or unlinking an update to a base offering is not supported here; both calls always
	 * throw.
	 */
	public IStatus setUpdateOffering(IOffering updateOffering, IOffering baseOffering) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		throw new UnsupportedOperationException();
	}
	@Override
	public List getAllFixes(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		List fixes = new ArrayList(m_fixes);
		if (includeUnavailable) {
			fixes.addAll(m_unavailable_fixes);
		}
		return fixes;
	}

	@Override
	public List getAllAssemblies(IProgressMonitor progressMonitor) {
		return new ArrayList(m_assemblies);
	}

	@Override
	public List getAllSus(IProgressMonitor progressMonitor) {
		return new ArrayList(m_sus);
	}

	@Override
	public List getAllSuFragments(IProgressMonitor progressMonitor) {
		return new ArrayList(m_suFragments);
	}

	@Override
	public List getAllIus(IProgressMonitor progressMonitor) {
		return new ArrayList(m_ius);
	}

	/**
	 * All ten lists, the unavailable ones included, are emptied before the superclass clear, whose
	 * status is returned.
	 */
	@Override
	public IStatus clear() {
		m_offerings.clear();
		m_unavailable_offerings.clear();
		m_updates.clear();
		m_unavailable_updates.clear();
		m_fixes.clear();
		m_unavailable_fixes.clear();
		m_assemblies.clear();
		m_sus.clear();
		m_suFragments.clear();
		m_ius.clear();
		return super.clear();
	}

	/**
	 * Does nothing, since the repository keeps only metadata lists; in the same way,
	 * hasArtifactToc reports false and the TOC readers return null.
	 */
	public void getArtifactFiles(IArtifactSession session,
			IMultiArtifactOperationArguments artifactArgs, IProgressMonitor monitor) {
	}

	@Override
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		return false;
	}

	@Override
	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		return null;
	}

	@Override
	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache,
			IProgressMonitor monitor) {
		return null;
	}

	@Override
	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return null;
	}

	/**
	 * Names the cache after the master, so a master named "Products" gives "Products_memCache",
	 * and reuses the master's location. Because of the &&, addExistingRepository runs only after
	 * initializeRepository reports OK. A null master or either non-OK status yields null instead
	 * of this.
	 */
	@Override
	protected IRepository setUniqueRepositoryInfo(IRepository masterRepository) throws IOException,
			CoreException {
		if (masterRepository != null) {
			String name = masterRepository.getName() + "_memCache"; //$NON-NLS-1$
			String type = REPOSITORY_TYPE;
			String version = REPOSITORY_VERSION;
			IRepositoryInfo ri = new RepositoryInfo(name, type, version,
					masterRepository.getLocation(), null);
			if (initializeRepository(ri, null).isOK() && addExistingRepository().isOK()) {
				return this;
			}
		}
		return null;
	}

	@Override
	public IStatus doDeleteContent(IContent content) {
		// Removal mirrors the type order in doAddContent, and content is removed from both the
		// available and unavailable lists. OK is returned even when
		// nothing was removed.
		if (content instanceof IOffering) {
			if (UpdateOfferingUtils.isUpdate(content)) {
				// List.remove drops only the first equal element, so an item that was added twice
				// needs two deletes to disappear.
				m_updates.remove(content);
				m_unavailable_updates.remove(content);
			} else {
				m_offerings.remove(content);
				m_unavailable_offerings.remove(content);
			}
		} else if (content instanceof IFix) {
			m_fixes.remove(content);
			m_unavailable_fixes.remove(content);
		} else if (content instanceof IAssembly) {
			m_assemblies.remove(content);
		} else if (content instanceof IShareableUnit) {
			m_sus.remove(content);
		} else if (content instanceof ISuFragment) {
			m_suFragments.remove(content);
		} else if (content instanceof IInstallableUnit) {
			m_ius.remove(content);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Nothing is written anywhere; content exists only in the lists.
	 */
	@Override
	public IStatus saveContent(IContent content) {
		return Status.OK_STATUS;
	}

	/**
	 * The P2 import, export, delete and query operations, and all NLS file operations below,
	 * always throw UnsupportedOperationException.
	 */
	@Override
	protected IStatus doImportP2Repository(File p2RepositoryFile, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus deleteP2Repository(IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus exportP2Repository(File destinationFile, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsP2Repository(IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus addNLSFile(String fileName, InputStream source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus deleteNLSFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getNLSFileList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream openNLSFileStream(String fileName) {
		throw new UnsupportedOperationException();
	}

}
