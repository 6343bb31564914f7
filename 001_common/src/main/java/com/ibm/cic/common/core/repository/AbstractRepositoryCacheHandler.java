/*
 * Wraps a master repository and a cache repository behind one repository interface. Queries that
 * list offerings, updates, fixes, assemblies, units and fragments go through getCache. The first
 * time after setup or after an invalidation, getCache clears the cache and copies every content
 * element of the master into it. Content writes, refresh and unsetUpdateOffering call invalidate
 * before they forward to the master. The handler also listens to the master's property events, so
 * changes made on the master directly invalidate the cache too. Everything else, such as type,
 * status, NLS files, P2 and artifact table of contents operations, goes straight to the master, so
 * setUpRepositories must run before any of them.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

/**
 * A repository standing for a master repository with a cache repository: content is read from
 * the cache, which is filled from the master on first use; changes go to the master and the
 * cache is filled again.
 */
public abstract class AbstractRepositoryCacheHandler extends AbstractBaseRepository implements IRepositoryCacheHandler {

	/**
	 * Set only by setUpRepositories, and read by nearly every method below.
	 */
	private IRepository m_master;
	private IRepository m_cache;
	/**
	 * True once the cache holds a copy of the master. It is cleared by invalidate and by a failed
	 * fill, so the next getCache copies again.
	 */
	private boolean m_filled = false;

	protected AbstractRepositoryCacheHandler(String repType, String repVersion) {
		super(repType, repVersion);
	}

	/**
	 * If either repository is null, this returns false and leaves the current pair unchanged.
	 * Registering as a listener on the master is what lets repositoryPropertyEventOccurred
	 * invalidate the cache.
	 */
	public boolean setUpRepositories(IRepository masterRepository, IRepository cacheRepository) {
		if (masterRepository == null || cacheRepository == null) {
			return false;
		}
		m_master = masterRepository;
		m_cache = cacheRepository;
		m_filled = false;
		masterRepository.registerListener(this);
		return true;
	}

	/** A change of the master, also one made on it directly, fills the cache again on next use. */
	public void repositoryPropertyEventOccurred(RepositoryEventProperty event) {
		invalidate();
	}

	/**
	 * The info of the master, whose content this handler stands for.
	 */
	public IRepositoryInfo getRepositoryInfo() {
		// Before setUpRepositories has run, the handler falls back to its own info from the base
		// class.
		return m_master == null ? super.getRepositoryInfo() : m_master.getRepositoryInfo();
	}

	public String serializeRepositoryInfo() {
		return m_master.serializeRepositoryInfo();
	}

	/** @return the master repository */
	public IRepository getRepository() {
		return m_master;
	}

	/** @return the cache repository, filled from the master on first use, or the master if it cannot be filled */
	protected synchronized IRepository getCache() {
		if (!m_filled) {
			// The flag is set before the copy, and the catch clears it again, so a failed fill is
			// retried on the next call.
			m_filled = true;
			// Clearing first keeps elements that were removed from the master from surviving in
			// the cache.
			m_cache.clear();
			try {
				m_cache.addContent(m_master.getAllContentElements(null));
			} catch (IOException e) {
				m_filled = false;
				// On an IOException the master answers this one query directly. The cache may be
				// partly filled, but it is cleared on the next attempt.
				return m_master;
			}
		}
		return m_cache;
	}

	/**
	 * Only marks the cache stale and defers the copy to the next read through getCache, so several
	 * writes in a row cost a single refill.
	 */
	protected synchronized void invalidate() {
		m_filled = false;
	}

	public String getType() {
		return m_master.getType();
	}

	public String getVersion() {
		return m_master.getVersion();
	}

	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		return m_master.getStatus(reEvaluate, progressMonitor);
	}

	public boolean isWritable() {
		return m_master.isWritable();
	}

	/**
	 * Each read like this one triggers a refill when the cache is stale, so the first query after
	 * any change pays for a full copy of the master.
	 */
	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return getCache().getAllOfferings(includeUnavailable, progressMonitor);
	}

	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		return getCache().getAllUpdates(includeUnavailable, offeringId, offeringVersion, progressMonitor);
	}

	public List getAllFixes(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return getCache().getAllFixes(includeUnavailable, progressMonitor);
	}

	public List getAllAssemblies(IProgressMonitor progressMonitor) {
		return getCache().getAllAssemblies(progressMonitor);
	}

	public List getAllSus(IProgressMonitor progressMonitor) {
		return getCache().getAllSus(progressMonitor);
	}

	public List getAllSuFragments(IProgressMonitor progressMonitor) {
		return getCache().getAllSuFragments(progressMonitor);
	}

	public List getAllIus(IProgressMonitor progressMonitor) {
		return getCache().getAllIus(progressMonitor);
	}

	public IContent addContent(IContent content) throws IOException {
		// Invalidating before forwarding means that even a write that throws leaves the cache
		// stale, so the next read rebuilds it from the master.
		invalidate();
		return m_master.addContent(content);
	}

	public IStatus saveContent(IContent content) throws IOException {
		invalidate();
		return m_master.saveContent(content);
	}

	public IStatus deleteContent(IContent content) throws IOException {
		invalidate();
		return m_master.deleteContent(content);
	}

	public void refresh() {
		// The master is refreshed after the flag is cleared, and the cache is rebuilt lazily from
		// the refreshed master on the next read.
		invalidate();
		m_master.refresh();
	}

	public IContentRepository getContentRepository(IContent element) {
		return m_master.getContentRepository(element);
	}

	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		invalidate();
		return m_master.unsetUpdateOffering(updateOffering);
	}

	/**
	 * Unlike the content writes above, the P2 import, delete and export operations do not
	 * invalidate the cache.
	 */
	protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor) {
		return m_master.importP2Repository(sourceP2RepositoryFile, monitor);
	}

	public IStatus deleteP2Repository(IProgressMonitor monitor) {
		return m_master.deleteP2Repository(monitor);
	}

	public IStatus exportP2Repository(File target, IProgressMonitor monitor) {
		return m_master.exportP2Repository(target, monitor);
	}

	public boolean containsP2Repository(IProgressMonitor monitor) {
		return m_master.containsP2Repository(monitor);
	}

	public String[] getNLSFileList() {
		return m_master.getNLSFileList();
	}

	public InputStream openNLSFileStream(String filePath) throws IOException {
		return m_master.openNLSFileStream(filePath);
	}

	public IStatus addNLSFile(String filePathRelativeToNLS, InputStream inputStream) throws IOException {
		return m_master.addNLSFile(filePathRelativeToNLS, inputStream);
	}

	public IStatus deleteNLSFile(String filePathRelativeToNLS) throws IOException {
		return m_master.deleteNLSFile(filePathRelativeToNLS);
	}

	public InputStream getInputStream(String relativePath) throws IOException {
		return m_master.getInputStream(relativePath);
	}

	/**
	 * Adapters are requested from the master, not from the cache.
	 */
	public Object getAdapter(Class adapter) {
		return m_master.getAdapter(adapter);
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		return m_master.getArtifactTocCapabilities();
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return m_master.hasArtifactToc(session, monitor);
	}

	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return m_master.readArtifactToc(session, monitor);
	}

	public IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath cacheLocation, IProgressMonitor monitor) throws CoreException {
		return m_master.readCachedArtifactToc(session, cacheLocation, monitor);
	}
}
