package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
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
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.repository.listeners.IRepositoryPropertyEventListener;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.UserNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Read and write access to a repository's offerings, fixes, shareable units, content, NLS files
 * and digest data.
 */
public interface IRepository extends IReadArtifactRepo {

	/**
	 * Returns every offering in the repository; the overload taking allEntities chooses whether
	 * all entities are included.
	 */
	public List getAllOfferings(IProgressMonitor monitor);

	public List getAllOfferings(boolean allEntities, IProgressMonitor monitor);

	/**
	 * Returns every fix; the overload taking allEntities chooses whether all entities are
	 * included.
	 */
	public List getAllFixes(IProgressMonitor monitor);

	public List getAllFixes(boolean allEntities, IProgressMonitor monitor);

	/**
	 * Returns every assembly in the repository.
	 */
	public List getAllAssemblies(IProgressMonitor monitor);

	/**
	 * Returns every shareable unit in the repository.
	 */
	public List getAllSus(IProgressMonitor monitor);

	/**
	 * Returns every shareable unit fragment in the repository.
	 */
	public List getAllSuFragments(IProgressMonitor monitor);
	
	/**
	 * Returns every installable unit in the repository.
	 */
	public List getAllIus(IProgressMonitor monitor);

	/**
	 * Returns every shareable entity in the repository.
	 */
	public List getAllShareableEntities(IProgressMonitor monitor);

	/**
	 * Returns shareable entities matching the id, filtered by the exact version or by the version
	 * range.
	 */
	public List getShareableEntities(IIdentity id, Version version, VersionRange range, IProgressMonitor monitor);

	/**
	 * Returns all the files under a repositories sites folder. If the given repository is a
	 * composite repository, it will search all the children as well.
	 * 
	 * @param monitor
	 * @return a list of all files under the repositories sites folder
	 */
	public List getAllContentElements(IProgressMonitor monitor);

	/**
	 * Looks up one offering by id and version.
	 */
	public IOffering findOffering(IIdentity id, Version ver, IProgressMonitor monitor);

