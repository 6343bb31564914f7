/*
 * Works out where each offering's service repositories live, opens them into a destination
 * repository group and then repeats for the offerings that those repositories bring in. A
 * preference map, parsed once and cached, can override the location by offering id and version
 * range, and it can also suppress the location. Otherwise the location comes from the offering's
 * own property or from a URL built from a base URL, the id and a version. Each repository opened
 * this way is tagged with the location string it came from, and unload, move and the loaded check
 * find service repositories by that tag. The cached map is dropped when the map preference changes
 * on the current preference node.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.icu.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.service.prefs.Preferences;

/**
 * Every member apart from preferenceChange is static; the listener instance exists only to clear
 * the static map cache that retrieveServiceRepositoryInfo reads.
 */
public class ServiceRepositoryUtils implements IEclipsePreferences.IPreferenceChangeListener {
    
    
    // ----------------------------------------------------
    // Helper classes
    // ----------------------------------------------------
    public interface IOpenServiceRepo {
        /**
         * repInfo's encoded service repo extracted from an
         * offering
         */
        public IRepository openServiceRepository(IRepositoryGroup destinationGroup, IOffering offering, IRepositoryInfo repInfo) throws CoreException;
    }
    
    /**
     * Immutable triple of an offering, one service repository info and a status; all three fields
     * are final and are set only by the constructor.
     */
    public static class CantAddServiceRepo {
        public final IOffering offering;
        public final IRepositoryInfo serviceRepoInfo;
        public final IStatus status;
        public CantAddServiceRepo(IOffering offering, IRepositoryInfo serviceRepoInfo, IStatus st) {
            this.offering = offering;
            this.serviceRepoInfo = serviceRepoInfo;
            this.status = st;
        }
    }
    
    /**
     * Opens a repository only when the destination group reports that the info can be added, and
     * adds it straight into that group, so later passes find it there.
     */
    public static class DefaultOpenServiceRepo implements IOpenServiceRepo {
        public IRepository openServiceRepository(IRepositoryGroup destinationGroup, IOffering offering, IRepositoryInfo repInfo) throws CoreException {
            // No progress monitor is passed to the add check.
            IStatus canAdd = destinationGroup.canAddExistingRepository(repInfo, null);
            
            if (canAdd.isOK()) {
                return RepositoryUtils.addExistingRepository(destinationGroup, repInfo, false);
            }
            else {
                // The non-OK status is wrapped so that the catch block in loadServiceRepositories
                // can copy its severity and plugin into the multi-status.
                throw new CoreException(canAdd);
            }
        }
    }


    


    
    // ----------------------------------------------------
    // Data structures
    // ----------------------------------------------------


    private static final String SEPARATOR = "~"; //$NON-NLS-1$

    /**
     * In the id or version field of a map entry, this token leaves the field null, which matches
     * any offering.
     */
    private static final String ALL = "*"; //$NON-NLS-1$
    
    /**
     * As a location, this token means a matching entry keeps the offering's own service repository
     * location instead of replacing it.
     */
    private static final String DEFAULT = "-"; //$NON-NLS-1$
    
    /**
     * As a location, this token is stored as null, so matching offerings get no service repository
     * at all.
     */
    private static final String NO = "!"; //$NON-NLS-1$

    /**
     * The listener object whose preferenceChange clears the cache shared with the static methods.
     */
    public static ServiceRepositoryUtils INSTANCE = new ServiceRepositoryUtils();
    
    /**
     * Parsed map entries in preference order; null means the map is not yet built or was cleared
     * by preferenceChange and must be parsed again.
     */
    private static Collection m_srMapData;

    /**
     * One parsed map entry; a null id or null version range matches every offering, and a null
     * location suppresses the service repository.
     */
    private static class MapElement {
        private final IIdentity m_id;
        private final VersionRange m_versionRange;
        private final String m_newServiceRepository;

        public MapElement(IIdentity id, VersionRange version, String serviceRepository) {
            m_id = id;
            m_versionRange = version;
            m_newServiceRepository = serviceRepository;
        }

        /**
         * @return IIdentity - might return null
         */
        public IIdentity id() {
            return m_id;
        }

        @Override
        public String toString() {
            return new StringBuilder("<").append(m_id).append('|').append(m_versionRange).append("|").append(m_newServiceRepository).append('>').toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * @return String - might return null - means no service repository;
         *         "-" means use the original service repository
         */
        public String getNewServiceRepository() {
            return m_newServiceRepository;
        }

        /**
         * @return VersionRange - might return null
         */
        public VersionRange version() {
            return m_versionRange;
        }
    }
    
