/*
 * Holds one IRepository and passes almost every call straight to it, adding a holder count that
 * starts at zero. Only subclasses or classes in this package can raise or lower the count, through
 * the protected increase and decrease methods, and delete reads it to refuse removal while more
 * than one holder shares the reference. Identity follows the wrapped repository, because equals
 * and hashCode both use it. The wrapped repository is assigned only through
 * setReferencedRepository, which the constructor also uses.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryRef;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.repository.listeners.IRepositoryPropertyEventListener;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.UserNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Reference-counted wrapper around a repository. All repository operations
 * are delegated to the referred repository.
 *
 */
public class RepositoryRef implements IRepositoryRef {

	/**
	 * Target of every forwarding call; toString is the only method here that checks it for null.
	 */
	private IRepository referredRepository;
	/**
	 * Holder count, changed only by the protected increase and decrease methods and never bounded,
	 * so decreasing past zero gives a negative value.
	 */
	private int referenceCount = 0;
	
	/**
	 * Goes through the public setter, so construction and later swaps assign the field the same
	 * way; the count stays zero.
	 */
	public RepositoryRef(IRepository repo) {
		setReferencedRepository(repo);
	}

	/**
	 * Name, type and version are fetched from the wrapped repository on each call and nothing is
	 * cached here, so a setName or refresh shows up at once.
	 */
	public String getName() {
		return referredRepository.getName();
	}

	public String getType() {
		return referredRepository.getType();
	}

	public String getVersion() {
		return referredRepository.getVersion();
	}

	public boolean isWritable() {
		return referredRepository.isWritable();
	}

	public void setName(String name) {
		referredRepository.setName(name);		
	}

	public void refresh() {
		referredRepository.refresh();
	}
	
	public IContent refreshContent(IContent content) {
		return referredRepository.refreshContent(content);
	}

	/**
	 * Returns the wrapped object itself, which is not the same call as getRepositoryReference,
	 * since that one asks the wrapped repository for its own reference.
	 */
	public IRepository getRepository() {
		return referredRepository;
	}

