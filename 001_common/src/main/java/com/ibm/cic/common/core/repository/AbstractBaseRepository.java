package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.downloads.DefaultDownloader;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.internal.repository.RepositoryRef;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.model.CicFactory;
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
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.Walker;
import com.ibm.cic.common.core.model.internal.CicResolver;
import com.ibm.cic.common.core.model.internal.IFixInternal;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.repository.listeners.IRepositoryPropertyEventListener;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventClear;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentAddRemove;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentChanged;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentListAdd;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventFileAdded;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventName;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventOpen;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventProperty;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventRepositoryCreated;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventWritable;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
* Class provides the basic implementation of an {@link IRepository}.
* This is a working implementation for the IRepository and it is ready to be extended.
* It will be complemented with repository operations and handled events
*/

public abstract class AbstractBaseRepository implements IRepository, IRepositoryPropertyEventListener {
	/** The repository General Information data */
	private IRepositoryInfo m_repositoryInfo;

	private IRepositoryIdentity m_identityWrapper;

	/** The listeners list - using repository properties changes */
	private final Set<IRepositoryPropertyEventListener> m_listeners = new HashSet<IRepositoryPropertyEventListener> ();

	/** The repository reference */
	private IRepository m_repositoryRef = null;

	/** The repository type */
	private final String m_repositoryType;

	/** The repository version as a string */
	private final String m_repositoryVersion;

	/** The repository status (OK by default) */
	private IStatus m_repositoryStatus = Status.OK_STATUS;

	/** The Trace of the sent events */
	private final static CicCommonCoreTrace m_sendEventTrace = new CicCommonCoreTrace (ComIbmCicCommonCorePlugin.getDefault (),
		CicCommonCoreDebugOptions.REPOSITORY_EVENT_SEND);

	/** The Trace of the received events */
	private final static CicCommonCoreTrace m_recvEventTrace = new CicCommonCoreTrace (ComIbmCicCommonCorePlugin.getDefault (),
		CicCommonCoreDebugOptions.REPOSITORY_EVENT_RECEIVE);

	/** The repository properties instance */
	private RepositorySiteProperties m_siteProperties;

	/** The downloader */
	private IDownloader m_downloader = null;

	/** The repository is writeable */
	private boolean m_writeable = true;

	private final static Logger log = Logger.getLogger(AbstractBaseRepository.class);

	/**
	* Constructor.
	* Creates a new AbstractBaseRepository with the given repository type and version
	* @param repType  repository type of the repository
	* @param repVersion  repository version of the repository
	*/
	public AbstractBaseRepository (String repType, String repVersion) {
		m_repositoryType = repType;
		m_repositoryVersion = repVersion;
		m_siteProperties = new RepositorySiteProperties ();
	}

	/**
	* Initializes the repository object with the given repository information.
	* Given repInfo must not be null.
	* The 'type' and the 'version' from the repInfo can be null; if set, they must match
	* the type and version of this repository object. A location must be provided.
	* If a read-only repository is requested, the repository is set as not writable.
	* @param repInfo the IRepositoryInfo to be set
	* @return OK_STATUS if everything done correctly. Error status if something could not be initialized
	*/
	public IStatus initializeRepository (IRepositoryInfo repInfo, IProgressMonitor progressMonitor) {
		String requestedType = repInfo.getType ();

		//Verify the type to be initialized with
		if ((requestedType != null) && !requestedType.equals (m_repositoryType)) {
			return RepositoryStatus.ST_ERROR_UNSUPPORTED_REPOSITORY_TYPE;
		}
		//Verify the version to be initialized with
		String requestedVer = repInfo.getVersion ();
		if ((requestedVer != null) && !requestedVer.equals (m_repositoryVersion)) {
			return RepositoryStatus.ST_ERROR_UNSUPPORTED_REPOSITORY_TYPE_VERSION;
		}
		// An empty location string counts the same as a missing location.
		if ((repInfo.getLocation () == null) || (repInfo.getLocation ().toString ().length () == 0)) {
			return RepositoryStatus.ST_ERROR_REPOSITORY_LOCATION_IS_NOT_PROVIDED;
		}
		// Type, version and location have been checked at this point, so the info is stored only
		// when it is valid. A failed call leaves the previous info and the writable flag
		// unchanged.
		m_repositoryInfo = repInfo; // != null
		if (m_repositoryInfo.isReadOnlyRepositoryRequested ()) {
			setWritable (false);
		}
		// The downloader is created after the info is stored, because it reads the read-only flag
		// from that info.
		setDownloader ();
		return Status.OK_STATUS;
	}

	protected void setDownloader () {
		setDownloader (new DefaultDownloader (m_repositoryInfo.isReadOnlyRepositoryRequested ()));
    }

	public IRepositoryInfo getRepositoryInfo () {
		return m_repositoryInfo;
	}

	/**
	* @see IRepository#serializeRepositoryInfo()
	*/
	public String serializeRepositoryInfo() {
    	RepositoryInfo repoInfo = (RepositoryInfo)m_repositoryInfo;
    	Map customMap = new HashMap();
		setSerializeRepositoryInfoCustomMap(customMap);
		return repoInfo.serializeCustom(customMap);
	}

	/**
	 * @param customMap the custom entries used when serializing the repository info;
	 * sub classes may override to fill it differently
	 */
	protected void setSerializeRepositoryInfoCustomMap (Map customMap) {
    	RepositoryContext.getInstance ().setSerializeRepositoryInfoCustomMap(customMap);
	}

	/**
	* Get the location as string
	* @return the string representing the location, or null if there is no location
	*/
	public String getLocationStr () {
		ICicLocation cicloc = this.getLocation ();
		String loc = (cicloc != null) ? cicloc.toString () : null;
		return loc;
	}

