/*
 * Static helpers that sit between offering or fix metadata and the repositories that hold their
 * content. Resolving and NLS updates go through getContentRepository, which climbs from an
 * IContent to its containing IRepository and asks that repository for the matching content
 * repository; the NLS helpers then walk the assembly's includes and ask each visited element's
 * content repository to update it. The remaining helpers build an IRepositoryInfo from a path,
 * choosing the repository type by file extension, and then add, open or create the repository in
 * an IRepositoryGroup, usually the default one. Most failure paths print the stack trace and
 * return null, while openExistingRepository and addSpecificInnerRepository throw CoreException
 * instead.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryRef;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.Walker;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.core.model.internal.CicResolver;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;
import com.ibm.icu.util.StringTokenizer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Utility methods for working with repositories.
 */
public class RepositoryUtils {
	private static final Logger log = Logger.getLogger(RemoteRepository.class);
	
	/**
	 * Delegates with forceResolve set to false, so an item that already reports itself resolved
	 * returns OK without any repository work.
	 */
	public static IStatus resolve(IOfferingOrFix offeringOrFix, IProgressMonitor progressMonitor) {
		return resolve(offeringOrFix, false, progressMonitor);
	}
	
	/**
	 * Steps run in this order: an already resolved item returns OK unless forced; a fix is
	 * resolved through CicResolver's adapter data and never reaches a repository; anything else is
	 * resolved by the repository behind its content repository. Only when no content repository is
	 * found is the monitor checked, so a cancelled call returns CANCEL rather than the
	 * can't-be-resolved error.
	 */
	public static IStatus resolve(IOfferingOrFix offeringOrFix, boolean forceResolve, IProgressMonitor progressMonitor) {
		if (!forceResolve && offeringOrFix.isResolved())
			return Status.OK_STATUS;
		
		if (offeringOrFix instanceof IFix) {
			return CicResolver.resolveIUAdapterData(offeringOrFix);
		} 
		
		IContentRepository contentRepository = getContentRepository(offeringOrFix);
		if (contentRepository != null) {
			// The content repository is cast to IRepository, so the object returned by the lookup
			// must also implement IRepository or this throws ClassCastException.
			IStatus result = ((IRepository) contentRepository).resolve(offeringOrFix, progressMonitor);
			return result;
		}
		
		if (progressMonitor.isCanceled())
			return Status.CANCEL_STATUS;
				
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED;
	}
	