    /**
     * Builds the cache only on the first call after a reset; if the preference manager is not
     * ready then, an empty list is cached and stays in place until preferenceChange clears it.
     */
    private static Collection getServiceRepositoryCollection() {
        if (m_srMapData == null) {
            m_srMapData = new ArrayList();
        
            
            if (CicPreferenceManager.getInstance().isReady()) {
                String[] map = CicPreferenceManager.getInstance().getStringArray(ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key());
                if (map.length > 0) {
                    for (String element : map) {
                        // Entries are positional as id~version~location, and any missing trailing
                        // field stays null; the entry "*" alone gives a null id, range and
                        // location, so it matches every offering and yields no repository.
                        StringTokenizer st = new StringTokenizer(element, SEPARATOR);
                        IIdentity id = null;
                        if (st.hasMoreTokens()) {
                            String idStr = st.nextToken().trim();
                            if (!idStr.equals(ALL)) {
                                id = new SimpleIdentity(idStr);
                            }
                        }
        
                        VersionRange verRange = null;
                        if (st.hasMoreTokens()) {
                            String verStr = st.nextToken().trim();
                            if (!verStr.equals(ALL)) {
                                verRange = new VersionRange(verStr);
                            }
                        }
        
                        String srLocation = null;
                        if (st.hasMoreTokens()) {
        	                // Example: "my.offering~[1.0.0,2.0.0)~!" matches my.offering at
        	                // versions from 1.0.0 up to but not including 2.0.0 and stores a null
        	                // location.
        	                srLocation = st.nextToken().trim();
        	                if (srLocation.equals(NO)) {
        		                srLocation = null;
        	                }
                        }
        
                        m_srMapData.add(new MapElement(id, verRange, srLocation));
                    }
                }
            }    
        }
        
        return m_srMapData;
    }

    
    // ----------------------------------------------------
    // public API
    // ----------------------------------------------------

 
    /**
     * See other method, with similar semantics 
     */
    public static IStatus loadServiceRepositoriesIfPrefIsSet(boolean includeUnavailable, Map repositoryStatus, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        // Does nothing and reports OK unless the USE_SERVICE_REPOSITORIES preference is true; a
        // null multi-status is passed so that a fresh one is created.
        if (CicPreferenceManager.getInstance().getBoolean(ICicPreferenceConstants.USE_SERVICE_REPOSITORIES.key())) {
            return loadServiceRepositories(includeUnavailable, repositoryStatus, null, destinationGroup, processedOfferings, progressMonitor);
        }
        return Status.OK_STATUS;
    }

    /**
     * See other method, with similar semantics 
     */
    public static IStatus loadServiceRepositoriesIfPrefIsSet(Map repositoryStatus, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        // Leaves out unavailable offerings when scanning opened repositories.
        return loadServiceRepositoriesIfPrefIsSet(false, repositoryStatus, destinationGroup, processedOfferings, progressMonitor);
    }
    /**
     * See other method, with similar semantics
     */
    public static IStatus loadServiceRepositoriesIfPrefIsSet(IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        // Without a status map, no per-location reported statuses are collected.
        return loadServiceRepositoriesIfPrefIsSet(null, destinationGroup, processedOfferings, progressMonitor);
    }

    public static IStatus loadServiceRepositories(Map repositoryStatus, CicMultiStatus ms, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        // Uses the default opener, which adds each repository into the destination group.
        return loadServiceRepositories(false, DEFAULT_OPEN_SERVICE_REPO, repositoryStatus, ms, destinationGroup, processedOfferings, progressMonitor);
    }
    
    public static IStatus loadServiceRepositories(boolean includeUnavailable, Map repositoryStatus, CicMultiStatus ms, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        return loadServiceRepositories(includeUnavailable, DEFAULT_OPEN_SERVICE_REPO, repositoryStatus, ms, destinationGroup, processedOfferings, progressMonitor);
    }
    public static IStatus loadServiceRepositories(IOpenServiceRepo openCallback, Map repositoryStatus, CicMultiStatus ms, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
        return loadServiceRepositories(false, openCallback, repositoryStatus, ms, destinationGroup, processedOfferings, progressMonitor);
    }
    /**
     * Stateless opener shared by every overload that takes no callback.
     */
    private static final IOpenServiceRepo DEFAULT_OPEN_SERVICE_REPO = new DefaultOpenServiceRepo();
    