	public IOffering findOffering(boolean allEntities, IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Looks up an update offering for the given id and version.
	 */
	public IOffering findUpdate(IIdentity id, Version ver, IProgressMonitor monitor);

	public IOffering findUpdate(boolean allEntities, IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Returns every update offering for the given id and version.
	 */
	public List getAllUpdates(IIdentity id, Version version, IProgressMonitor monitor);

	public List getAllUpdates(boolean allEntities, IIdentity id, Version version, IProgressMonitor monitor);

	/**
	 * Attempt to remove all associations of the specified update offering. This will reset all
	 * entities that have been marked as associated with it, making them eligible to use updates
	 * from a different offering
	 * 
	 * @param updateOffering
	 * @return
	 */
	public IStatus unsetUpdateOffering(IOffering updateOffering);

	/**
	 * Looks up one fix by id and version.
	 */
	public IFix findFix(IIdentity id, Version ver, IProgressMonitor monitor);

	public IFix findFix(boolean allEntities, IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Looks up one assembly by id and version.
	 */
	public IAssembly findAssembly(IIdentity id, Version ver, IProgressMonitor monitor);

	// TODO consolidate
	public IShareableUnit findShareableUnit(IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Looks up one shareable unit fragment by id and version.
	 */
	public ISuFragment findSuFragment(IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Looks up a shareable entity of any kind by id and version.
	 */
	public IShareableEntity findShareableEntity(IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Looks up one installable unit by id and version.
	 */
	public IInstallableUnit findInstallableUnit(IIdentity id, Version ver, IProgressMonitor monitor);

	/**
	 * Open state is tracked apart from getStatus, which can open resources itself.
	 */
	public boolean isOpen();

	public void setOpen(boolean open);

	/**
	 * Check if a repository can be opened. If status is not OK, dependent methods may not work
	 * correctly
	 * 
	 * @param openNow
	 *            if true, open addressable resources (eg network locations, archive files). If
	 *            false, determine if the repository should be accessible, by opening the location
	 *            but not checking the content.
	 */
	public IStatus getStatus(boolean openNow, IProgressMonitor progress);

	/**
	 * Does the repository store its metadata, or content, writably?
	 * 
	 * @return
	 */
	public boolean isWritable();

	/**
	 * Set the user associated name of this repository. Note: It is the calling code's responsibility
	 * to update associated objects, such as registry information
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Returns the user associated name set through setName.
	 */
	public String getName();

	/**
	 * Returns the repository type.
	 */
	public String getType();

	/**
	 * Returns the repository format version.
	 */
	public String getVersion();

	/**
	 * Location of the repository; getLocationStr gives the same location as a string.
	 */
	public ICicLocation getLocation();

	public String getLocationStr();

	/**
	 * The repository info this instance was created from.
	 */
	public IRepositoryInfo getRepositoryInfo();

	/**
	 * Returns the repository info as a string that can be stored.
	 */
	public String serializeRepositoryInfo();

	/**
	 * Returns the user names associated with this repository.
	 */
	public UserNames getUserNames();

	/**
	 * Register a listener for updates of repository properties (e.g. metadata, artifacts) hitting
	 * this instance.
	 * 
	 * @param listener
	 */
	public void registerListener(IRepositoryPropertyEventListener listener);

	/**
	 * Remove a listener.
	 * 
	 * @param listener
	 */
	public void unregisterListener(IRepositoryPropertyEventListener listener);

	/**
	 * Reload the XML and other cached info for this repository.
	 */
	public void refresh();

	/**
	 * Refreshes the property for a given content object relative to the actual file
	 * 
	 * @param content
	 * @return the updated content element
	 */
	public IContent refreshContent(IContent content);

	/**
	 * @return true if this repository contains repository metadata
	 */
	public boolean containsMetadata();

	/**
	 * @return true if this repository contains repository artifacts (actual files that must either
	 *         be installed, or served up from a web server)
	 */
	public boolean containsArtifacts();

	/**
	 * @return true if the repository signals that it could persist metadata
	 */
	public boolean canStoreMetadata();

	/**
	 * @return true if the repository signals that it could persist artifacts
	 */
	public boolean canStoreArtifacts();

	/**
	 * Get the input stream for the content
	 * 
	 * @param content
	 * @return the stream or null, if content doesn't exist
	 * @throws IOException
	 */
	public InputStream getContentInputStream(IContent content) throws IOException;

	/**
	 * Get the input stream for the content at location
	 * 
	 * @param location
	 * @return the stream or null, if content doesn't exist
	 * @throws IOException
	 */
	public InputStream getInputStream(String location) throws IOException;

	/**
	 * Add this content and possibly add the content to the repository, represented by 'data'.
	 * 
	 * @param content
	 * @return input with its location property set
	 * @throws IOException
	 */
	public IContent addContent(IContent content) throws IOException;

	/**
	 * Add these contents and possibly add the content to the repository, represented by 'data'.
	 * 
	 * @param contents
	 * @throws IOException
	 */
	public IStatus addContent(List contents) throws IOException;

	/**
	 * Save the content data without (necessarily) saving the metadata. If the content has a null
	 * location and data != null, this should generate a location based on the checksum of data and
	 * properties
	 * 
	 * @throws IOException
	 */
	public IStatus saveContent(IContent content) throws IOException;

	/**
	 * Move content to a new location defined by checksum type, size, and checksum
	 * 
	 * @param content
	 * @return
	 * @throws IOException
	 */
	public IContent moveContent(IContent content) throws IOException;

	/**
	 * Delete content
	 * 
	 * @param content
	 * @throws IOException
	 */
	public IStatus deleteContent(IContent content) throws IOException;

	/**
	 * Create a new assembly for this repository, if allowed
	 * 
	 * @param id
	 * @return
	 */
	public IAssembly createAssembly(IIdentity id, Version ver) throws IOException;

	/**
	 * Create a new Offering for this repository
	 * 
	 * @param id
	 * @return
	 */
	public IOffering createOffering(IIdentity id, Version version) throws IOException;

	/**
	 * Create a new fix for this repository
	 * 
	 * @param id
	 * @return
	 */
	public IFix createFix(IIdentity id, Version ver) throws IOException;

	/**
	 * Creates a new shareable unit for this repository.
	 */
	public IShareableUnit createSu(IIdentity id, Version ver) throws IOException;

	/**
	 * Creates a new shareable unit fragment for this repository.
	 */
	public ISuFragment createSuFragment(IIdentity id, Version ver) throws IOException;

	/**
	 * Creates a new installable unit for this repository.
	 */
	public IInstallableUnit createIu(IIdentity id, Version ver) throws IOException;

	/**
	 * Clears the repository contents and returns the outcome as a status.
	 */
	public IStatus clear();

	/**
	 * Delete the repository, from provisioning perspective.
	 * 
	 * @param includingState
	 *            true to delete persistent state associated with this repository
	 * @return
	 */
	public IStatus delete(boolean includingState);

	/**
	 * Releases resources held by this instance.
	 */
	public void dispose();

	/**
	 * Returns the properties of the repository site.
	 */
	public RepositorySiteProperties getSiteProperties();

	/**
	 * Returns the repository this one refers to, as set by setRepositoryReference.
	 */
	public IRepository getRepositoryReference();

	/**
	 * The repository reference is used to allow multiple different location String based
	 * IRepositoryInfo to point to the same repository.
	 * 
	 * @param target
	 */
	public void setRepositoryReference(IRepository target);

	/**
	 * Check if repository creation is supported and allowed
	 * 
	 * @return
	 */
	public IStatus canCreateRepository();

	/**
	 * Check if an existing repository can be added
	 * 
	 * @return
	 */
	public IStatus canAddExistingRepository(IProgressMonitor monitor);

	/**
	 * Optional check that will ensure that the repository information matches the actual repository
	 * that the given IRepositoryInfo is pointing.
	 * 
	 * @return
	 */
	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repoInfo);

	/**
	 * Get a repository that can store this content. This can be the current repository if it can
	 * store it
	 * 
	 * @param content
	 * @return
	 */
	public IContentRepository getContentRepository(IContent content);

	/**
	 * Set the dependencies of this given IResolved object. The details and the implementation of how
	 * the dependencies are found is left to the choice of the implementation. In general, if we know
	 * that the given IResolved object cannot be in the repository, then the method should not
	 * resolve it.
	 * 
	 * @param resolved
	 * @param monitor
	 * @return an IStatus that indicates if there were any errors evaluating the requirements for the
	 *         given IResolved object
	 */
	public IStatus resolve(IOfferingOrFix resolved, IProgressMonitor monitor);

	/**
	 * Create or update the repository data file used to find the repository by repositoryId
	 * 
	 * @param flags
	 * @param monitor
	 */
	public IStatus updateRepositoryDigest(int flags, IProgressMonitor monitor);

	/**
	 * Returns the digest data that updateRepositoryDigest writes.
	 */
	public RepositoryDigestRepositoryData getRepositoryDigestData();

	/**
	 * Generate the repository data for digest file.
	 * 
	 * @param status
	 */
	public RepositoryDigestRepositoryData generateRepositoryDigestData(CicMultiStatus status,
			IProgressMonitor monitor);

	/**
	 * Imports a P2 repository from the given file.
	 */
	public IStatus importP2Repository(File file, IProgressMonitor progress);

	/**
	 * Deletes the P2 repository held in this repository.
	 */
	public IStatus deleteP2Repository(IProgressMonitor monitor);

	/**
	 * Exports the P2 repository held here to the target file.
	 */
	public IStatus exportP2Repository(File target, IProgressMonitor monitor);

	/**
	 * Tells whether this repository holds a P2 repository.
	 */
	public boolean containsP2Repository(IProgressMonitor monitor);

	/**
	 * @return the NLS files located under /nls in the repository.
	 */
	public String[] getNLSFileList();

	/**
	 * Obtain a read stream for an NLS file in /nls
	 */
	public InputStream openNLSFileStream(String filePath) throws IOException;

	/**
	 * 
	 * @param filePathRelativeToNLS
	 *            relative to /nls
	 * @param inputStream
	 *            an nls file
	 * @return
	 * @throws IOException
	 */
	public IStatus addNLSFile(String filePathRelativeToNLS, InputStream inputStream) throws IOException;

	/**
	 * Deletes an NLS file; the path is relative to /nls.
	 */
	public IStatus deleteNLSFile(String filePathRelativeToNLS) throws IOException;

}