	/**
	* Returns the base location of this repository, or null if no repository info is set
	* @return CicLocation
	*/
	public ICicLocation getLocation () {
		if (getRepositoryInfo () != null) {
			return getRepositoryInfo ().getLocation ();
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#getUserNames()
	 */
	public UserNames getUserNames () {
		return new UserNames (getName () , getLocationStr ());
	}

	/**
	 * Updates repository info with current type and version data if not already set
	 */
	protected void updateRepositoryInfo (IRepositoryInfo repInfo) throws CoreException, IOException {
		//If type was not set, we could set it using this repository type
		if (m_repositoryInfo.getType () == null) {
			m_repositoryInfo.setType (m_repositoryType);
		}
		//If version was not set, we could set it using this repository version
		if (m_repositoryInfo.getVersion () == null) {
			m_repositoryInfo.setVersion (m_repositoryVersion);
		}
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof IRepository) {
			if (getRepositoryInfo () != null) {
				// Equality depends only on the repository info, so two distinct repository objects
				// with equal info compare equal. hashCode follows the same rule.
				return getRepositoryInfo ().equals (((IRepository) obj).getRepositoryInfo ());
			}
		}
		return false;
	}

	@Override
	public int hashCode () {
		// This throws NullPointerException before initializeRepository has succeeded. By contrast,
		// equals returns false when the info is null.
		return getRepositoryInfo ().hashCode ();
	}

	/**
	 * Creates the repository if canCreateRepository is OK, stores the resulting status,
	 * updates the repository info and notifies the listeners on success.
	 * @return the IStatus which represents success or failure
	 * @throws IOException 
	 * @throws CoreException 
	 */
	IStatus createRepository () throws CoreException, IOException {
		// Creation is refused while canAddExistingRepository reports OK. By default that means
		// while the stored status is OK, so it is refused for an already existing repository.
		IStatus return_value = canCreateRepository ();
		if (return_value.isOK ()) {
			// doCreateRepository's result becomes the repository status itself. A failed creation
			// therefore leaves the repository in an error state that later calls will see.
			setStatus (doCreateRepository ());
			// This reads back the stored status, which a getStatus override may change, rather
			// than the raw result of doCreateRepository.
			return_value = getStatus (false, null);
			if (return_value.isOK ()) {
				//After creation, we know that type and version are valid
				updateRepositoryInfo (getRepositoryInfo ());
				publishEvent (new RepositoryEventRepositoryCreated (this));
			}
		}
		return return_value;
	}

	/**
	 * Adds an existing repository if canAddExistingRepository is OK, stores the status
	 * and updates the repository info.
	 * @return the IStatus which represents success or failure
	 * @throws IOException 
	 * @throws CoreException 
	 */
	IStatus addExistingRepository () throws CoreException, IOException {
		IStatus return_value = canAddExistingRepository (null);
		if (return_value.isOK ()) {
			// The OK status is stored so later getStatus calls agree with this successful check.
			setStatus (return_value);
			//After adding, we know that type and version are valid
			updateRepositoryInfo (getRepositoryInfo ());
		}
		return return_value;
	}

	/**
	 * Assigns a new unique valid Repository information. 
	 * Default implementation returns null.
	 * @param masterRepository the masterRepository to reference
	 * @return a modified version of this repository if exist, null otherwise
	 * @throws IOException 
	 * @throws CoreException 
	 */
	protected IRepository setUniqueRepositoryInfo (IRepository masterRepository ) throws IOException, CoreException {
		return null;
	}

	/**
	 * Validates the repository data
	 * @param progressMonitor the progress monitor
	 * @return the IStatus which represents success or failure, the current status by default
	 */
	public IStatus canAddExistingRepository (IProgressMonitor progressMonitor) {
		return getStatus (false, progressMonitor);
	}

	/**
	 * Returns an OK IStatus if the given repository information object 
	 * matches with the repository object
	 * 
	 * @param repInfo the passed repInfo must match the type, version and location of this repository object
	 * The 'type' and the 'version' from the repInfo could be null/not already set
	 * @return the IStatus which represents success. Error if the repository object doesn't match with the given information 
	 */
	public IStatus isRepInfoMatchingRepositoryObject (IRepositoryInfo repInfo) {
		//There is nothing to set if user provide a compatible type
		if ((repInfo.getType () != null) && !repInfo.getType ().equals (m_repositoryType)) {
			return ( Statuses.ERROR.get (6001,
					Messages.Repo_CantAddExistingRepository, new Object[0]));
		}
		if ((repInfo.getVersion () != null) && !repInfo.getVersion ().equals (m_repositoryVersion)) {
			return ( Statuses.ERROR.get (6001,
					Messages.Repo_CantAddExistingRepository, new Object[0]));
		}
		// A location is required and must equal this repository's location. A null location or a
		// different location is rejected even when the type and version match.
		if ((repInfo.getLocation () != null) && repInfo.getLocation ().equals (getLocation ()) ) {
			return Status.OK_STATUS;
		} 
		return ( Statuses.ERROR.get (6001,
				Messages.Repo_CantAddExistingRepository, new Object[0]));
	}

	/**
	* Saves the repository data in the persistent storage
	* @return the IStatus which represents success or failure
	*                RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY if the method is not
	*                implemented
	*/
	protected IStatus doCreateRepository () {
		return (RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY);
	}

	public boolean isOpen () {
		// The repository is open or not?
		if (getRepositoryInfo () != null) {
			return getRepositoryInfo ().isOpen ();
		}
		return false;
	}

	/**
	* Check if this repository is correctly initialized
	* @param reEvaluate indicates if the health of the service must be re-evaluated
	* @param progressMonitor the progress monitor
	* @return the IStatus which represents success or failure
	*/
	public IStatus getStatus (boolean reEvaluate, IProgressMonitor progressMonitor) {
		return (m_repositoryStatus);
	}

	/**
	* Sets the repository status
	*/
	protected void setStatus (IStatus a_status) {
		m_repositoryStatus = a_status;
	}

	/**
	* Returns a list of all content elements: offerings, updates, fixes,
	* shareable entities, SU fragments and installable units.
	* @param monitor an IProgressMonitor.
	* @return a list of all available content elements or an empty list if the repository is not open. Never null.
	*/
	public List getAllContentElements (IProgressMonitor monitor) {
		List return_value = new ArrayList ();
		// A closed repository gives an empty list without touching the monitor.
		if (this.isOpen ()) {
			if (monitor == null) {
				monitor = new NullProgressMonitor ();
			}
			// The total is seven units: shareable entities get 2 and each of the other five kinds
			// gets 1.
			monitor.beginTask ("", 7);
			try {
				// Every query goes through the repository reference, not this object, so a linked
				// repository set with setRepositoryReference answers instead.
				List repElements = getRepositoryReference().getAllOfferings (new SubProgressMonitor (monitor, 1));
				if (repElements != null) {
					return_value.addAll (repElements);
				}

				repElements = getRepositoryReference().getAllUpdates (null,
					null,
					new SubProgressMonitor (monitor, 1));
				if (repElements != null) {
					return_value.addAll (repElements);
				}

				repElements = getRepositoryReference().getAllFixes (new SubProgressMonitor (monitor, 1));
				if (repElements != null) {
					return_value.addAll (repElements);
				}

				repElements = getRepositoryReference().getAllShareableEntities (new SubProgressMonitor (monitor,
					2));
				if (repElements != null) {
					return_value.addAll (repElements);
				}
				
				repElements = getRepositoryReference().getAllSuFragments (new SubProgressMonitor (monitor, 1));
				if (repElements != null) {
					return_value.addAll (repElements);
				}

				repElements = getRepositoryReference().getAllIus (new SubProgressMonitor (monitor, 1));
				if (repElements != null) {
					return_value.addAll (repElements);
				}
			} finally {
				monitor.done ();
			}
		}
		return return_value;
	}

	public void setOpen (boolean isOpen) {
		//only send a changed event if it has to be different
		if (isOpen != getRepositoryInfo ().isOpen ()) {
			getRepositoryInfo ().setOpen (isOpen);
			publishEvent (new RepositoryEventOpen (this, isOpen));
		}
	}

	public IInstallableUnit findInstallableUnit (IIdentity id,
			Version version,
			IProgressMonitor progressMonitor) {
		List ius = getAllIus (progressMonitor);
		Iterator I = ius.iterator ();
		IInstallableUnit iu = null;
		while (I.hasNext ()) {
			iu = (IInstallableUnit)I.next ();
			if ((iu.getIdentity ().equals (id)) &&
				(iu.getVersion ().equals (version))) { // found
				return iu;
			}
		}
		return null;
	}

	public IOffering findOffering (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return findOffering (false, id, version, progressMonitor);
	}

	public IOffering findOffering (boolean includeUnavailable,
			IIdentity id,
			Version version,
			IProgressMonitor progressMonitor) {
		List offerings = getAllOfferings (includeUnavailable, progressMonitor);
		Iterator I = offerings.iterator ();
		IOffering offering = null;
		while (I.hasNext ()) {
			offering = (IOffering)I.next ();
			if ((offering.getIdentity ().equals (id)) &&
				(offering.getVersion ().equals (version))) { // found
				return offering;
			}
		}
		return null;
	}
	public IOffering findUpdate (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return findUpdate (false, id, version, progressMonitor);
	}

	public IOffering findUpdate (boolean includeUnavailable,
			IIdentity id,
			Version version,
			IProgressMonitor progressMonitor) {
		List updates = getAllUpdates (includeUnavailable, null, null, progressMonitor);
		Iterator I = updates.iterator ();
		IOffering update = null;
		while (I.hasNext ()) {
			update = (IOffering)I.next ();
			if ((update.getIdentity ().equals (id)) &&
				(update.getVersion ().equals (version))) { // found
				return update;
			}
		}
		return null;
	}

	public IFix findFix (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		return findFix (false, id, version, progressMonitor);
	}
	
	public IFix findFix(boolean includeUnavailable, IIdentity id,
			Version version, IProgressMonitor progressMonitor) {
		List fixes = getAllFixes (includeUnavailable, progressMonitor);
		Iterator I = fixes.iterator ();
		IFix fix = null;
		while (I.hasNext ()) {
			fix = (IFix)I.next ();
			if ((fix.getIdentity ().equals (id)) &&
				(fix.getVersion ().equals (version))) { // found
				return fix;
			}
		}
		return null;
	}

	public IShareableEntity findShareableEntity (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		// With a null tolerance, this returns the first exact id and version match in the order of
		// getAllShareableEntities, which puts assemblies before shareable units.
		List sEntities = getShareableEntities (id, version, null, progressMonitor);
		if (!sEntities.isEmpty ()) {
			return (IShareableEntity)sEntities.get (0);
		}
		return null;
	}

	public List getShareableEntities (IIdentity id,
			Version version,
			VersionRange tolerance,
			IProgressMonitor progressMonitor) {
		ArrayList return_value = new ArrayList ();
		List sEntities = getAllShareableEntities (progressMonitor);
		Iterator I = sEntities.iterator ();
		while (I.hasNext ()) {
			IShareableEntity se = (IShareableEntity)I.next ();
			// Did the caller specify an id and it didn't match this ae
			if (((id != null) && !se.getIdentity ().equals (id)) ||
			// Did the caller specify a version and it didn't match this
			// ae
				((version != null) && !se.getVersion ().equals (version)) ||
			// Did the caller supply a tolerance and the ae isn't included
			// in the
			// version tolerance?
				((tolerance != null) && !tolerance.isIncluded (se.getVersion ()))) {
				continue; // skip this one
			}
			return_value.add (se);
		}
		return return_value;
	}

	public IAssembly findAssembly (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		List sEntities = getAllAssemblies (progressMonitor);
		IAssembly return_value = null;
		Iterator I = sEntities.iterator ();
		while (I.hasNext () && (return_value == null)) {
			//If not same identity, then not a matching profile
			return_value = (IAssembly)I.next ();
			if (!return_value.getIdentity ().equals (id) ||
			//If not same version, then not a matching profile
				!return_value.getVersion ().equals (version)) {
				return_value = null;
			}
		}
		return return_value;
	}

	public IShareableUnit findShareableUnit (IIdentity id, Version version, IProgressMonitor progressMonitor) {
		List sEntities = getAllSus (progressMonitor);
		IShareableUnit return_value = null;
		Iterator I = sEntities.iterator ();
		while (I.hasNext () && (return_value == null)) {
			//If not same identity, then not a matching profile
			return_value = (IShareableUnit)I.next ();
			if (!return_value.getIdentity ().equals (id) ||
			//If not same version, then not a matching profile
				!return_value.getVersion ().equals (version)) {
				return_value = null;
			}
		}
		return return_value;
	}
	
	public ISuFragment findSuFragment (IIdentity id, Version version,
			IProgressMonitor progressMonitor)
	{
	    List<ISuFragment> fragments = getAllSuFragments (progressMonitor);
	    for (ISuFragment fragment : fragments) {
	        if (fragment.getIdentity ().equals (id)) {
	            // A null version matches any version of the fragment; the first one with the
	            // identity wins.
	            if (version == null || fragment.getVersion ().equals (version)) {
	                return fragment;
	            }
	        }
	    }
	    return null;
	}
	
	public List getAllShareableEntities (IProgressMonitor progressMonitor) {
		// This adds to the list returned by getAllAssemblies. The default Collections.EMPTY_LIST
		// is immutable, so addAll throws UnsupportedOperationException if shareable units exist
		// while assemblies are not overridden.
		List sEntities = getAllAssemblies (progressMonitor);
		sEntities.addAll (getAllSus (progressMonitor));
		return sEntities;
	}

	/**
	* Initializes the given element: <br>
	* - the relative location is set if the element has none<br>
	* - the repository reference is set on the element and its includes if it has no repository<br>
	* @param contElement the IContent to process
	* @param a_relativeLocation the relative location
	*/
	protected void initializeExtModel (IContent contElement, ICicLocation a_relativeLocation) {
		if (contElement != null) {
			if (contElement.getLocation () == null) {
				contElement.setLocation (a_relativeLocation);
			}
			if (contElement.getRepository () == null) {
				setRepository (contElement);
			}
		}
	}

	private void setRepository (IContent elem) {
		if (elem != null) {
			Walker walker = new Walker () {
				public void doUnit (IContent element) throws Exception {
					// Every element reached, including ones whose includes are unresolved, is
					// pointed at the repository reference rather than this object. That matches
					// how belongsToThis compares by reference.
					element.setRepository (AbstractBaseRepository.this.getRepositoryReference ());
				}
				protected boolean canHaveUnresolvedIncludes () {
					return true;
				}
			};
			try {
				walker.walkIncludes (elem);
			} catch (InvocationTargetException e) {
				// A failure while walking is only printed. Elements already visited keep the
				// repository that was set on them.
				e.printStackTrace ();
			}
		}
	}

	/**
	* Provides the name used to designate the repository, taken from the repository info.
	* @return an string
	*/
	public String getName () {
		return ((getRepositoryInfo ().getName ()));
	}

	public boolean isWritable () {
		return m_writeable;
	}

	/**
	* Sets the given name to the repository
	* @param name the name to be set
	*/
	public void setName (String name) {
		// name must be non-null. An event is sent only when the name really changes.
		if (!name.equals (getName ())) {
			getRepositoryInfo ().setName (name);
			publishEvent (new RepositoryEventName (this, name));
		}
	}

	/**
	* Sets the repository writable
	* @param writable whether the repository is writable
	*/
	protected void setWritable (boolean writable) {
		if (writable != m_writeable) {
			m_writeable = writable;
			publishEvent (new RepositoryEventWritable (this, m_writeable));
		}
	}
	
	/**
	* Publishes the given event to all registered listeners
	*/
	protected void publishEvent (RepositoryEventProperty event) {
		if (m_sendEventTrace.enabled) {
			// Both the send trace and the per-listener delivery lines are written to the send
			// trace; delivery lines appear only when the receive trace is enabled.
			m_sendEventTrace.println ("SENT:" + event.toString ());
		}

		// Listeners are called synchronously, in HashSet order, which is unspecified. A listener
		// that registers or unregisters during delivery will make this loop throw
		// ConcurrentModificationException.
		for (IRepositoryPropertyEventListener listener : m_listeners) {
			if (m_recvEventTrace.enabled) {
				m_sendEventTrace.println ("DELIVERING " + event.toString () + " TO:'" +
					listener.getClass ().getName () + "#repositoryPropertyEventOccurred()'");
			}
			listener.repositoryPropertyEventOccurred (event);
		}
	}

	public void refresh () {
		getSiteProperties ().clear ();
		//re-evaluate the status
		getStatus (true, null);
	}

	/**
	* Indicates to the repository to re-read the passed content element
	* @param content in the repository to be refreshed
	* @return the up to date or null if it doesn't exist
	*/
	public IContent refreshContent (IContent content) {
		IContent return_value = content;
		if (content != null && this.isOpen () && this.getStatus (false, null).isOK ()) {
			// The content is looked up again by identity and version. Nothing is re-read when the
			// repository is closed or not OK; the given object is returned as is.
			return_value = findContent (content);
			if (return_value == null) {
				//No longer present in the repository
				publishEvent (new RepositoryEventContentAddRemove (this, content, false));
			} else {
				publishEvent (new RepositoryEventContentChanged (this, return_value));
			}
		}
		return return_value;
	}

	/**
	* Provides a way for a client to register to receive repository events
	* @param listener the caller to be notified of changes
	*/
	public void registerListener (IRepositoryPropertyEventListener listener) {
		m_listeners.add (listener);
	}

	/**
	* Provides a way for a client to un-register to receive repository events
	* @param listener the caller to be notified of changes
	*/
	public void unregisterListener (IRepositoryPropertyEventListener listener) {
		m_listeners.remove (listener);
	}
	
	public IContent addContent (IContent content) throws IOException {
		IContent return_value = null;
		//1. Verify state / previous validations
		if ((content != null) && canAddContent () && (findContent (content) == null)) {
			//2. do the job
			if (doAddContent (content).isOK ()) {
				//3. notify
				return_value = findContent (content);
				if (return_value != null) {
					publishEvent (new RepositoryEventContentAddRemove (this, return_value, true));
				}
			}
		}
		return return_value;
	}
	
	protected IStatus doAddContent (IContent content) throws IOException {
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED;
	}
	
	/**
	 * Returns the 'existing' root content element 
	 */
	protected IContent findContent (IContent content) {
		if (content instanceof IOffering) {
			// Offerings are split into updates and plain offerings, because each kind is searched
			// in its own list.
			if (UpdateOfferingUtils.isUpdate (content)) {
				return findUpdate (content.getIdentity(), content.getVersion(), null);
			} else {
				return findOffering (content.getIdentity(), content.getVersion(), null);
			}
		} else if (content instanceof IFix) {
			return findFix (content.getIdentity(), content.getVersion(), null);
		} else if (content instanceof IAssembly) {
			return findAssembly (content.getIdentity(), content.getVersion(), null);
		} else if (content instanceof IShareableUnit) {
			return findShareableUnit (content.getIdentity(), content.getVersion(), null);
		} else if (content instanceof ISuFragment) {
			return findSuFragment (content.getIdentity(), content.getVersion(), null);
		} else if (content instanceof IInstallableUnit) {
			return findInstallableUnit (content.getIdentity(), content.getVersion(), null);
		}
		return null;
	}

	/**
	 * It returns true if the following conditions are accomplished:
	 * 			- isOpen
	 * 			- isWritable
	 * 			- getStatus(true) is OK // re-evaluated
	 * 			- canStoreMetadata
	 * @return true if content elements can be added to this repository
	 */
	private boolean canAddContent () {
		// The status is re-evaluated, and getStatus(true) is called on every add, save and delete.
		if (this.isOpen () && this.isWritable () && this.getStatus (true, null).isOK ()) {
			if (canStoreMetadata ()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if IContent belongs to the current repository -by repository reference-
	 * @return true if this content element is from this repository
	 */
	private boolean belongsToThis (IContent content) {
		IRepository repo = content.getRepository ();
		// Repositories are compared by reference identity on their reference objects, not by
		// equals, so an equal but distinct repository does not count.
		if ((repo != null) && (repo.getRepositoryReference () == this.getRepositoryReference ())) {
			return true;
		}
		return false;
	}
	
	public IStatus saveContent (IContent content) throws IOException {
		IStatus return_value = RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED;
		//1. Verify state / previous validations
		if ((content != null) && canAddContent () && belongsToThis (content)) {
			//2. Do the job
			return_value = doSaveContent (content);
		}
		return return_value;
	}
	
	protected IStatus doSaveContent (IContent content) throws IOException {
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED;
	}

	public IStatus addContent (List contentList) throws IOException {
		if (contentList == null) {
			return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED;
		} else if (!contentList.isEmpty ()) {
			Iterator I = contentList.iterator ();
			IContent element = null;
			while (I.hasNext ()) {
				element = (IContent)I.next ();
				// The first element that cannot be added stops the loop. Elements added before it
				// stay in the repository and no list event is sent. An empty list returns OK with
				// no event.
				if (this.addContent (element) == null) {
					return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED;
				}
			}
			publishEvent (new RepositoryEventContentListAdd (this, contentList.size ()));
		}
		return Status.OK_STATUS;
	}

	/**
	* Moves the given content element from its
	* current repository into this
	* @param content the content element to move
	*/
	public IContent moveContent (IContent content) throws IOException {
		IContent return_value = null;
		if (content != null && content.getRepository () != null) {
			//1. Add
			return_value = this.addContent (content);
			if (return_value != null) {
				//2. delete
				content.getRepository ().deleteContent (content);
			}
		}
		return return_value;
	}
	
	/**
	* Deletes the given IContent element from this repository
	*/
	public IStatus deleteContent (IContent content) throws IOException {
		IStatus return_value = RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_NOT_FROM_REPOSITORY;
		//1. Verify state / previous validations
		if ((content != null) && canAddContent () && belongsToThis (content)) {
			//2. Do the job
			return_value = doDeleteContent (content);
			if (return_value.isOK ()) {
				publishEvent (new RepositoryEventContentAddRemove (this, content, false));
			}
		}
		return return_value;
	}
	
	/**
	* Does the delete content; the default implementation returns a cancel status
	* @see deleteContent for details
	*/
	protected IStatus doDeleteContent (IContent content) throws IOException {
		return Status.CANCEL_STATUS;
	}

	/**
	* @return the added IAssembly object
	* @throws IOException 
	* @return null if the IAssembly couldn't be created or already exists
	*/
	public IAssembly createAssembly (IIdentity id, Version version) throws IOException {
		IAssembly assembly = CicFactory.getInstance ().createAssembly (id, version);
		return (IAssembly)this.addContent (assembly);
	}

	/**
	* @return the added IFix object
	* @throws IOException 
	* @return null if the IFix couldn't be created or already exists
	*/
	public IFix createFix (IIdentity id, Version version) throws IOException {
		IFix fix = CicFactory.getInstance ().createFix (id, version);
		//set dependency needed for fix
		((IFixInternal)fix).setInternalOfferingId (new SimpleIdentity (id.getId () + "_offering"));
		((IFixInternal)fix).setInternalOfferingVersion (version);
		fix.setAssemblyId (new SimpleIdentity (id.getId () + "_assembly"));
		fix.setAssemblyVersion (version);
		return (IFix)this.addContent (fix);
	}

	/**
	* @return the added Offering object
	* @throws IOException 
	* @return null if the Offering couldn't be created or already exists
	*/
	public IOffering createOffering (IIdentity id, Version version) throws IOException {
		IOffering offering = CicFactory.getInstance ().createOffering (id, version);
		// The assembly id is the offering id plus "_assembly", at the same version. For example,
		// "a.b" gives "a.b_assembly".
		offering.setAssemblyId (new SimpleIdentity (id.getId () + "_assembly"));
		offering.setAssemblyVersion (version);
		return (IOffering)this.addContent (offering);
	}

	/**
	* @return the added ShareableUnit object
	* @throws IOException 
	* @return null if the ShareableUnit couldn't be created or already exists
	*/
	public IShareableUnit createSu (IIdentity id, Version version) throws IOException {
		IShareableUnit su = CicFactory.getInstance ().createShareableUnit (id, version);
		return (IShareableUnit)this.addContent (su);
	}

	/**
	* @return the added SuFragment object
	* @throws IOException 
	* @return null if the SuFragment couldn't be created or already exists
	*/
	public ISuFragment createSuFragment (IIdentity id, Version version) throws IOException {
		ISuFragment suFragment = CicFactory.getInstance ().createSuFragment (id, version);
		return (ISuFragment)this.addContent (suFragment);
	}

	/**
	* @return the added InstallableUnit object
	* @throws IOException 
	* @return null if the InstallableUnit couldn't be created or already exists
	*/
	public IInstallableUnit createIu (IIdentity id, Version version) throws IOException {
		IInstallableUnit iu = CicFactory.getInstance ().createInstallableUnit (id, version);
		return (IInstallableUnit)this.addContent (iu);
	}

	/**
	* Clears all the content elements.
	* All registered listeners are notified if the current status is OK
	* @return a status object
	*/
	public IStatus clear () {
		//1. Verify state / previous validations
		IStatus return_value = this.getStatus (false, null);
		// Nothing is removed here; only the clear event is sent, and only while the status is OK.
		if (return_value.isOK ()) { 
			//2. Do the job
			//noting to do but notify
			publishEvent (new RepositoryEventClear (this));
		}
		return return_value;
	}

	/**
	* Optionally clears all the content elements, then deletes and disposes the repository
	* as long as the status stays OK.
	* @return a status object
	*/
	public IStatus delete (boolean mustClear) {
		//1. Clear repository data
		if (mustClear) {
			// The clear result is ignored. Afterwards, delete and dispose each depend on the
			// stored status, which an override of clear or doDelete may change.
			clear ();
		}
		//2. Delete the service
		if (this.getStatus (false, null).isOK ()) {
			doDelete ();
		}
		//3. If was able to deleted then dispose
		if (this.getStatus (false, null).isOK ()) {
			dispose ();
		}
		return this.getStatus (false, null);
	}

	/**
	* Disposes the repository.
	* The default implementation does nothing.
	*/
	public void dispose () {
	}

	/**
	* Does the delete service
	*/
	protected void doDelete () {
		//do nothing in default implementation
	}

	/**
	* A subclass may override this method to determine if the repository
	* contains metadata. By default, this method simply tests whether the
	* repository contains any content elements. However, subclasses may override this
	* implementation for performance reasons.
	*/
	public boolean containsMetadata () {
		return !this.getAllContentElements (null).isEmpty ();
	}

	/**
	* A subclass should override this method to determine if the repository
	* contains artifacts. The default implementation returns true.
	*/
	public boolean containsArtifacts () {
		return true;
	}

	/**
	* Returns an input stream for the given IContent
	* @param content the IContent element
	* @return an input stream
	* @throws IOException 
	*/
	public InputStream getContentInputStream (IContent content) throws IOException {
		// The content location is treated as relative to the repository location. A content
		// element without a location throws NullPointerException.
		return getInputStream (content.getLocation ().toString ());
	}

	/**
	* Returns an input stream for the given path relative to the repository location.
	*
	* @return an input stream that may be used for the provided
	* <code>relativePath</code>.
	* @throws IOException 
	*/
	public InputStream getInputStream (String relativePath) throws IOException {
		// getLocation is null until the repository info is set, so this call requires an
		// initialized repository.
		URL contentURL = getLocation ().append (relativePath).toURL ();
		InputStream inStream = CicParserUtils.getStreamForURL (contentURL);
		return inStream;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.repository.IRepository#getRepositoryReference()
	 */
	public IRepository getRepositoryReference () {
		// Lazily created
		if (m_repositoryRef == null) {
			// The reference is created on first use and then cached. setRepositoryReference can
			// replace it, and every content element walked afterwards will point to the new value.
			m_repositoryRef = new RepositoryRef (this);
		}
		return m_repositoryRef;
	}

	/**
	 * Sets the linked repository
	 */
	public void setRepositoryReference (IRepository repository) {
		m_repositoryRef = repository;
	}

	/**
	* This method returns a boolean that describes if content of this instance can
	* be stored
	*/
	public boolean canStoreArtifacts () {
		/* default implementation returns true */
		return true;
	}

	/**
	* This method returns a boolean that describes if this instance is able to store
	* metadata.
	*/
	public boolean canStoreMetadata () {
		/* default implementation returns true */
		return true;
	}

	/**
	* Returns a list of all assemblies for the the the repository. If no
	* assembly elements are present the method returns en empty
	* list.
	*/
	public List getAllAssemblies (IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	/**
	* @return a List of all fixes. If no
	* fixes are present the method returns en empty
	* list.
	*/
	public List getAllFixes (IProgressMonitor progressMonitor) {
		return getAllFixes (false, progressMonitor);
	}

	public List getAllFixes (boolean includeUnavailable,
			IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	/**
	* Returns a list of all InstallableUnits of the the repository. If no
	* InstallableUnits are present the method returns en empty
	* list.
	*/
	public List getAllIus (IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	/**
	* Returns a list of all Offerings for the repository. If no
	* offering elements are present the method returns en empty
	* list.
	*/
	public List getAllOfferings (IProgressMonitor progressMonitor) {
		return getAllOfferings (false, progressMonitor);
	}

	public List getAllOfferings (boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}
	
	public List getAllUpdates (IIdentity offeringId,
			Version offeringVersion,
			IProgressMonitor progressMonitor) {
		return getAllUpdates (false, offeringId, offeringVersion, progressMonitor);
	}

	public List getAllUpdates (boolean includeUnavailable,
			IIdentity offeringId,
			Version offeringVersion,
			IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	public IStatus canCreateRepository () {
		//A repository can be only created if a repository does not
		//already exist at that location
		if (this.canAddExistingRepository (null).isOK ()) {
			// The repository already exists when adding it as existing would succeed, so creation
			// is refused in that case.
			return (new RepositoryStatus (RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_ALREADY_EXISTS, getLocationStr ()));
		}
		return (Status.OK_STATUS);
	}

	public String toString () {
		StringBuffer sb = new StringBuffer ();
		sb.append (getType ());
		sb.append (' ');
		sb.append (getVersion ());
		sb.append ("\n name:"); //$NON-NLS-1$
		sb.append (getName ());
		sb.append ("\n loc :"); //$NON-NLS-1$
		sb.append (getLocationStr ());
		sb.append ("\n writeable: "); //$NON-NLS-1$
		sb.append (isWritable ());
		sb.append ("; open: "); //$NON-NLS-1$
		sb.append (isOpen ());
		return (sb.toString ());
	}

	public IContentRepository getContentRepository (IContent element) {
		// The default implementation provides no separate content repository;
		// subclasses may override.
		return null;
	}

	public IStatus resolve (IOfferingOrFix element, IProgressMonitor progressMonitor) {
		// Do the actual resolution.
		//Put all elements from the repository to be resolved
		List ses = this.getAllShareableEntities (progressMonitor);
		// Resolving against an empty repository is reported as an error without calling the
		// resolver.
		if (ses.size () > 0) {
			return CicResolver.resolve (element, ses);
		}
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED;
	}
	
	/**
	 * Sets the repository properties of this repository.
	 */
	protected void setSiteProperties (RepositorySiteProperties siteProperties) {
		m_siteProperties = siteProperties;
	}

	/**
	 * Set a non null downloader for this instance
	 */
	protected void setDownloader (IDownloader a_downloader) {
		m_downloader = a_downloader;
	}

	/**
	 * Returns site properties for this repository instance.
	 * @return site properties for this repository
	 */
	public RepositorySiteProperties getSiteProperties () {
		return m_siteProperties;
	}

	/**
	 * Returns the repository's downloader, null if none was set yet
	 */
	public IDownloader getDownloader () {
		return m_downloader;
	}

	public String getType () {
		return m_repositoryType;
	}

	public String getVersion () {
		return m_repositoryVersion;
	}

	public Object getAdapter (Class adapter) {
		if (adapter == IRepositoryIdentity.class) {
			if (m_identityWrapper == null) {
				// This identity equals only itself and hashes by the identity of the owning
				// repository. Two repositories with equal repository info therefore still have
				// distinct identity objects. It is created once and the same instance is returned
				// afterwards.
				m_identityWrapper = new IRepositoryIdentity () {
						public boolean equals (Object o) {
							if (o == this) {
								return true;
							} 
							return false;
						}

						public int hashCode () {
							return System.identityHashCode (AbstractBaseRepository.this);
						}
					};
			}
			return m_identityWrapper;
		}
		// Any adapter type other than IRepositoryIdentity is handed to the platform adapter
		// manager.
		return Platform.getAdapterManager ().getAdapter (this, adapter);
	}

	public IStatus updateRepositoryDigest (int a_request, IProgressMonitor progressMonitor) {
		IStatus return_value = Status.OK_STATUS;
		RepositoryDigest rd = getSiteProperties ().getRepositoryDigest ();
		switch (a_request) {
		case 1: // create
			if (isWritable ()) {
				CicMultiStatus result = Statuses.ST.createMultiStatus ();
				generateRepositoryDigestData (result, progressMonitor);
				if (result.isOK ()) {
					return_value = getSiteProperties ().saveRepositoryDigest (null);
				} else {
					return_value = result;
				}
			} else {
				return_value = RepositoryStatus.ST_ERROR_REPOSITORY_IS_NOT_WRITABLE;
			}
			break;
		case 2: // delete
			// Delete also re-evaluates the status, unlike create. Without this-repository digest
			// data it does nothing and returns OK.
			if (isWritable () && this.getStatus (true, null).isOK ()) {
				RepositoryDigestRepositoryData rdd = rd.getThisRepositoryData ();
				if (rdd != null) {
					rdd.clearDigestInfo ();
					return_value = getSiteProperties ().deleteRepositoryDigest ();
				}
			} else {
				return_value = RepositoryStatus.ST_ERROR_REPOSITORY_IS_NOT_WRITABLE;
			}
			break;
		case 4: // load
			// The result is discarded; the call is made only for its loading side effect on the
			// digest.
			rd.getThisRepositoryData ();
			break;
		case 8: // check writability
			if (!isWritable ()) {
				return_value = RepositoryStatus.ST_ERROR_REPOSITORY_IS_NOT_WRITABLE;
			}
			break;
		default:
			// Only the request codes 1 (create), 2 (delete), 4 (load) and 8 (check writability)
			// are handled; any other value, including a combination of these bit values, ends in
			// an AssertionError rather than an error status.
			throw new AssertionError ();
		}
		return return_value;
	}
	
	public RepositoryDigestRepositoryData getRepositoryDigestData () {
		return getSiteProperties ().getRepositoryDigest ().getThisRepositoryData ();
	}

	/**
	 * <p>
	 * Extraction and storing of needed content data (offerings, updates and fixes)
	 * for the repository digest.
	 * <pre>
	 * Method preconditions:
	 * 	- status is not null
	 * </pre>
	 * <pre>
	 * Method postconditions:
	 * 	- if all content data was added then the digest data is set to use content data,
	 * 	  otherwise the failing status is added to the given status
	 * </pre>
	 */
	public RepositoryDigestRepositoryData generateRepositoryDigestData (CicMultiStatus status, IProgressMonitor pm) {
		RepositoryDigestRepositoryData return_value = this.getRepositoryDigestData ();
		// Six slices, taken in this order: offerings list, offering digests, updates list, update
		// digests, fixes list, fix digests. Each list fetch and each digest loop gets one sixth of
		// the work.
		SplitProgressMonitor spm = new SplitProgressMonitor (pm, 6);
		IStatus op_status = Status.OK_STATUS;
		return_value.addRepositoryDigestDictionaryList (this);
		//Add digest data of all offerings
		List offerings = getRepositoryReference().getAllOfferings (spm.next ());
		// The offering slice is split evenly per offering; with 4 offerings each one gets a
		// quarter of that sixth. An empty list gives a split of zero and the loop never calls
		// next.
		SplitProgressMonitor spm2 = new SplitProgressMonitor (spm.next (), offerings.size ());
		Iterator I = offerings.iterator ();
		IOffering of;
		// Stops at the first failing element. That status is also carried into the update and fix
		// loops, so none of them add anything once one element has failed.
		while (I.hasNext () && op_status.isOK ()) {
			of = (IOffering)I.next ();
			op_status = return_value.addOfferingDigestData (of, spm2.next ());
		}
		List updates = getRepositoryReference().getAllUpdates (null, null, spm.next ());
		SplitProgressMonitor spm21 = new SplitProgressMonitor (spm.next (), updates.size ());
		I = updates.iterator ();
		IOffering of1;
		while (I.hasNext () && op_status.isOK ()) {
			of1 = (IOffering)I.next ();
			op_status = return_value.addOfferingDigestData (of1, spm21.next ());
		}
		List fixes = getRepositoryReference().getAllFixes (spm.next ());
		SplitProgressMonitor spm22 = new SplitProgressMonitor (spm.next (), fixes.size ());
		Iterator I2 = fixes.iterator ();
		IFix fix;
		while (I2.hasNext () && op_status.isOK ()) {
			fix = (IFix)I2.next ();
			op_status = return_value.addFixDigestData (fix, spm22.next ());
		}
		// On failure the partly filled digest data is still returned, but setUseContentData stays
		// unset, so it is never marked as usable content data.
		if (!op_status.isOK ()) {
			status.add (op_status);
			//on error the partially generated data is returned
		} else {
			return_value.setUseContentData (true);
		}
		return return_value;
	}

	/**
	 * Actual import of a p2 repository. The event is sent by importP2Repository().
	 * @param sourceP2RepositoryFile path to the p2 repository
	 * @param monitor monitor for showing the progress
	 * @return null if source file problem, status will report other errors or OK if successful.
	 */
	protected abstract IStatus doImportP2Repository (File sourceP2RepositoryFile, IProgressMonitor monitor);
	
	/** 
	 * @see IRepository#importP2Repository(File, IProgressMonitor)
	 */
	public IStatus importP2Repository (File sourceP2RepositoryFile, IProgressMonitor monitor) {
		IStatus return_value = doImportP2Repository (sourceP2RepositoryFile, monitor);
		if( return_value != null && return_value.isOK ()) {
			// The event is sent only on OK. A null result, which means a source file problem,
			// sends no event and is passed on to the caller.
			publishEvent (new RepositoryEventFileAdded (this, sourceP2RepositoryFile.getAbsolutePath ()));
		}
		return return_value;
	}

	public void repositoryPropertyEventOccurred (RepositoryEventProperty event) {
		log.debug("Received RepositoryEventProperty event in {0}: {1}", this, event);

	}

}