	/**
	 * Resolution is undone differently per type: an offering loses its assembly and its leaf
	 * feature selectors, and a fix only has its resolved flag cleared. Any other IOfferingOrFix is
	 * left untouched, and OK is returned in every case.
	 */
	public static IStatus unresolve(IOfferingOrFix offeringOrFix) {
		if (offeringOrFix instanceof IOffering) {
			IOffering offering = (IOffering) offeringOrFix;
			// An offering with no assembly counts as unresolved already, so its feature selectors
			// are not visited at all.
			if (offering.getAssembly() == null)
				return Status.OK_STATUS;
			
			offering.setAssembly(null);
			unresolveFeatures(offering.getFeatureGroup());
		} else if (offeringOrFix instanceof IFix) {
			IFix fix = (IFix) offeringOrFix;
			fix.setResolved(false);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Recurses through nested feature groups and clears the selector on each leaf feature; a null
	 * group, as for an offering without a feature group, is a no-op.
	 */
	private static void unresolveFeatures(IFeatureGroup group) {
		if (group == null)
			return;
		
		for (Iterator iterator = group.getChildren().iterator(); iterator.hasNext();) {
			IFeatureBase child = (IFeatureBase) iterator.next();
			if (child instanceof IFeature) {
				IFeature feature = (IFeature) child;
				feature.setSelector(null);
			} else if (child instanceof IFeatureGroup) {
				unresolveFeatures((IFeatureGroup) child);
			} else {
				// Children are expected to be only features or groups; with assertions disabled
				// any other kind is skipped without notice.
				assert false : child;
			}
		}
	}
	
	/**
	 * Unlike resolve, this skips the isResolved check and the content-repository lookup and asks
	 * the offering's own repository directly. A null offering or an offering without a repository
	 * gives the can't-be-resolved error.
	 */
	public static IStatus resolveRepositoryBased(IOffering offering, IProgressMonitor progressMonitor) {
		if (offering == null)
			return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED;
		IRepository rep = offering.getRepository();
		if (rep == null)
			return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED;
		IStatus result = rep.resolve(offering, progressMonitor);
		// The NLS refresh runs even when the resolve status is an error, and its own status is
		// discarded; the resolve result is what the caller gets.
		performNLSRepositoryBasedUpdate(offering);
		return result;
	}
	
	//Start with an IContent obtained looking at some element of the metadata tree stucture (don't look directly for IShareableUnit or such elements), find
	//the repository above in the chain of IContent and IRepository and get the associated IContentRepository for it.  A null is returned in case there
	//is no IRepository on any of the elements in the parent chain or the Content is missing.
	public static IContentRepository getContentRepository(IContent content) {
		if (content == null)
			return null;
		IRepository containingRepository = content.getRepository();
		if (containingRepository == null) {
			return null;
		}
		// A RepositoryRef whose reference count is zero is only logged with the content's name and
		// version; the lookup still goes ahead and may return a content repository.
		if (containingRepository instanceof RepositoryRef) {
			if (((RepositoryRef)containingRepository).getReferenceCount() == 0) {
				// Dead object access, be nice and log it.
				Object[] strings = new Object[]{content.getName(), content.getVersion(), containingRepository };
				log.error(Messages.RepositoryUtils_accessingDeadRepositoryObject, strings);
			}
		}

		// The containing repository decides which content repository serves this element, so the
		// same content can map to different content repositories depending on where it was loaded
		// from.
		return content.getRepository().getContentRepository(content);		
	}
	
 	/**
 	 * Updates NLS text on the offering and then on every unit reached through its assembly's
 	 * includes. Each included element's content repository is looked up through the offering's
 	 * content repository cast to IRepository, not through the element's own containing repository.
 	 * Returns OK whether or not a content repository was found or the walk failed.
 	 */
 	public static IStatus performNLSOfferingBasedUpdate(IOffering offering) {
		IContentRepository contentRepository = getContentRepository(offering);
		if (contentRepository != null) {
			contentRepository.performNLSupdate(offering);
			if (offering.getAssembly() != null) {
				// A final copy is required because the anonymous Walker below captures this local.
				final IContentRepository contentRepository2 = contentRepository;
				Walker walker = new Walker() {
					public void doUnit(IContent element) throws Exception {
						IContentRepository subRep = ((IRepository) contentRepository2).getContentRepository(element);
						if (subRep != null)
							subRep.performNLSupdate(element);
					}
					
					// Returning true declares to the Walker that includes may still be unresolved
					// during this walk; every walker in this class does the same.
					protected boolean canHaveUnresolvedIncludes() {
						return true;
					}
				};
				try {
					walker.walkIncludes(offering.getAssembly());
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return Status.OK_STATUS;
	}
 	
	/**
	 * Same walk as performNLSOfferingBasedUpdate, but each element's content repository comes from
	 * getContentRepository(element), so an included unit is updated by the content repository of
	 * the repository it actually belongs to, and elements without a repository are skipped.
	 */
	public static IStatus performNLSRepositoryBasedUpdate(IOffering offering) {
		IContentRepository contentRepository = getContentRepository(offering);
		if (contentRepository != null) {
			contentRepository.performNLSupdate(offering);
			if (offering.getAssembly() != null) {
				Walker walker = new Walker() {
					public void doUnit(IContent element) throws Exception {
						IContentRepository subRep = RepositoryUtils.getContentRepository(element);
						if (subRep != null)
							subRep.performNLSupdate(element);
					}
					
					protected boolean canHaveUnresolvedIncludes() {
						return true;
					}
				};
				try {
					walker.walkIncludes(offering.getAssembly());
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Appends the content's relative location to its repository's location; content without a
	 * repository gives null, and a null content throws.
	 */
	public static ICicLocation getFullyQualifiedPath(IContent content) {
		if (content.getRepository() != null)
			return content.getRepository().getLocation().append(content.getLocation());
		else
			return null;
	}

	
	/**
	 * Returns the file names of the assemblies and shareable units included by the given IContent.
	 * This can return an empty String array if there is no data.  It never returns a null object.
	 */
	public static String[] getShareableEntityFiles(IContent content) {

		// Filled by the walker in visit order, with one entry per assembly or shareable unit
		// visit.
		final List files = new ArrayList();
		Walker walker = new Walker() {
			public void doAssembly(IAssembly assembly) {
				files.add(Writer.getFileName(assembly));
			}
			public void doShareableUnit(IShareableUnit su) {
				files.add(Writer.getFileName(su));
			}
			protected boolean canHaveUnresolvedIncludes() {
				return true;
			}
		};

		// A failing walk is only traced, and the names gathered before the failure are still
		// returned, so the array can be partial but is never null.
		try {
			walker.walkIncludes(content);
		} catch (InvocationTargetException e) {
			ComIbmCicCommonCorePlugin.getTrace().catching(e.getTargetException());
		}
		return (String[]) files.toArray(new String[files.size()]);		
	}
	
	/**
	 * The Writer call is chosen by checking IOffering first, then IFix, then the generic write.
	 * The status is always OK, and write failures surface as IOException.
	 */
	public static IStatus writeToFile(IContent content, File output) throws IOException {
		if (content instanceof IOffering )
			Writer.writeOffering((IOffering)content, output);
		else if (content instanceof IFix)
			Writer.writeFix((IFix)content, output);
		else			
			Writer.write(content, output);
		return Status.OK_STATUS;
	}

	
	/**
	 * Same dispatch as writeToFile; this variant declares no checked exception and always returns
	 * OK.
	 */
	public static IStatus writeToStream(IContent content, OutputStream output) {
		if (content instanceof IOffering )
			Writer.writeOffering((IOffering)content, output);
		else if (content instanceof IFix)
			Writer.writeFix((IFix)content, output);
		else			
			Writer.write(content, output);
		return Status.OK_STATUS;
	}
	
	
	
	/**
	 * Returns the ContentRepository object associated with a given file path.
	 * @param path The path to obtain the ContentRepository object for.
	 * 
	 * @return the content repository, or null if it could not be added
	 */
	public static IContentRepository getContentRepository(String path) {
		// The path is taken as a local file location, and its ending picks both the repository
		// type and how name and location are built.
		ICicLocation fqLocation = new CicFileLocation(path);
		IRepositoryInfo subRepositoryInfo = null;
		AbstractBaseRepository rep = null;

		try {			
			if (path.endsWith(CicConstants.getJarFileDotExt())) {
				// For an archive, the name is the file name with its last extension replaced by
				// .offering, for example foo.jar gives foo.offering, and the location is the
				// archive file itself.
				subRepositoryInfo =
					RepositoryGroup.getDefault().createRepositoryInfo(
						new StringBuilder().append(fqLocation.getName().substring(
							0,
							fqLocation.getName().lastIndexOf('.')))
							.append(".offering")
							.toString(),
						"ContentJar2",
						"0.0.0.1",
						fqLocation,
						null);
				rep = ContentJar2Repository.createRepositoryObject(subRepositoryInfo);
			} else if (path.endsWith(CicConstants.getZipFileDotExt())) {
				// A path ending in the zip extension gets the same naming rule and is read
				// through ContentJar2Repository as well.
				subRepositoryInfo =
					RepositoryGroup.getDefault().createRepositoryInfo(
						new StringBuilder().append(fqLocation.getName().substring(
							0,
							fqLocation.getName().lastIndexOf('.')))
							.append(".offering")
							.toString(),
						"ContentJar2",
						"0.0.0.1",
						fqLocation,
						null);
				rep = ContentJar2Repository.createRepositoryObject(subRepositoryInfo);
			} else {
				// Any other path is treated as a file inside a directory: the file name becomes
				// the repository name and the parent directory, from removeLastSegment, becomes
				// the location read by ContentElementRepository.
				subRepositoryInfo =
					RepositoryGroup.getDefault().createRepositoryInfo(
						fqLocation.getName(),
						"ContentElementRepository",
						"0.0.0.1",
						fqLocation.removeLastSegment(), null);
				rep = ContentElementRepository.createRepositoryObject(subRepositoryInfo);
			}
			
			// The repository object is returned only if it registers successfully; a failed
			// registration gives null, and any Throwable thrown along the way, Errors included, is
			// printed and also gives null.
			if (!rep.addExistingRepository().isOK()) {
				return null;
			}
			
			return (IContentRepository) rep;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * The string holds serialized repository infos separated by semicolons, added one by one
	 * without priority-based location. The first failed add returns false, and infos added before
	 * it stay in the group; an empty string has no tokens and returns true.
	 */
	public static boolean addExistingRepository(
		IRepositoryGroup destGroup,
		String serializeRepositoryInfo) {
			for (StringTokenizer st = new StringTokenizer(serializeRepositoryInfo, ";"); st.hasMoreTokens();) {
				String serializedRepInfo = st.nextToken();
				if (destGroup.addExistingRepository(serializedRepInfo, false) == null) {
					return false;
				}
			}
			return true;
	}
	
	public static IRepositoryInfo createRepInfoForNewRepository(File location) {
		return createRepInfoForNewRepository(location.getAbsolutePath());
	}
	
	/**
	 * Wraps the group call so that CoreException and IOException are printed and reported as a
	 * null result instead of being thrown.
	 */
	public static IRepository addExistingRepository(IRepositoryGroup group, IRepositoryInfo info, boolean findPriorityBasedLocation) {
		IRepository result = null;
		try {
			result = group.addExistingRepository(info, findPriorityBasedLocation);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The type follows the location string: a zip ending that is not an existing directory gives
	 * Zip, a jar ending that is not an existing directory gives Jar, and everything else,
	 * including a directory named like an archive, gives Dir. The name is always the full location
	 * string.
	 */
	public static IRepositoryInfo createRepInfoForNewRepository(String location) {
		IRepositoryInfo repInfo = null;
		CicFileLocation cicLoc = new CicFileLocation(location);
		File cicLocFile = cicLoc.toFile();
		if (cicLoc.toString().endsWith(CicConstants.getZipFileDotExt()) && !cicLocFile.isDirectory()) {
			repInfo = RepositoryGroup.getDefault().createRepositoryInfo(
				location,
				"Zip",
				"0.0.0.1",
				new CicFileLocation(location), null);
		} else if (cicLoc.toString().endsWith(CicConstants.getJarFileDotExt()) && !cicLocFile.isDirectory()) {
			repInfo = RepositoryGroup.getDefault().createRepositoryInfo(
				location,
				"Jar",
				"0.0.0.1",
				new CicFileLocation(location), null);
		} else {
			// When the location names one of the main site property files, the location object is
			// rebuilt from the path's segments instead of from the raw string; the name is still
			// the full string.
			if (RepositoryFileBasedSiteProperties.REP_MAIN_SITE_PROPERTY_FILES.contains(cicLoc.getName())) {
				repInfo = RepositoryGroup.getDefault().createRepositoryInfo(
						location,
						"Dir",
						"0.0.0.1",
						new CicFileLocation(cicLoc.getPathSegments()), null);
			} else {
				repInfo = RepositoryGroup.getDefault().createRepositoryInfo(
					location,
					"Dir",
					"0.0.0.1",
					new CicFileLocation(location), null);
			}
		}
		return repInfo;
	}
	
	public static IRepositoryInfo createRepInfoForExistingRepository(IRepositoryGroup repoSvc, String name, String type, String version, String location, String specialSettings) {
		return repoSvc.createRepositoryInfo(name, type, version, new CicFileLocation(location), specialSettings);
	}
	
	/**
	 * The location string doubles as the repository name, and type, version and special settings
	 * are passed as null.
	 */
	public static IRepositoryInfo createRepInfoForExistingRepository(IRepositoryGroup repoSvc, String location) {
		return createRepInfoForExistingRepository(repoSvc, location, null, null, location, null);
	}
	
	/**
	 * Attempts to open the existing repository at the given location.  If any serious errors are found at this point or on connection, throws CoreException.
	 * The message parameters are not used; the reported messages are built from the repository name.
	 */
	public static IRepository openExistingRepository(String unspecificMsg, String specificMsg, IRepositoryGroup group, String location, IProgressMonitor monitor) throws CoreException {
		assert location!=null && location.length()>0;

		IRepositoryInfo repInfo = createRepInfoForExistingRepository(group, location);
		return openExistingRepository(group, repInfo, monitor);
	}

	/**
	 * The group is asked whether the repository can be added before adding it, and priority-based
	 * location is always requested. On refusal, the repository's own reported status is thrown if
	 * it is an ERROR with a non-blank message; otherwise a display status built from two messages
	 * naming the repository is thrown.
	 */
	public static IRepository openExistingRepository(IRepositoryGroup group, IRepositoryInfo repInfo, IProgressMonitor monitor) throws CoreException {
		assert repInfo != null;

		IStatus status = group.canAddExistingRepository(repInfo, monitor);
		if (!status.isOK()) {
			IStatus repStatus = repInfo.getRepositoryReportedStatus();
			if (repStatus != null && repStatus.getSeverity() == IStatus.ERROR && repStatus.getMessage().trim().length() > 0) {
				throw new CoreException(repStatus);
			}
			String unspecificMsg = NLS.bind(Messages.RepositoryUtils_failedToConnectToRepositoryGenericMessage, repInfo.getName());
			String specificMsg = NLS.bind(Messages.RepositoryUtils_failedToConnectToRepository, repInfo.getName());
			IStatus displayStatus = RepositoryStatus.getDisplayStatusForCanAddExisting(unspecificMsg, specificMsg, status);
			throw new CoreException(displayStatus);
		}
		boolean findPriorityBasedLocation = true;
		IRepository repo = null;
		try {
			repo = group.addExistingRepository(repInfo, findPriorityBasedLocation);
		} catch (IOException e) {
			// rep object creation failed
			status = Statuses.ERROR.get(e, Messages.RepositoryUtils_failedToConnectToRepository, new Object[] {repInfo.getName()});
			// An IOException while adding is turned into an error status naming the repository, so
			// callers only deal with CoreException.
			throw new CoreException(status);
		}

		return repo;
		
	}
	
	/**
	 * If the default group already holds a matching repository, its status is refreshed and its
	 * reported status is copied into repInfo, and a non-OK status removes it from the group.
	 * Otherwise the status from canAddExistingRepository is returned unchanged when not OK; a null
	 * add gives an error multistatus with an empty message, and a successful add gives an empty
	 * multistatus.
	 */
	public static IStatus addRepositoryOrRefreshStatus(IRepositoryInfo repInfo, IProgressMonitor monitor) {
		IRepository rep = RepositoryGroup.getDefault().findRepository(repInfo);
		IStatus status = null;
		if (rep == null) {
			try {
				status = RepositoryGroup.getDefault().canAddExistingRepository(repInfo, monitor);
				if (status.isOK()) {
					rep = RepositoryGroup.getDefault().addExistingRepository(repInfo, false);
					if (rep == null) {
						status = Statuses.ST.createMultiStatus(
								IStatus.ERROR,
								-1,
								new IStatus[0],
								null,
								"", //$NON-NLS-1$
								new Object[0]);
					} else {
						status = Statuses.ST.createMultiStatus();
					}
				}
			} catch (Exception e) {
				// Any exception, runtime ones included, becomes a multistatus with code -1 and an
				// empty message carrying the exception.
				status = Statuses.ST.createMultiStatus(-1, e, "", new Object[0]); //$NON-NLS-1$
			}
		} else {
			status = rep.getStatus(true, monitor);
			repInfo.setRepositoryReportedStatus(rep.getRepositoryInfo().getRepositoryReportedStatus());
			if (!status.isOK()) {
				RepositoryGroup.getDefault().removeRepository(rep);
			}
		}

		return status;
	}	
	
	/**
	 * Adds the given inner repository to the group.
	 * 
	 * @throws CoreException if the repository cannot be added
	 */
	public static IRepository addSpecificInnerRepository(
			IRepositoryGroup group,
			IRepositoryInfo repInfo,
			boolean findPriorityBasedLocation,
			IProgressMonitor monitor) throws CoreException {
		assert group != null;
		assert repInfo != null;
		// The type must be set and non-empty before the group is asked.
		assert repInfo.getType() != null && repInfo.getType().length() > 0;
		
		try {
			IStatus status = group.canAddExistingRepository(repInfo, monitor);
			// matches is true when the severity is ERROR or CANCEL; warnings and infos are logged
			// and adding goes on.
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new CoreException(status);
			} else {
				log.statusNotOK(status);
			}
			
			//at this point it is known that the repo can be added
			IRepository repo = group.addExistingRepository(repInfo, findPriorityBasedLocation);
			if(repo==null)
			{
				IStatus errorStatus = Statuses.ERROR.get(6023, Messages.Repo_CantAddExistingRepositoryBadInnerRepository, new Object[] {repInfo.getLocationStr()});
				throw new CoreException(errorStatus);
			}
			
			return repo;
		} catch (CoreException e) {
			// Both the CoreException thrown above and any from the group are re-wrapped under the
			// same 6023 message naming the location, with the original status added as a child, so
			// callers always see the same top-level status.
			CicMultiStatus ms = RepositoryStatus.createSpecificMultiStatus(Statuses.ERROR.get(
					6023,
					Messages.Repo_CantAddExistingRepositoryBadInnerRepository,
					new Object[] {repInfo.getLocationStr()}), null);
			ms.add(e.getStatus());
			throw new CoreException(ms);
		} catch (Exception e) {
			// Any other exception becomes the cause of the same 6023 status, so only CoreException
			// leaves this method.
			IStatus status = RepositoryStatus.createSpecificMultiStatus(Statuses.ERROR.get(
					6023,
					Messages.Repo_CantAddExistingRepositoryBadInnerRepository,
					new Object[] {repInfo.getLocationStr()}), e);
			throw new CoreException(status);
		}
	}

	public static Collection findOfferings(IRepository repository, IIdentity id, IProgressMonitor progressMonitor) {
		return findOfferings(false, repository, id, progressMonitor);
	}

	/**
	 * Scans every offering the repository lists and keeps each one whose identity equals id; the
	 * result is a new list that is empty when nothing matches.
	 */
	public static Collection findOfferings(boolean includeUnavailable, IRepository repository, IIdentity id, IProgressMonitor progressMonitor) {
		List result = new ArrayList();
		List offerings = repository.getAllOfferings(includeUnavailable, progressMonitor);
		for (Iterator offeringIterator = offerings.iterator(); offeringIterator.hasNext();) {
			IOffering offering = (IOffering) offeringIterator.next();
			if (offering.getIdentity().equals(id))
				result.add(offering);
		}
		return result;
	}	

	// Updates the digest in two passes, refreshing the repository in between.
	public static IStatus createNewRepositoryDigest(IRepository repository, IProgressMonitor monitor) {
		// The monitor is split into two parts, one per digest pass. The status of the pass with
		// argument 2 is ignored, and the caller gets the status of the pass with argument 1.
		SplitProgressMonitor splitMonitor = new SplitProgressMonitor(monitor, 2);
		repository.updateRepositoryDigest(2, splitMonitor.next());
		repository.refresh();
		return repository.updateRepositoryDigest(1, splitMonitor.next());
	}

	/**
	 * Attempt to create a new repository from the given location.
	 * 
	 * Creation only happens if it is necessary or possible.
	 */
	public static IRepository addOrCreateRepository(IRepositoryGroup repositoryGroup, String location) {		
		// The directory is prepared first, so the isDirectory checks in
		// createRepInfoForNewRepository see any directory created here. Failures from the group
		// are printed and give null.
		prepareDirectory(location);
		IRepositoryInfo repInfo = createRepInfoForNewRepository(location);
		
		IRepository result = null;
		try {
			result = repositoryGroup.addOrCreateRepository(repInfo);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static IRepository addOrCreateRepository(IRepositoryGroup repositoryGroup, File location) {		
		return addOrCreateRepository(repositoryGroup, location.getAbsolutePath());		
	}	
	
	/**
	 * URL strings are skipped. For a local path ending in the zip or jar extension that is not an
	 * existing directory, only the parent directories are created; any other path is itself
	 * created as a directory. For example, /tmp/r/site.zip creates /tmp/r, and /tmp/r/site creates
	 * /tmp/r/site. mkdirs results are ignored.
	 */
	public static void prepareDirectory(String location) {
		if (!FileURLUtil.isURLString(location, true)) { //otherwise it is downloadable!
			CicFileLocation loc = new CicFileLocation(location);
			File locFile = loc.toFile();
			if (loc.getName().endsWith(CicConstants.getZipFileDotExt()) && !locFile.isDirectory()) {
				locFile.getParentFile().mkdirs();
			} else if (loc.getName().endsWith(CicConstants.getJarFileDotExt()) && !locFile.isDirectory()) {
				locFile.getParentFile().mkdirs();
			} else {
				locFile.mkdirs();
			}
		}
	}
	
	/**
	 * Adds the given repository to the default repository group.
	 */
	public static IRepository addOrCreateRepositoryToDefaultGroup(String location) {
		return addOrCreateRepository(RepositoryGroup.getDefault(), location);
	}

	/**
	 * Return a Dir repository if the given location is a folder and the
	 * zip or jar repository if it has a file extension matching an archive type.
	 * If the repository cannot be created deliver null.
	 * 
	 * @param location - the repository location
	 * @return the appropriate repository for this type of location or null
	 */
	public static IRepository obtainStandaloneRepository(File location) {
		// Unlike addOrCreateRepository, no group is involved: the descriptor that matches the
		// chosen type builds the repository object directly, and CoreException or IOException give
		// null.
		prepareDirectory(location.getAbsolutePath());
		IRepositoryInfo repInfo = createRepInfoForNewRepository(location);
		RepositoryDescriptor descr = repInfo.getRepositoryDescriptor();
		
		try {
			return descr.createInitializedExistingOrNewRepositoryObject(repInfo, true);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Return the real repository used whether repo is a repo reference or already the repository
	 * we want.
	 */
	public static IRepository getRawRepository(IRepository repository) {
		// A null repository gives null. Otherwise the reference's target is taken, and if it is a
		// MemoryRepositoryCacheHandler, exactly one level of that wrapper is removed. The
		// reference must be an IRepositoryRef, or the cast throws.
		IRepository actualRepository = null;
		if ( repository != null ) {
			IRepositoryRef ref = (IRepositoryRef)repository.getRepositoryReference();
			actualRepository = ref.getRepository();
			if ( actualRepository instanceof MemoryRepositoryCacheHandler) {
				MemoryRepositoryCacheHandler rep = (MemoryRepositoryCacheHandler) actualRepository;
				actualRepository = rep.getRepository();
			}
		}
		return actualRepository;
	}
}
