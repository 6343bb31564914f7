/*
 * Repository stored as a plain local directory: site properties, a directory-based artifact store
 * and one sub-repository per content element, each listed in a table of contents (TOC) in its
 * folder. The protected constructor wires the artifact repository, layout policy and site
 * properties; initializeRepository checks the location and initializes the artifact store for a
 * new directory. addContent builds a sub-repository, copies offering children into it, records a
 * TOC entry and publishes an add event; doDeleteContent and doSaveContent remove or refresh
 * content through the same sub-repositories. Events from ContentZip2Repository sources refresh
 * their TOC entries.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractPathWriteArtifactRepository;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.artifactrepo.IRevealArtifactFileLocations;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.core.model.proxy.IOfferingOrFixReference;
import com.ibm.cic.common.core.model.utils.ContentCollection;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventClear;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentAddRemove;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentChanged;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentElementChanged;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentListAdd;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventFileAdded;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventFileRemoved;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventProperty;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * A Directory Repository
 */
public class DirectoryRepository extends AbstractFileBasedRepository  {

	public static final String REPOSITORY_TYPE = "Dir"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$
	/**
	 * Site property key naming which sub-repository type stores offerings; constructFileName
	 * compares its value with the two constants that follow.
	 */
	public static final String DEF_OFFERING_SUB_REP = "DirDefaultOfferingStorage"; //$NON-NLS-1$
	public static final String DEF_OFFERING_CON_SUB_REP_VAL = "ContentElementRepository"; //$NON-NLS-1$
	private static final String DEF_OFFERING_ZIP_SUB_REP_VAL = "ZipElementRepository"; //$NON-NLS-1$
	private static final Logger log = Logger.getLogger(DirectoryRepository.class);
	/**
	 * These four fields are the fixed arguments given to every TableOfContents add and remove call
	 * in this class: no download session, empty prior content info, a null save callback and a
	 * null progress monitor.
	 */
	private final IDownloadSession m_session = IDownloadSession.NO_SESSION;
	private final IContentInfo m_contentInfoBeforeUpdate = ContentInfo.EMPTY_CONTENT_INFO;	
	private final IProgressMonitor m_NullProgressMonitor = new NullProgressMonitor();
	private final TableOfContents.IOnTocSaved m_onSaved = null;

	/**
	 * Create a Directory Repository with default type and Version
	 */
	public DirectoryRepository() {
		this(REPOSITORY_TYPE, REPOSITORY_VERSION);
	}

	public IStatus initializeRepository(IRepositoryInfo repInfo, IProgressMonitor progressMonitor) {
		//Opens the repository
		IStatus return_value = super.initializeRepository(repInfo, progressMonitor);
		if (return_value.isOK() ){
      		// A location inside an archive, or one given as a URL string, can't hold a directory
      		// repository, so the parent's status is wrapped in error 6014.
      		if (CicConstants.hasArchiveInPath(repInfo.getLocation()) || FileURLUtil.isURLString(repInfo.getLocation().toString(),true)) {
         		return_value = RepositoryStatus.createErrorMultiStatus(6014,
            			Messages.ERROR_CANT_CREATE_REPOSITORY_OF_TYPE,
            			getType(),getLocationStr(),return_value);

			} else {
				// Success here needs either a status check that passes or site properties that are
				// already initialized.
				return_value = getStatus(false,null);
				if (return_value.isOK() || getSiteProperties().isInitialized()){
	            	// If we're initialized already, or the metadata file can be read, the init is successful.
	            	
				} else {
					// We're not initialized. See if the empty directory (or folder being created) exists already.
					File location = repInfo.getLocation().toFile();
					// A new repository is allowed only in an existing directory with no file named
					// after the repository; a null name skips that check. Every other case,
					// including a missing directory, gives error 6014.
					if (location.isDirectory() && (getName() == null || !new File(location, getName()).exists())) {
						// Create the Directory storing the Artifact sites
						return_value = getWriteArtifactRepository().initializeArtifactRepository(repInfo);
					} else {
	                	return_value = RepositoryStatus.createErrorMultiStatus(6014,
	                			Messages.ERROR_CANT_CREATE_REPOSITORY_OF_TYPE,
	                			getType(),getLocationStr(),return_value);
					}
				}
			}
		}
		return return_value;
	}