	/**
	 * Overloads without includeUnavailable call the matching overload on the wrapped repository,
	 * so any default for unavailable items is decided there, not here.
	 */
	public List getAllOfferings(IProgressMonitor progressMonitor) {
		return referredRepository.getAllOfferings(progressMonitor);
	}

	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return referredRepository.getAllOfferings(includeUnavailable, progressMonitor);
	}

	public List getAllUpdates(IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		return referredRepository.getAllUpdates(offeringId, offeringVersion, progressMonitor);
	}

	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		return referredRepository.getAllUpdates(includeUnavailable, offeringId, offeringVersion, progressMonitor);
	}

	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		return referredRepository.unsetUpdateOffering(updateOffering);		
	}
	
	public List getAllFixes(IProgressMonitor progressMonitor) {
		return referredRepository.getAllFixes(progressMonitor);
	}
	
	public List getAllFixes(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return referredRepository.getAllFixes(includeUnavailable, progressMonitor);
	}

	public boolean isOpen() {
		return referredRepository.isOpen();
	}

	/**
	 * forceReEvaluation is passed on as is; whether a cached status is reused is up to the wrapped
	 * repository.
	 */
	public IStatus getStatus(boolean forceReEvaluation, IProgressMonitor progressMonitor) {
		return referredRepository.getStatus(forceReEvaluation, progressMonitor);		
	}

	public List getAllAssemblies(IProgressMonitor progressMonitor) {
		return referredRepository.getAllAssemblies(progressMonitor);
	}

	public List getAllSus(IProgressMonitor progressMonitor) {
		return referredRepository.getAllSus(progressMonitor);
	}

	public List getAllSuFragments(IProgressMonitor progressMonitor) {
		return referredRepository.getAllSuFragments(progressMonitor);
	}

	public List getAllIus(IProgressMonitor progressMonitor) {
		return referredRepository.getAllIus(progressMonitor);
	}

	public List getAllContentElements(IProgressMonitor progressMonitor) {
		return referredRepository.getAllContentElements(progressMonitor);
	}

	public IOffering findOffering(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findOffering(id, version, progressMonitor);		
	}

	public IOffering findOffering(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findOffering(includeUnavailable, id, version, progressMonitor);		
	}

	public IOffering findUpdate(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findUpdate(id, version, progressMonitor);		
	}

	public IOffering findUpdate(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findUpdate(includeUnavailable, id, version, progressMonitor);		
	}
	
	public IFix findFix(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findFix(id, version, progressMonitor);		
	}
	
	public IFix findFix(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findFix(includeUnavailable, id, version, progressMonitor);		
	}

	public IShareableEntity findShareableEntity(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findShareableEntity(id, version, progressMonitor);		
	}
	
	/**
	 * The tolerance range is handed over unchanged, and matching against it happens in the wrapped
	 * repository.
	 */
	public List getShareableEntities(IIdentity id, Version version, VersionRange tolerance, IProgressMonitor progressMonitor) {
		return referredRepository.getShareableEntities(id, version, tolerance, progressMonitor);
	}

	public IInstallableUnit findInstallableUnit(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findInstallableUnit(id, version, progressMonitor);		
	}

	public IRepositoryInfo getRepositoryInfo() {
		return referredRepository.getRepositoryInfo();
	}
	
	public String serializeRepositoryInfo() {
		return referredRepository.serializeRepositoryInfo();
	}

	public void setOpen(boolean isOpened) {
		referredRepository.setOpen(isOpened);		
	}

	public List getAllShareableEntities(IProgressMonitor progressMonitor) {
		return referredRepository.getAllShareableEntities(progressMonitor);
	}

	public IAssembly findAssembly(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findAssembly(id, version, progressMonitor);
	}

	public IShareableUnit findShareableUnit(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findShareableUnit(id, version, progressMonitor);
	}

	public ISuFragment findSuFragment(IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return referredRepository.findSuFragment(id, version, progressMonitor);
	}
	
	/**
	 * Two distinct references around the same repository are equal, whatever their counts, because
	 * the wrapped repositories are compared. A bare IRepository, even the wrapped one, is never
	 * equal to a reference, since it fails the instanceof check.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof RepositoryRef) {
			return referredRepository.equals(((RepositoryRef)obj).getRepository());
		}
		return false;
	}

	/**
	 * Agrees with equals, so references around equal repositories hash alike and collapse to one
	 * entry in hash-based collections.
	 */
	public int hashCode() {
		return referredRepository.hashCode();
	}

	/**
	 * Listeners land on the wrapped repository, not on this object, so they stay with that
	 * repository if setReferencedRepository later swaps it.
	 */
	public void registerListener(IRepositoryPropertyEventListener listener) {
		referredRepository.registerListener(listener);		
	}

	public void unregisterListener(IRepositoryPropertyEventListener listener) {
		referredRepository.unregisterListener(listener);
	}

	public Object getAdapter(Class adapter) {
		return referredRepository.getAdapter(adapter);
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return referredRepository.hasArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return referredRepository.readArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache, IProgressMonitor monitor) throws CoreException {
		return referredRepository.readCachedArtifactToc(session, tocCache, monitor);
	}

	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return referredRepository.getArtifactTocCapabilities();
	}

	/**
	 * Content writes and creations forward with their IOException; no holder count or isWritable
	 * check is made here first.
	 */
	public IContent addContent(IContent content) throws IOException {
		return referredRepository.addContent(content);
	}

	public IStatus saveContent(IContent content) throws IOException {
		return referredRepository.saveContent(content);
	}

	public IContent moveContent(IContent content) throws IOException {
		return referredRepository.moveContent(content);
	}

	public IStatus deleteContent(IContent content) throws IOException {
		return referredRepository.deleteContent(content);
	}

	public IStatus addContent(List contentList) throws IOException {
		return referredRepository.addContent(contentList);
	}

	public IAssembly createAssembly(IIdentity id, Version version) throws IOException {
		return referredRepository.createAssembly(id, version);
	}

	public IOffering createOffering(IIdentity id, Version version) throws IOException {
		return referredRepository.createOffering(id, version);
	}

	public IFix createFix(IIdentity id, Version version) throws IOException {
		return referredRepository.createFix(id, version);
	}

	public IShareableUnit createSu(IIdentity id, Version version) throws IOException {
		return referredRepository.createSu(id, version);
	}

	public ISuFragment createSuFragment(IIdentity id, Version version) throws IOException {
		return referredRepository.createSuFragment(id, version);
	}

	public IInstallableUnit createIu(IIdentity id, Version version) throws IOException {
		return referredRepository.createIu(id, version);
	}

	/**
	 * Forwards at once; unlike delete, it does not look at how many holders share this reference.
	 */
	public IStatus clear() {
		return referredRepository.clear();
	}
	
	/**
	 * Deletes only while at most one holder remains: a count of 0 or 1 forwards to the wrapped
	 * repository's delete, while a count of 2 returns an error status and leaves the repository
	 * untouched.
	 */
	public IStatus delete(boolean removeContents) {
		if (referenceCount <= 1) {
			return getRepository().delete(removeContents);
		} else {
			// The error carries the wrapped repository's location string, so the message names
			// which repository was refused.
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantCreateDeleteRepository, 
					getLocationStr(), 6018, null);
		}
	}
	
	/**
	 * Disposes the wrapped repository without consulting the holder count, unlike delete.
	 */
	public void dispose() {
		referredRepository.dispose();
	}
	
	public boolean containsMetadata() {
		return referredRepository.containsMetadata();
	}
	
	public boolean containsArtifacts() {
		return referredRepository.containsArtifacts();
	}
	
	/**
	 * Reaches the repository through getRepository rather than the field; both yield the same
	 * object.
	 */
	public InputStream getContentInputStream(IContent content) throws IOException {
		return getRepository().getContentInputStream(content);
	}
	
	public InputStream getInputStream(String relativePath) throws IOException {
		return referredRepository.getInputStream(relativePath);
	}
	
	public IRepository getRepositoryReference() {
		return referredRepository.getRepositoryReference();
	}
	
	public boolean canStoreArtifacts() {
		return referredRepository.canStoreArtifacts();
	}
	
	public boolean canStoreMetadata() {
		return referredRepository.canStoreMetadata();
	}
	
	/**
	 * Swaps the wrapped repository but keeps the count, so existing holders now reach the new one.
	 * Equality and hash code change with it, which matters if this object is already a key in a
	 * hash-based collection.
	 */
	public void setReferencedRepository(IRepository repository) {
		this.referredRepository = repository;
	}
	
	/**
	 * Forwards to the wrapped repository's own setter and does not change which repository this
	 * object wraps; that is setReferencedRepository.
	 */
	public void setRepositoryReference(IRepository repository) {
		referredRepository.setRepositoryReference(repository);
	}
	
	/**
	 * With the rule in delete, any value above one means delete will return an error.
	 */
	public int getReferenceCount() {
		return referenceCount;
	}
	
	/**
	 * Protected, so outside callers can read the count but cannot change it.
	 */
	protected void increaseReferenceCount() {
		++referenceCount;
	}
	
	protected void decreaseReferenceCount() {
		--referenceCount;
	}
	
	public IStatus canAddExistingRepository(IProgressMonitor progressMonitor) {
		return referredRepository.canAddExistingRepository(progressMonitor);
	}
	
	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repInfo) {
		return referredRepository.isRepInfoMatchingRepositoryObject(repInfo);
	}
	
	public IStatus canCreateRepository() {
		return referredRepository.canCreateRepository();
	}
	
	public IStatus resolve(IOfferingOrFix element, IProgressMonitor progressMonitor) {
		return referredRepository.resolve(element, progressMonitor);
	}
	
	public IContentRepository getContentRepository(IContent element) {
		return referredRepository.getContentRepository(element);
	}	
	
	/**
	 * Gives text such as "RepRef cnt=2; --> " followed by the wrapped repository's own text, or
	 * "null" when none is set.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RepRef cnt=");  //$NON-NLS-1$
		sb.append(referenceCount);
		sb.append("; --> ");  //$NON-NLS-1$
		if (referredRepository == null) {
			sb.append("null");  //$NON-NLS-1$
		} else {
			sb.append(referredRepository.toString());
		}
		return sb.toString();
	}

	public UserNames getUserNames() {
		return referredRepository.getUserNames();
	}
	
	public RepositorySiteProperties getSiteProperties() {
		return referredRepository.getSiteProperties();
	}

	public ICicLocation getLocation() {
		return referredRepository.getLocation();
	}

	public String getLocationStr() {
		return referredRepository.getLocationStr();
	}

	/**
	 * The request code is passed on as is; its meaning is defined by the wrapped repository.
	 */
	public IStatus updateRepositoryDigest(int a_request, IProgressMonitor progressMonitor) {
		return referredRepository.updateRepositoryDigest(a_request, progressMonitor);
	}

	public RepositoryDigestRepositoryData generateRepositoryDigestData(CicMultiStatus status, IProgressMonitor monitor) {
		return referredRepository.generateRepositoryDigestData(status, monitor);
	}
	
	public RepositoryDigestRepositoryData getRepositoryDigestData() {
		return referredRepository.getRepositoryDigestData();
	}

	/**
	 * The p2 import, export, delete and probe calls all forward unchanged, with no holder-count
	 * check.
	 */
	public IStatus importP2Repository(File p2RepositoryFile, IProgressMonitor monitor) {
		return referredRepository.importP2Repository(p2RepositoryFile, monitor);
	}

	public IStatus deleteP2Repository(IProgressMonitor monitor) {
		return referredRepository.deleteP2Repository(monitor);
	}

	public IStatus exportP2Repository(File destinationFile, IProgressMonitor monitor) {
		return referredRepository.exportP2Repository(destinationFile, monitor);
	}

	public boolean containsP2Repository(IProgressMonitor monitor) {
		return referredRepository.containsP2Repository(monitor);
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#addNLSFile(java.lang.String, java.io.InputStream)
	 */
	public IStatus addNLSFile(String file, InputStream source) throws IOException {
		// The stream is handed on as given; this wrapper neither reads it nor closes it.
		return referredRepository.addNLSFile(file, source);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#deleteNLSFile(java.lang.String)
	 */
	public IStatus deleteNLSFile(String file) throws IOException {
		return referredRepository.deleteNLSFile(file);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#getNLSFileList()
	 */
	public String[] getNLSFileList() {
		return referredRepository.getNLSFileList();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#openNLSFileStream(java.lang.String)
	 */
	public InputStream openNLSFileStream(String relative) throws IOException {
		return referredRepository.openNLSFileStream(relative);
	}
}