    // Opens the service repositories of the given offerings, then recurses over the
    // offerings found in the newly opened repositories until none are left.
    public static IStatus loadServiceRepositories(boolean includeUnavailable, IOpenServiceRepo openCallback, Map repositoryStatus, CicMultiStatus ms, IRepositoryGroup destinationGroup, IOffering[] processedOfferings, IProgressMonitor progressMonitor) {
    	
    	// The same multi-status is handed down each recursion level, so failures from every pass
    	// collect into one result.
    	if (ms == null) {
    		ms = Statuses.ST.createMultiStatus();
    	}
    	
        // Holds only the repositories opened in this pass, so the next pass scans just their
        // offerings.
        IRepositoryGroup newGroup = new RepositoryGroup("tmp");   //$NON-NLS-1$
        
        // for each offering, load the service repositories
        for (IOffering processedOffering : processedOfferings) {
    	    String repInfoString = retrieveServiceRepositoryInfo(processedOffering);
            if (repInfoString != null && repInfoString.length() > 0) {
                // A location string may list several repositories separated by ";", and each one
                // is handled on its own; "a;b" gives two infos.
                for (StringTokenizer st = new StringTokenizer(repInfoString, ";"); st.hasMoreTokens();) { //$NON-NLS-1$
    	            String serializedRepInfo = st.nextToken();
                    IRepositoryInfo repInfo = destinationGroup.createRepositoryInfo(null,null,null,null, serializedRepInfo);
                    // Reads the JVM system property checkForMyFixes; when it is "true", each
                    // created info is marked with the same property.
                    boolean checkForMyFixes = Boolean.getBoolean("checkForMyFixes"); //$NON-NLS-1$
                    if (checkForMyFixes) {
                        repInfo.setProperty("checkForMyFixes", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                    
                    if (repInfo != null) {
                        // A repository that is already in the destination group is neither
                        // reopened nor rescanned, which ends the recursion when service
                        // repositories point at each other.
                        IRepository rep = destinationGroup.findRepository(repInfo);
                        if (rep == null) {
                            try {
                                rep = openCallback.openServiceRepository(destinationGroup, processedOffering, repInfo);
                                if (rep != null) {
                                    // The tag holds the offering's whole ";"-separated location
                                    // string, and unload, move and areServiceRepositoriesLoaded
                                    // test only for its presence.
                                    rep.getRepositoryInfo().setProperty("offering.service.repositories", repInfoString); //$NON-NLS-1$
                                    newGroup.addExistingRepository(rep, false);
                                }
                            }
                            catch (CoreException e) {
                            	IStatus canAdd = e.getStatus();
                            	// The child status keeps the failure's severity and plugin, but
                            	// its message is the repository location, and the location is also
                            	// appended to the overall message as "-location" plus a newline.
                            	ms.add(new Status(canAdd.getSeverity(), canAdd.getPlugin(), repInfo.getLocationStr()));
                                ms.setMessage(ms.getMessage() + "-" + repInfo.getLocationStr() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            // Reported statuses are gathered whether the open succeeded or failed,
                            // but only for repositories that were not already in the destination
                            // group.
                            if (repositoryStatus != null) {
                                ArrayList stat_list = new ArrayList();
                                // add the statuses to the array and eventually if the array isn't
                                // empty, store it in the repositoryStatusMap
                                if (repInfo.getRepositoryReportedStatus() != null)
                                    stat_list.add(repInfo.getRepositoryReportedStatus());
                                
                                // The property is expected to hold a CicMultiStatus, and its
                                // children are flattened into the same list.
                                CicMultiStatus substatuses = (CicMultiStatus) repInfo.getProperty("RepositoryReportedStatuses"); //$NON-NLS-1$
                                if (substatuses != null) {
                                    IStatus[] stats = substatuses.getChildren();
                                    for (IStatus stat : stats) {
                                        stat_list.add(stat);
                                    }
                                }
                                
                                if (!stat_list.isEmpty()) {
                                    // Keyed by location string, so a later repository at the same
                                    // location replaces the earlier list.
                                    repositoryStatus.put(repInfo.getLocationStr(), stat_list);
                                }
                            }
                        }
                     }
                }                        
            }
        }

        // Offerings found in the repositories opened in this pass become the input for the next
        // pass.
        List moreOfferings = newGroup.getAllOfferings(includeUnavailable, progressMonitor);
        // Only the temporary group is emptied; the opened repositories stay in whichever group the
        // callback added them to.
        newGroup.removeAllRepositories();
        if (moreOfferings.size() > 0) {
        	IOffering[] ofs = (IOffering[])moreOfferings.toArray(new IOffering[moreOfferings.size()]);
        	// Recurses until a pass opens no new repository; each level builds its own temporary
        	// group.
        	return loadServiceRepositories(includeUnavailable, openCallback, repositoryStatus, ms, destinationGroup, ofs, progressMonitor);
        }
        else {
        	return ms;
        }
	}

    /**
     * unloadServiceRepositories
     * @param targetGroup
     * 
     * Post condition: all the repositories in the current group that have come from a
     * service repository are now removed
     * 
     * @return IStatus - always OK
     */
    public static IStatus unloadServiceRepositories(IRepositoryGroup targetGroup) {
        // The result is always OK, and repositories without the tag are left in place.
        IStatus return_value = Status.OK_STATUS;
        
        // for each repositories that have come from a service repository,
        // remove it from the target group.
        // This model/design can be improved
        for (IRepository rep : targetGroup) {
            if (rep.getRepositoryInfo().getProperty("offering.service.repositories") != null) { //$NON-NLS-1$
                targetGroup.removeRepository(rep);
            }
        }
        return return_value;
    }
    
    /**
     * moveServiceRepositories
     * @param targetGroup
     * @param sourceGroup
     * 
     * Post condition: all the repositories in the source group that have come from a
     * service repository, will now be unloaded from sourcegroup and loaded into target group
     * 
     * @return IStatus - always OK
     */
    public static IStatus moveServiceRepositories(IRepositoryGroup targetGroup, IRepositoryGroup sourceGroup) {
        IStatus return_value = Status.OK_STATUS;
        
        // for each repositories that have come from a service repository,
        // add it to the target group.
        // This model/design can be improved
        for (IRepository rep : sourceGroup) {
            if (rep.getRepositoryInfo().getProperty("offering.service.repositories") != null) { //$NON-NLS-1$
                // The repository is added to the target group before it is removed from the
                // source, so it is in one of the groups at every step.
                targetGroup.addExistingRepository(rep, false);
                sourceGroup.removeRepository(rep);
            }
        }
        return return_value;
    }
    
    /**
     * areServiceRepositoriesLoaded
     * @param targetGroup
     * 
     * Post condition: returned value indicates whether any of the repositories in this
     * group have come from a service repository
     * 
     * @return boolean - true if any service repository is loaded
     */
    public static boolean areServiceRepositoriesLoaded(IRepositoryGroup targetGroup) {
        // for each repositories get repository info and query the property
        // for service group property
        for (IRepository rep : targetGroup) {
            // Stops at the first tagged repository it finds.
            if (rep.getRepositoryInfo().getProperty("offering.service.repositories") != null) { //$NON-NLS-1$
                return true;
            }            
        }
        return false;
    }
    
    public static String retrieveServiceRepositoryInfo(IOffering offering)
    {
        Collection map = getServiceRepositoryCollection();

        // Only the first matching entry counts. With entries "my.offering~*~-" and "*~*~!",
        // my.offering hits the first entry and falls through to its own property. Any other
        // offering hits the second entry and gets null.
        for (Iterator iterator = map.iterator(); iterator.hasNext();) {
            MapElement element = (MapElement) iterator.next();
            
            if ((element.id() == null  || offering.getIdentity().equals(element.id())) &&
                (element.version() == null || element.version().isIncluded(offering.getVersion()))) {
                    String location = element.getNewServiceRepository();
                    // A null location also passes this test, so a suppressing entry returns null
                    // here.
                    if (!DEFAULT.equals(location)) {
                        return location;
                    }
                    // A "-" entry stops the search, so later entries are never consulted for this
                    // offering.
                    break;
            }
        }
        
        // With no map override, the offering's own property is used when it is non-empty.
        String prop = offering.getProperties().getProperty("offering.service.repositories"); //$NON-NLS-1$
        if (prop == null || prop.length() == 0) {
            // The efdVersion property wins over the information version, and the latter is used
            // only when the property is absent.
            String version = offering.getProperties().getProperty("offering.efdVersion"); //$NON-NLS-1$
            Information information = offering.getInformation();
            if (version == null && information != null)
                version = information.getVersion();
            
            // Example: id my.offering with version 1.2 gives the base URL followed by
            // "/my.offering/1.2"; a blank or missing version leaves out the last segment.
            StringBuffer buf = new StringBuffer(CommonDef.Urls.ServiceRepositoryBaseUrl).append("/").append(offering.getIdentity().getId()); //$NON-NLS-1$
            if (version != null && version.trim().length() > 0)
                buf.append("/").append(version); //$NON-NLS-1$
            prop = buf.toString();
        }
        // The result is null only when a map entry with a null location matched; the fallback path
        // always yields a URL string.
        return prop;
    }

    
    // ----------------------------------------------------- 
    // Preference changes -
    // -----------------------------------------------------

	// Drops the cached service repository map when it changes in the current preferences
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		Preferences node = event.getNode();
		String key = event.getKey();
		// startsWith also accepts keys that extend the map key, and events without a key or node
		// are ignored.
		if (key != null && node != null && key.startsWith(ICicPreferenceConstants.SERVICE_REPOSITORY_MAP.key())) {
			Preferences defaultNode = CicPreferenceManager.getInstance().getCurrentPreferenceHandler().getPreferences();
			// Only changes on the current handler's preference node clear the cache; changes on
			// other nodes leave it unchanged.
			if (node.equals(defaultNode))
			{
				// Clearing the cache makes the next lookup parse the map again from the
				// preferences.
				m_srMapData = null;
			}
		}
	}
}