	/**
	 * Create a Directory Repository with a specific type and Version
	 * @param type
	 * @param version
	 */
	protected DirectoryRepository(String type, String version) {
		// The artifact repository reports this repository as its owner and forwards create and
		// delete to doCreateArtifactRepository and doDeleteArtifactRepository;
		// getWriteArtifactRepository casts what is set here. Site properties are built from
		// getLP(), so the layout policy must be set before them.
		super(type, version);
		//Defines the Artifact Repository
		setArtifactRepository(new DirectoryArtifactRepository(){

			public IRepository getRepository() {
				return DirectoryRepository.this;
			}

			public void createArtifactRepository(IRepositoryInfo repInfo) throws Exception {
				doCreateArtifactRepository(repInfo);
			}

			public void deleteArtifactRepository() {
				doDeleteArtifactRepository();
				
			}
		});
		//Defines the Layout Policy
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
		//Defines the SiteProperties
		setSiteProperties(new RepositoryFileBasedSiteProperties(getLP()));
	}
	/**
	 * Returns the temporary directory under the given root location
	 * @param rootLocation
	 * @return File
	 */
	public static File getTempDir(File rootLocation) {
		// The same "tmp" subfolder that RevealFileLocations.getTempDir derives from the repository
		// location.
		return new File(rootLocation, "tmp"); //$NON-NLS-1$
	}
	

	/**
	 * Forwards artifact root queries to the artifact repository's reveal adapter and adds the tmp
	 * and extra folders under this repository's location.
	 */
	private class RevealFileLocations implements IRevealFileLocations {
		
		private final IRevealArtifactFileLocations ral;

		public RevealFileLocations(IRevealArtifactFileLocations ral) {
			this.ral = ral;
		}

		public File[] revealUsedArtifactRoots() {
			return ral.revealUsedArtifactRoots();
		}		

		public String[] revealArtifactRootNames() {
			return ral.revealArtifactRootNames();
		}		

		public File getTempDir() {
			return DirectoryRepository.this.getLocation().append("tmp").toFile(); //$NON-NLS-1$
		}

		public File getExtraDir() {
			return DirectoryRepository.this.getLocation().append("extra").toFile(); //$NON-NLS-1$
		}

		public IRepository getRepository() {
			return DirectoryRepository.this;
		}
		
	}

	public Object getAdapter(Class adapter) {
		// IRevealFileLocations is built on the IRevealArtifactFileLocations adapter; when that
		// adapter is unavailable, null is returned instead of asking the parent.
		if (adapter == IRevealFileLocations.class) {
			IRevealArtifactFileLocations ral = (IRevealArtifactFileLocations) getAdapter(IRevealArtifactFileLocations.class);
			if(ral!=null){
				return new RevealFileLocations(ral);
			}
			return null;
		} 
		
		 return super.getAdapter(adapter);
	}
	
	private AbstractPathWriteArtifactRepository getWriteArtifactRepository() {
		return (AbstractPathWriteArtifactRepository) getArtifactRepository();
	}
	
	public IStatus canCreateRepository(){
		// Creation needs both the parent's checks and the site properties' own canCreate to pass;
		// the first failure is the one returned.
		IStatus return_value = super.canCreateRepository();
		if (return_value.isOK()){
			return_value = getSiteProperties().canCreate();
		} 
		return return_value;
	}
	
	/**
	 * Order matters: parent creation, then saving the site properties, then creating the artifact
	 * store, each step running only after an OK from the one before. Any exception from the
	 * artifact store becomes the create-repository error with the exception attached.
	 */
	protected IStatus doCreateRepository(){
		IStatus return_value = super.doCreateRepository();
		if (return_value.isOK()){
			return_value = getSiteProperties().save();
			if (return_value.isOK()){
				try {
					getWriteArtifactRepository().createArtifactRepository(getRepositoryInfo());
				} catch (Exception e) {
					e.printStackTrace();
					return_value = RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
					((RepositoryStatus)return_value).setException(e);
				}
			}
		}
		return return_value;
	}
	
	/**
	 * Lists only regular files directly inside the given folder under the repository location that
	 * the filter accepts; subfolders are not searched, and a missing or unreadable folder gives an
	 * empty array.
	 */
	protected String[] getFileNames(ICicLocation relativeDirLocation, AbstractFileBasedRepository.Filter filter) {
		List return_value = new ArrayList();
		File path = getLocation().append(relativeDirLocation).toFile();
		File[] names = path.listFiles();
		if (names != null) {
			for (File name: names) {
				if (name.isFile()) {
					String fileName = name.getName();
					if (filter.acceptableFileName(fileName)) {
						return_value.add(fileName);
					}
				}
			} 
		} 
		return (String[])return_value.toArray(new String[return_value.size()]);
	}

	Map/*<ICicLocation,String[]>*/ getRelativeSearchLocationsAndFileNames(AbstractFileBasedRepository.Filter filter) {
		// Adds the repository's top folder (EMPTY_LOCATION) to the parent's map only when it holds
		// at least one accepted file.
		Map return_value = super.getRelativeSearchLocationsAndFileNames(filter);
		ICicLocation dirLocation = LayoutPolicy.EMPTY_LOCATION;
		String[] fileNames = getFileNames(dirLocation, filter);
		if (fileNames.length > 0) {
			return_value.put(dirLocation, fileNames);
		}
		return return_value;
	}
	/**
	 * Offerings keep Writer.getFileName only when the DEF_OFFERING_SUB_REP property names the
	 * content-element or zip sub-repository; otherwise, including when the property is unset, an
	 * offering whose Writer.getName is abc is stored as abc followed by
	 * CicConstants.getJarFileDotExt().
	 */
	private String constructFileName(IContent content) {
		String return_value;
		if (!(content instanceof IOffering)) {
			return_value = Writer.getFileName(content);  //Non-offering content always uses its own file name.
		} else if (DEF_OFFERING_CON_SUB_REP_VAL.equals(getSiteProperties().getProperty(DEF_OFFERING_SUB_REP))) {
			//If the Default Offering SubRepository is ContentElementRepository, the content's own file name is used
			return_value =  Writer.getFileName(content);
		} else if (DEF_OFFERING_ZIP_SUB_REP_VAL.equals(getSiteProperties().getProperty(DEF_OFFERING_SUB_REP))){
			return_value = Writer.getFileName(content); 
		} else {
			//Otherwise the file name is the offering name + jar ext. 
			return_value = Writer.getName(content) + CicConstants.getJarFileDotExt(); 
		}
		return return_value;
	}

	public IContent addContent(IContent content) throws IOException {
		// All guards must hold: non-null content, an open and writable repository, a passing
		// status check and permission to store metadata; otherwise null is returned.
		if (content != null && isOpen() && isWritable() && getStatus(true,null).isOK() && canStoreMetadata()) {           
			ICicLocation contentFolderPath = getLP().getCalculatedFQDirPath(content);
			File contentFolder = contentFolderPath.toFile();
			String fileName = constructFileName(content);
			File filePath = new File(contentFolder, fileName);
			if (filePath.exists()) {
				// If there's a zero-length file sitting here. Presume it was created by a previous failed attempt to save an earlier revision
				// of the file in order to back it up before saving the new revision.
				if (filePath.length() == 0) {
					filePath.delete();
					log.warning(Messages.PreExistingZeroLengthFile_Overwritten_WARNING, filePath);
				}
			}
			// A non-empty file already at the target means nothing is added and null is returned.
			if (!filePath.exists()) {
	            if (!contentFolder.exists())
	            	contentFolder.mkdirs();  // create the folder chain if needed
				//Determine the type of ContentRepository to create through the filename.
	            IContentRepository subRepository = createSubRepository(content, fileName, getLP().getRelativeTopDirPath(content.getClass()));
				if (subRepository != null){
					// Children held in the content's current repository are copied first; for
					// offerings the assembly children are then added and the offering is
					// registered with the updates handler.
					if (content instanceof IOffering || content instanceof IFix) {
						//Copy potential Offering and Fix children.
						IContentRepository cer = RepositoryUtils.getContentRepository(content);
						if (cer != null)
						  subRepository.copyFrom(cer, null);
					}					
					if (content instanceof IOffering){

						IOffering offering = (IOffering)content;
						addOfferingChildrenToCer(offering, subRepository);
						getUpdatesHandler().setUpdateOffering(offering);						
					}
	    			if (content instanceof IOfferingOrFixReference) {
	    				IOfferingOrFixReference ref = (IOfferingOrFixReference)content;
	    				// References record themselves in the site properties so the link survives
	    				// without a sub-repository lookup.
	    				ref.addToSiteProperties(getSiteProperties());
	    			}
					// Add the content to TOC
					IContent return_value = subRepository.getElement();
					if (return_value != null) {
						ArrayList/*<TocEntry>*/ list = createTocEntryList(fileName,subRepository); 
						TableOfContents.addTocEntries(m_session, contentFolderPath,  m_contentInfoBeforeUpdate, list, m_onSaved, m_NullProgressMonitor);
						// customizeNewIContentObject receives the element's path as the type's top
						// folder plus the file name.
						return_value = customizeNewIContentObject(subRepository, return_value, getLP().getRelativeTopDirPath(return_value.getClass()).append(fileName));
						publishEvent(new RepositoryEventContentAddRemove(this,return_value,true));
					}
					
	    	    	return return_value;
				}
			}
		}
		return null;
	}	

	/**
	 * Copies the given p2 repository file to the layout's top p2 path, creating the parent folder
	 * first. Errors: 6070 when the source is missing, 6072 on other I/O failures, 6071 for a
	 * read-only repository; a null source, a closed repository or one that can't store metadata
	 * also ends in 6072.
	 */
	protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor)
	{
		IStatus return_value = null; 
		if (sourceP2RepositoryFile != null && isOpen() && canStoreMetadata()){
			if (isWritable()) {
				File p2RepositoryFile = getLP().getFQTopP2Path().toFile(); 
	            FileUtil.ensureDestinationDirectory(p2RepositoryFile);
	            try {
					FileUtil.copyFile(sourceP2RepositoryFile, p2RepositoryFile, monitor);
					return_value = Status.OK_STATUS;
				} catch (FileNotFoundException e) {
					return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2RepositoryIsMissing, this, 6070, log, e);
				} catch (IOException e) {
					return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2Repository, this, 6072, log, e);
				}
				
			} else {
				return_value =  RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2RepositoryReadOnly, this, 6071, log);
			}
		}
		if (return_value == null) {
			return_value  = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2Repository, this, 6072, log);
		}
		return return_value;
	}

	
	/**
	 * Builds one TOC entry for the file with the sub-repository's content info; when secondary
	 * content info exists, only the first key and the first value returned by the map's iterators
	 * are attached.
	 */
	private ArrayList createTocEntryList( String fileName,IContentRepository subRepository) {
		ArrayList list = new ArrayList(1);
		//put content info to table of content
		IContentInfo contentInfo = subRepository.getElementContentInfo();
		HashMap/*<String,IContentInfo>*/ secondary = subRepository.getSecondaryContentInfoMap();
		if (secondary.isEmpty()) {
			list.add(new TableOfContents.TocEntry(fileName, (String)null, contentInfo));
		} else {
			list.add(new TableOfContents.TocEntry(fileName, (String)null, contentInfo, (String)secondary.keySet().iterator().next(), (IContentInfo) secondary.values().iterator().next()));
		}
		return list;
	}
	/**
	 * Skips adding children when the assembly location starts with the offering name followed by a
	 * separator, meaning the assembly already sits under the offering's folder. An I/O error while
	 * adding the children is passed on, so the offering is not recorded as added.
	 */
	private void addOfferingChildrenToCer(IOffering offering, IRepository subRepo) throws IOException {
		IAssembly assembly = offering.getAssembly();
        if (assembly != null) {
        	
        	if (assembly.getLocation() != null) {
        		String dirName = Writer.getName(offering);
        		String path = assembly.getLocation().toString();
				// For an offering named abc, an assembly location abc/x skips the children, while
				// abcd/x does not, since the character after abc is not a separator.
				if (path.startsWith(dirName)) {
        			if (CicFileLocation.isSeparator(path.charAt(dirName.length())))
        				return;
				} 
        	}
			List contentList = new ArrayList();

        	// Children are gathered from the assembly with the offering's properties and given to
        	// the sub-repository as one list in a single addContent call.
        	ContentCollection contentCollection = new ContentCollection(assembly, offering.getProperties(), false, null);
    		
			Iterator iter = contentCollection.iterator();
			while (iter.hasNext()) {
				IContent content = (IContent) iter.next();
				contentList.add(content);
			}
			subRepo.addContent(contentList);
        }
	}

	// Saves each sub-content of the offering into the sub repository
	// through saveContent, instead of adding them as new content.
	private IStatus saveOfferingChildrenToCer(IOffering offering, IRepository subRepo) {
		// With no assembly, OK is returned. Each child goes through saveContent; an IOException is
		// printed and recorded as the content-cannot-be-saved error, and the loop goes on to the
		// next child.
		IStatus return_value = Status.OK_STATUS;
		IAssembly assembly = offering.getAssembly();
        if (assembly != null) {
        	ContentCollection contentCollection = new ContentCollection(assembly, offering.getProperties(), false, null);
    		
			Iterator iter = contentCollection.iterator();
			while (iter.hasNext()) {
				IContent content = (IContent) iter.next();
				try {
					return_value = subRepo.saveContent(content);
				}
				catch(IOException e) {
					e.printStackTrace();
					return_value = RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED;
				}
			}
        }
        return return_value;
	}

	/**
	 * Cleanup (TOC removal, unsetting an update offering, removing reference site properties) runs
	 * only when the content's repository exists and deletes successfully. The result is always a
	 * new status check, not the delete result.
	 */
	public IStatus doDeleteContent(IContent content) throws IOException {
		if (getStatus(false,null).isOK()) {
			IRepository rep = getContentRepository(content);
			if (rep != null) {
				if (rep.delete(true).isOK()) {
					// Now remove it from TOC
					ArrayList /*<String>*/ list = new ArrayList(1);
					// The TOC entry is removed by the last segment of the content's location,
					// under the folder the layout policy computes for the content.
					list.add(content.getLocation().getName());
					TableOfContents.removeTocEntries(m_session, getLP().getCalculatedFQDirPath(content),  m_contentInfoBeforeUpdate, list, m_onSaved, m_NullProgressMonitor);
					if (UpdateOfferingUtils.isUpdate(content)) {
						getUpdatesHandler().unsetUpdateOffering((IOffering)content);
					}
					if (content instanceof IOfferingOrFixReference) {
						IOfferingOrFixReference ref = (IOfferingOrFixReference)content;
						ref.removeFromSiteProperties(getSiteProperties());						
					}
				}
			}
		}
		return  getStatus(false, null);
	}

	/**
	 * Rebuilds the sub-repository from the content's stored location, with the last segment as
	 * file name and the rest as folder, and saves the element into it; offerings then have their
	 * assembly children saved as well. A failed status check or no sub-repository gives the
	 * cannot-be-saved error.
	 */
	public IStatus doSaveContent(IContent content)
			throws IOException {
		IStatus return_value = getStatus(false,null);
		if (return_value.isOK()) {
			ICicLocation contLocation = getLocation().append(content.getLocation());
			IContentRepository subRepository = createSubRepository(content, contLocation.getName(), content.getLocation().removeLastSegment());
			if (subRepository != null){
				return_value = subRepository.saveElement(content);
				if (return_value.isOK() && content instanceof IOffering){
					return_value = saveOfferingChildrenToCer((IOffering)content, subRepository);				
				}
	    		return return_value;
			} 
		} 
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED;
	}

	/**
	 * Only site property files at the top level are deleted directly; the artifact store is
	 * removed through its own repository, and the remaining tree is then passed to
	 * deleteEmptyDirsLogIOE.
	 */
	public void doDelete() {
		File path = new File(getLocationStr());
		// If the directory is gone already, there is nothing to do.
		if (path.exists()) {
			File[] subFiles = path.isDirectory() ? path.listFiles() : new File[0];
			if (subFiles != null) {
				for (File subFile: subFiles) {
					String name = subFile.getName();
					if (getSiteProperties().isSitePropertyFile(name) || name.equals("")) { //$NON-NLS-1$// Ensures the property file is deleted, also one with an empty name.
						FileUtil.delete(subFile);
					}
				}
			}
			
			getWriteArtifactRepository().deleteArtifactRepository();
			FileUtil.deleteEmptyDirsLogIOE(path);
		}
	}

	public IStatus clear() {
		// Elements are removed only when the status check passes, but the parent clear runs in
		// every case.
		if (getStatus(false, null).isOK()){
			clearElements(getLocationStr());
		}
		return super.clear();
	}

	/**
	 * Recursively deletes everything under the folder except entries the site properties recognize
	 * by name, at any depth; each visited subfolder is then deleted too, while the repository root
	 * itself is kept.
	 */
	private void clearElements(String fileName) {
		File path = new File(fileName);
		if(!path.exists()) {
			return;
		}
		File[] subFiles = path.isDirectory() ? path.listFiles() : new File[0];
		if (subFiles != null) {
			for (File subFile: subFiles) {
				//We do not delete the Site Properties Files. 
				if (!getSiteProperties().isSitePropertyFile(subFile.getName())){
					if (subFile.isDirectory()){
						clearElements(subFile.getPath());
					} else {
						FileUtil.delete(subFile);
					}
				}	
			}
		}
		if (!path.toString().equals(getLocationStr()) )
			FileUtil.delete(path);
	}
	
	/**
	 * Handles only content, file and clear events whose source is a ContentZip2Repository: that
	 * sub-repository's TOC entry is rebuilt under the folder the layout policy computes for its
	 * element. An I/O error is printed and not passed on.
	 */
	public void repositoryPropertyEventOccurred(RepositoryEventProperty event) {
		log.debug("Received RepositoryEventProperty event in {0}: {1}", this, event); //$NON-NLS-1$

		if ((event instanceof RepositoryEventContentAddRemove)
				|| (event instanceof RepositoryEventContentElementChanged)
				|| (event instanceof RepositoryEventClear)
				|| (event instanceof RepositoryEventContentChanged)
				|| (event instanceof RepositoryEventContentListAdd)
				|| (event instanceof RepositoryEventFileAdded)
				|| (event instanceof RepositoryEventFileRemoved)) {
			
			IRepository rep = event.getRepository();
			if (rep instanceof ContentZip2Repository) {	

				IContentRepository contentRep = (IContentRepository) event.getRepository();
				ArrayList/*<TocEntry>*/ list =  createTocEntryList(contentRep.getLocation().getName(), contentRep); 
				IContent contentElement = contentRep.getElement();
				ICicLocation contentFolderPath =  getLP().getCalculatedFQDirPath(contentElement);
				try {
					TableOfContents.addTocEntries(m_session, contentFolderPath,  m_contentInfoBeforeUpdate, list, m_onSaved, m_NullProgressMonitor);
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
	}
}
