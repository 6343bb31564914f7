/*
 * Makes an ordered set of repositories look like one IRepository. Lookup methods walk the members
 * in collection order and skip any member that is closed or whose status is not OK. The find
 * methods return the first hit, and the getAll methods merge results and drop duplicates. Adding
 * and removing members goes through a pool, which falls back to RepositoryPool.getDefault(), and
 * then through the collection, and each change publishes an add or remove event to the registered
 * group listeners. Artifact table-of-contents calls go to an inner artifact-group adapter over the
 * same members, and many write operations throw UnsupportedOperationException.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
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
import com.ibm.cic.common.core.model.internal.CicResolver;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.model.proxy.OfferingReference;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.repository.listeners.IRepositoryGroupEventListener;
import com.ibm.cic.common.core.repository.listeners.IRepositoryPropertyEventListener;
import com.ibm.cic.common.core.repository.listeners.RepositoryGroupEvent;
import com.ibm.cic.common.core.repository.listeners.RepositoryGroupEventAdd;
import com.ibm.cic.common.core.repository.listeners.RepositoryGroupEventRemove;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.FileCacheManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Because the group itself implements IRepository, callers can use it where a single repository is
 * expected. Iteration uses iterator(), which walks the collection's assigned repositories. That
 * order decides which member wins in the find methods, in getAllUpdates and in the other
 * first-wins merges.
 */
public class RepositoryGroup implements IRepositoryGroup {
	// Lazily created default repository group
	private static RepositoryGroup m_defaultRSinstance = null;
	/**
	 * May be null when the three-argument constructor gets a null pool; getPool() then fills it
	 * with the default pool on first use, so read it only through getPool().
	 */
	private IRepositoryPool m_pool;
	/**
	 * Holds membership and order; findRepository, size, moveUp, moveDown and the remove methods
	 * all delegate here.
	 */
	private final IRepositoryCollection m_repositories;
	/**
	 * Returned by both toString and getName and can be replaced by setName, so the group's display
	 * name changes with it.
	 */
	private String m_groupName;
	private static final String DEFAULT_GROUP_NAME = "defaultGroupName"; //$NON-NLS-1$
	/**
	 * Fixed values reported by getType and getVersion; the group has no repository info, location
	 * or site properties of its own.
	 */
	private static final String REPOSITORY_TYPE = "Group"; //$NON-NLS-1$
	private static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * Adapter that runs artifact table-of-contents logic over this group's members. Its
	 * getRepositories reads the live member collection on every call, so repositories added later
	 * are included. getRepository hands back the outer group.
	 */
	private final IReadArtifactRepo readArtifactGroup = new AbstractArtifactRepositoryGroup() {

		@Override
		protected Collection getRepositories() {
			return RepositoryGroup.this.getRepositories();
		}

		@Override
		public IRepository getRepository() {
			return RepositoryGroup.this;
		}
	};
	/**
	 * Raw set, so registering the same listener twice keeps one entry. registerListener admits
	 * only IRepositoryGroupEventListener instances, which publishEvent relies on when it casts
	 * each entry.
	 */
	private final HashSet m_listeners = new HashSet();
	/**
	 * Trace switches for debug output when events are sent and delivered; when a switch is
	 * disabled, no message string is built.
	 */
	private static final CicCommonCoreTrace m_sendEventTrace = new CicCommonCoreTrace(
			ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.REPOSITORY_EVENT_SEND);
	private static final CicCommonCoreTrace m_recvEventTrace = new CicCommonCoreTrace(
			ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.REPOSITORY_EVENT_RECEIVE);

	/**
	 * Lazy fallback: a null pool from the constructor is replaced by the shared default pool here,
	 * and every pool call in this class goes through this method.
	 */
	public IRepositoryPool getPool() {
		if (null == m_pool) {
			this.m_pool = RepositoryPool.getDefault();
		}
		return this.m_pool;
	}

	/**
	 * True as soon as one member is open; an empty group is never open.
	 */
	@Override
	public boolean isOpen() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	/**
	 * The same unsplit monitor goes to every member. The combined status takes the worst severity
	 * among the members' statuses, so an empty group reports OK with the group-status message.
	 */
	@Override
	public IStatus getStatus(boolean forceReEvaluation, IProgressMonitor progressMonitor) {
		MultiStatus return_value = new MultiStatus(ComIbmCicCommonCorePlugin.getPluginId(), IStatus.OK,
				Messages.Repo_GroupStatus, null);
		for (Object element : this) {
			IRepository repo = (IRepository) element;
			return_value.add(repo.getStatus(forceReEvaluation, progressMonitor));
		}
		return return_value;
	}

	/**
	 * The collection and pool are stored as given. Passing a null pool defers to the default pool;
	 * the collection is final and is used directly by most methods.
	 */
	public RepositoryGroup(String groupName, IRepositoryCollection collection, IRepositoryPool pool) {
		m_groupName = groupName;
		m_repositories = collection;
		m_pool = pool;
	}

	/**
	 * Convenience form that uses a fresh RepositoryList and the default pool.
	 */
	public RepositoryGroup(String groupName) {
		this(groupName, new RepositoryList(), RepositoryPool.getDefault());
	}

	@Override
	public String toString() {
		return m_groupName;
	}

	/**
	 * The group keeps no open flag of its own; opening or closing it sets each member, and isOpen
	 * reads the members back.
	 */
	@Override
	public void setOpen(boolean isOpened) {
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			rep.setOpen(isOpened);
		}
	}

	/**
	 * The serialized text goes to the pool's createRepositoryInfo as the special-settings
	 * argument, with every other field null, and the parsed info is then checked like any other.
	 */
	@Override
	public IStatus canAddExistingRepository(String serializedRepInfo, IProgressMonitor monitor) {
		IRepositoryInfo repInfo = createRepositoryInfo(null, null, null, null, serializedRepInfo);
		IStatus return_value = canAddExistingRepository(repInfo, monitor);
		return return_value;
	}

	/**
	 * A CoreException or IOException is printed and then yields null, the same result as when
	 * nothing could be added.
	 */
	@Override
	public IRepository addExistingRepository(String serializedRepInfo, boolean findPriorityBasedLocation) {
		IRepository return_value = null;
		IRepositoryInfo repInfo = createRepositoryInfo(null, null, null, null, serializedRepInfo);
		try {
			return_value = addExistingRepository(repInfo, findPriorityBasedLocation);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return return_value;
	}

	/**
	 * If a member already matches repInfo, that member is returned with no pool call and no event.
	 * Otherwise the pool supplies the repository, and only a non-null result is added to the
	 * collection, which fires an add event. A null repInfo returns null.
	 */
	@Override
	public IRepository addExistingRepository(IRepositoryInfo repInfo, boolean findPriorityBasedLocation)
			throws CoreException, IOException {
		IRepository return_value = null;
		if (null != repInfo) {
			return_value = findRepository(repInfo);
			if (return_value == null) {
				return_value = getPool().addExistingRepository(repInfo, findPriorityBasedLocation);
				if (null != return_value) {
					this.addRepositoryToCollection(return_value, findPriorityBasedLocation);
				}
			}
		}
		return return_value;
	}

	/**
	 * Same flow as the info-based overload, but membership is looked up by the given repository's
	 * own info before the pool is asked.
	 */
	@Override
	public IRepository addExistingRepository(IRepository repo, boolean findPriorityBasedLocation) {
		IRepository return_value = null;
		if (null != repo) {
			return_value = findRepository(repo.getRepositoryInfo());
			if (return_value == null) {
				return_value = getPool().addExistingRepository(repo, findPriorityBasedLocation);
				if (null != return_value) {
					this.addRepositoryToCollection(return_value, findPriorityBasedLocation);
				}
			}
		}
		return return_value;
	}

	/**
	 * Adds with findPriorityBasedLocation false and creates a repository only when that returns
	 * null. If the add throws, creation is not attempted and the exception propagates.
	 */
	@Override
	public IRepository addOrCreateRepository(IRepositoryInfo repInfo) throws CoreException, IOException {
		IRepository return_value = null;
		if (null != repInfo) {
			return_value = addExistingRepository(repInfo, false);
			if (return_value == null) {
				return_value = createRepository(repInfo);
			}
		}
		return return_value;
	}

	/**
	 * The pool creates the repository, and a non-null result is always added with
	 * findPriorityBasedLocation true, so new repositories get a priority-based place in the
	 * collection.
	 */
	@Override
	public IRepository createRepository(IRepositoryInfo repInfo) throws CoreException, IOException {
		IRepository return_value = getPool().createRepository(repInfo);
		if (null != return_value) {
			this.addRepositoryToCollection(return_value, true);
		}
		return return_value;
	}

	/**
	 * Searches only this group's members, not the pool, so a repository known to the pool but not
	 * assigned here returns null.
	 */
	@Override
	public IRepository findRepository(IRepositoryInfo repositoryInfo) {
		return m_repositories.findRepository(repositoryInfo);
	}

	/**
	 * Unlike findRepository, this asks the pool, so it can return descriptors for repositories
	 * outside this group.
	 */
	@Override
	public RepositoryDescriptor findRepositoryDescriptor(IRepositoryInfo rpInfo) {
		return getPool().findRepositoryDescriptor(rpInfo);
	}

	@Override
	public IRepositoryInfo createRepositoryInfo(String name, String type, String version, ICicLocation location,
			String specialSettings) {
		return getPool().createRepositoryInfo(name, type, version, location, specialSettings);
	}

	@Override
	public List<IOfferingReference> getAllOfferings(IProgressMonitor monitor) {
		return getAllOfferings(false, monitor);
	}

	/**
	 * The monitor gets one unit per member, and a skipped member still uses its unit through
	 * worked(1). Each offering is wrapped in a reference unless it already is one, and references
	 * are compared by equals through indexOf. On a duplicate, SliceUtils.isMoreApplicable decides
	 * whether the new reference replaces the old one in the same slot. On a cancel, the list just
	 * fetched is dropped and the earlier results are returned.
	 */
	@Override
	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List<IOfferingReference> return_value = new ArrayList<IOfferingReference>();
		Set recommendedOfferingIds = new HashSet();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List offerings = rep.getAllOfferings(includeUnavailable, sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator oI = offerings.iterator();
				while (oI.hasNext()) {
					IOffering offering = (IOffering) oI.next();
					IOfferingReference oRef = offering instanceof IOfferingReference ? (IOfferingReference) offering
							: new OfferingReference(offering);
					int index = return_value.indexOf(oRef);
					if (index >= 0) {
						IOfferingReference other = return_value.get(index);
						if (SliceUtils.isMoreApplicable(oRef, other)) {
							return_value.set(index, oRef);
						}
					}
					// Only the first recommended reference seen for an identity stays recommended.
					// For example, if member A yields a recommended reference with identity X and
					// member B yields a different, non-equal recommended reference with identity
					// X, the one from B is added with its flag cleared. When the offering was
					// already a reference, that change applies to the member's own object.
					if (index < 0) {
						if (oRef.isRecommended()) {
							if (false == recommendedOfferingIds.add(oRef.getIdentity())) {
								oRef.setRecommended(false);
							}
						}
						return_value.add(oRef);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	@Override
	public List getAllUpdates(IIdentity offeringId, Version offeringVersion, IProgressMonitor monitor) {
		return getAllUpdates(false, offeringId, offeringVersion, monitor);
	}

	/**
	 * Merges like getAllOfferings, but a duplicate found through contains is simply dropped, so
	 * the copy from the earlier member always wins and no applicability comparison is made.
	 */
	@Override
	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion,
			IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		Set recommendedUpdateIds = new HashSet();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List updates = rep.getAllUpdates(includeUnavailable, offeringId, offeringVersion, sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator oI = updates.iterator();
				while (oI.hasNext()) {
					IOffering update = (IOffering) oI.next();
					IOfferingReference oRef = update instanceof IOfferingReference ? (IOfferingReference) update
							: new OfferingReference(update);
					if (false == return_value.contains(oRef)) {
						if (oRef.isRecommended()) {
							if (false == recommendedUpdateIds.add(oRef.getIdentity())) {
								oRef.setRecommended(false);
							}
						}
						return_value.add(oRef);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * The group does not support unsetting update offerings.
	 */
	@Override
	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getAllFixes(IProgressMonitor monitor) {
		return getAllFixes(false, monitor);
	}

	/**
	 * First-wins merge: a fix equal to one already collected from an earlier member is skipped.
	 * Closed or non-OK members are skipped but still use their monitor unit.
	 */
	@Override
	public List getAllFixes(boolean includeUnavailable, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List fixes = rep.getAllFixes(includeUnavailable, sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator fI = fixes.iterator();
				while (fI.hasNext()) {
					IFix fix = (IFix) fI.next();
					if (false == return_value.contains(fix)) {
						return_value.add(fix);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Same first-wins merge as getAllFixes, applied to assemblies.
	 */
	@Override
	public List getAllAssemblies(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List assemblies = rep.getAllAssemblies(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator aI = assemblies.iterator();
				while (aI.hasNext()) {
					IAssembly asm = (IAssembly) aI.next();
					if (false == return_value.contains(asm)) {
						return_value.add(asm);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Same first-wins merge, applied to shareable units.
	 */
	@Override
	public List getAllSus(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List sus = rep.getAllSus(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator sI = sus.iterator();
				while (sI.hasNext()) {
					IShareableUnit su = (IShareableUnit) sI.next();
					if (false == return_value.contains(su)) {
						return_value.add(su);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Same first-wins merge, applied to fragments.
	 */
	@Override
	public List getAllSuFragments(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List sus = rep.getAllSuFragments(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator sI = sus.iterator();
				while (sI.hasNext()) {
					ISuFragment suFragment = (ISuFragment) sI.next();
					if (false == return_value.contains(suFragment)) {
						return_value.add(suFragment);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Same first-wins merge, applied to installable units.
	 */
	@Override
	public List getAllIus(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List ius = rep.getAllIus(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator iI = ius.iterator();
				while (iI.hasNext()) {
					IInstallableUnit iu = (IInstallableUnit) iI.next();
					if (false == return_value.contains(iu)) {
						return_value.add(iu);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Same first-wins merge, applied to shareable entities; resolve uses this list as its input.
	 */
	@Override
	public List getAllShareableEntities(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List ses = rep.getAllShareableEntities(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator sI = ses.iterator();
				while (sI.hasNext()) {
					IShareableEntity se = (IShareableEntity) sI.next();
					if (false == return_value.contains(se)) {
						return_value.add(se);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	@Override
	public List getAllContentElements(IProgressMonitor monitor) {
		// Same merge, but the converted monitor also gets a task name for content-element
		// collection.
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_getAllContentElements, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List contentElems = rep.getAllContentElements(sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator cI = contentElems.iterator();
				while (cI.hasNext()) {
					IContent ce = (IContent) cI.next();
					if (false == return_value.contains(ce)) {
						return_value.add(ce);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * Every for-each loop in this class iterates through here, so the members' order is the
	 * collection's assigned order at call time.
	 */
	@Override
	public Iterator<IRepository> iterator() {
		return getRepositories().iterator();
	}

	@Override
	public IOffering findOffering(IIdentity id, Version version, IProgressMonitor monitor) {
		return findOffering(false, id, version, monitor);
	}

	/**
	 * The loop condition stops at the first non-null result, and the monitor is checked for cancel
	 * after every member, skipped ones included. For example, with members [closed C, open A
	 * without the offering, open B with it], C uses one unit through worked(1), A returns null,
	 * and B's result ends the loop.
	 */
	@Override
	public IOffering findOffering(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findOffering, size());
		IOffering return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findOffering(includeUnavailable, id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	@Override
	public IOffering findUpdate(IIdentity id, Version version, IProgressMonitor monitor) {
		return findUpdate(false, id, version, monitor);
	}

	/**
	 * Same first-match search as findOffering, over each member's findUpdate.
	 */
	@Override
	public IOffering findUpdate(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findUpdate, size());
		IOffering return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findUpdate(includeUnavailable, id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	@Override
	public IFix findFix(IIdentity id, Version version, IProgressMonitor monitor) {
		return findFix(false, id, version, monitor);
	}

	/**
	 * Same first-match search, over each member's findFix.
	 */
	@Override
	public IFix findFix(boolean includeUnavailable, IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findFix, size());
		IFix return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findFix(includeUnavailable, id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * Same first-match search, over shareable entities.
	 */
	@Override
	public IShareableEntity findShareableEntity(IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findShareableEntity, size());
		IShareableEntity return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findShareableEntity(id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * Collects every match across all members, not just the first, and keeps only the first copy
	 * of equal entities.
	 */
	@Override
	public List getShareableEntities(IIdentity id, Version version, VersionRange tolerance, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_getShareableEntities, size());
		List return_value = new ArrayList();
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				List sEs = rep.getShareableEntities(id, version, tolerance, sm.newChild(1));
				if (sm.isCanceled()) {
					break;
				}
				Iterator sI = sEs.iterator();
				while (sI.hasNext()) {
					IShareableEntity se = (IShareableEntity) sI.next();
					if (false == return_value.contains(se)) {
						return_value.add(se);
					}
				}
			} else {
				sm.worked(1);
			}
		}
		return return_value;
	}

	/**
	 * First-match search for installable units.
	 */
	@Override
	public IInstallableUnit findInstallableUnit(IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findInstallableUnit, size());
		IInstallableUnit return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findInstallableUnit(id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * First-match search for assemblies.
	 */
	@Override
	public IAssembly findAssembly(IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findAssembly, size());
		IAssembly return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findAssembly(id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * First-match search for shareable units.
	 */
	@Override
	public IShareableUnit findShareableUnit(IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findShareableUnit, size());
		IShareableUnit return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findShareableUnit(id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * First-match search for fragments.
	 */
	@Override
	public ISuFragment findSuFragment(IIdentity id, Version version, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, Messages.Monitor_findSuFragment, size());
		ISuFragment return_value = null;
		for (Iterator I = iterator(); I.hasNext() && return_value == null;) {
			IRepository rep = (IRepository) I.next();
			if (rep.isOpen() && rep.getStatus(false, sm).isOK()) {
				return_value = rep.findSuFragment(id, version, sm.newChild(1));
			} else {
				sm.worked(1);
			}
			if (sm.isCanceled()) {
				break;
			}
		}
		return return_value;
	}

	/**
	 * Besides the member count, this is the total work given to every monitor in the lookup
	 * methods.
	 */
	@Override
	public int size() {
		return m_repositories.size();
	}

	/**
	 * Adapter lookup goes to the inner artifact group rather than to the members.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		return readArtifactGroup.getAdapter(adapter);
	}

	@Override
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return readArtifactGroup.hasArtifactToc(session, monitor);
	}

	@Override
	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor)
			throws CoreException {
		return readArtifactGroup.readArtifactToc(session, monitor);
	}

	@Override
	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return readArtifactGroup.getArtifactTocCapabilities();
	}

	/**
	 * The group has no repository info of its own, and serializeRepositoryInfo likewise returns
	 * null.
	 */
	@Override
	public IRepositoryInfo getRepositoryInfo() {
		return null;
	}

	@Override
	public String serializeRepositoryInfo() {
		return null;
	}

	@Override
	public Collection getRepositories() {
		return m_repositories.getAssignedRepositories();
	}

	/**
	 * The pool deletes first. Removal from the collection and the remove event happen only when
	 * the pool reports OK and the repository really was a member; on failure, membership is
	 * unchanged.
	 */
	@Override
	public IStatus deleteRepository(IRepository repository, boolean mustClear) {
		IStatus return_value = getPool().deleteRepository(repository, mustClear);
		if (return_value.isOK() && m_repositories.removeRepository(repository)) {
			publishEvent(new RepositoryGroupEventRemove(this, repository));
		}
		return return_value;
	}

	/**
	 * Each member is removed from the pool, with an event, while the loop runs. The collection is
	 * cleared only after the loop, so the loop itself never changes m_repositories.
	 */
	@Override
	public void removeAllRepositories() {
		for (Object element : this) {
			IRepository repo = (IRepository) element;
			getPool().removeRepository(repo);
			publishEvent(new RepositoryGroupEventRemove(this, repo));
		}
		m_repositories.removeAllRepositories();
	}

	/**
	 * Every add path goes through here, so this is where add events start; the event follows the
	 * collection update, and listeners can see the new member.
	 */
	private void addRepositoryToCollection(IRepository repository, boolean findPriorityBasedLocation) {
		m_repositories.addRepository(repository, findPriorityBasedLocation);
		publishEvent(new RepositoryGroupEventAdd(this, repository));
	}

	@Override
	public String getName() {
		return m_groupName;
	}

	/**
	 * True if at least one member is writable.
	 */
	@Override
	public boolean isWritable() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			if (rep.isWritable()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	@Override
	public void setName(String name) {
		m_groupName = name;
	}

	/**
	 * Refreshes each member in order; the group has no state of its own to refresh.
	 */
	@Override
	public void refresh() {
		for (Object element : this) {
			IRepository rep = (IRepository) element;
			rep.refresh();
		}
	}

	/**
	 * Refreshing is handed to the content's owning repository, which is not checked for
	 * membership. Null content returns null, and content with no repository comes back unchanged.
	 */
	@Override
	public IContent refreshContent(IContent content) {
		IContent return_value = content;
		if (return_value != null) {
			IRepository repo = content.getRepository();
			if (repo != null) {
				return_value = repo.refreshContent(content);
			}
		}
		return return_value;
	}

	/**
	 * Caching settings belong to the pool, so they affect every group that shares it.
	 */
	@Override
	public boolean setManagedRepositoryGroupCaching(boolean enablePersistenceCache, boolean enableMemoryCache) {
		return getPool().setManagedRepositoryGroupCaching(enablePersistenceCache, enableMemoryCache);
	}

	@Override
	public boolean setRepositoryCaching(IRepositoryInfo repositoryInfo, boolean enablePersistenceCache,
			boolean enableMemoryCache) {
		return getPool().setRepositoryCaching(repositoryInfo, enablePersistenceCache, enableMemoryCache);
	}

	@Override
	public RepositoryDescriptor[] getRepositoryDescriptors() {
		return getPool().getRepositoryDescriptors();
	}

	/**
	 * Throws UnsupportedOperationException, as do the other create, move, NLS, P2 and digest
	 * operations below.
	 */
	@Override
	public IContent addContent(IContent content) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus addContent(List contentList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Saves through the content's owning repository, with no membership check. Content with no
	 * repository gets the cannot-be-saved error status.
	 */
	@Override
	public IStatus saveContent(IContent content) throws IOException {
		IRepository repo = content.getRepository();
		if (repo != null) {
			return repo.saveContent(content);
		}
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED;
	}

	@Override
	public IContent moveContent(IContent content) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This no-argument form always reports an error, while the repInfo overload asks the pool.
	 */
	@Override
	public IStatus canCreateRepository() {
		return RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
	}

	/**
	 * Returns a fixed error status with code 6001 and the cannot-add message.
	 */
	@Override
	public IStatus canAddExistingRepository(IProgressMonitor progressMonitor) {
		return Statuses.ERROR.get(6001, Messages.Repo_CantAddExistingRepository, new Object[0]);
	}

	/**
	 * Gathers the shareable entities of every open, OK member, using up the monitor, then resolves
	 * the element against that list alone.
	 */
	@Override
	public IStatus resolve(IOfferingOrFix element, IProgressMonitor progressMonitor) {
		List ses = getAllShareableEntities(progressMonitor);
		return CicResolver.resolve(element, ses);
	}

	/**
	 * Deletes through the content's owning repository, with no membership check; content with no
	 * repository gets the cannot-be-deleted error status.
	 */
	@Override
	public IStatus deleteContent(IContent content) throws IOException {
		IRepository repo = content.getRepository();
		if (repo != null) {
			return repo.deleteContent(content);
		}
		return RepositoryStatus.ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED;
	}

	@Override
	public IAssembly createAssembly(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IOffering createOffering(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFix createFix(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IShareableUnit createSu(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ISuFragment createSuFragment(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IInstallableUnit createIu(IIdentity id, Version version) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Clears every member. The combined status takes the worst child severity, and the
	 * clear-failed message shows only when that severity is not OK.
	 */
	@Override
	public IStatus clear() {
		MultiStatus return_value = new MultiStatus(ComIbmCicCommonCorePlugin.getPluginId(), 0,
				Messages.Repo_RepositoryClearFailed, null);
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			return_value.add(rrepo.clear());
		}
		return return_value;
	}

	/**
	 * Unlike deleteRepository, each member gets a remove event whatever its delete status, and the
	 * collection is then emptied, so failed deletions are still dropped from the group.
	 */
	@Override
	public IStatus delete(boolean mustClear) {
		MultiStatus return_value = new MultiStatus(ComIbmCicCommonCorePlugin.getPluginId(), 0,
				Messages.Repo_RepositoryRemoveFailed, null);
		for (Object element : this) {
			IRepository repository = (IRepository) element;
			IStatus rv = getPool().deleteRepository(repository, mustClear);
			return_value.add(rv);
			publishEvent(new RepositoryGroupEventRemove(this, repository));
		}
		m_repositories.removeAllRepositories();
		return return_value;
	}

	/**
	 * Throws UnsupportedOperationException.
	 */
	@Override
	public void dispose() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Delivers events at once, on the caller's thread, in the set's iteration order. Any event
	 * that is not an add event is cast to a remove event, and this class only ever builds those
	 * two kinds.
	 */
	private void publishEvent(RepositoryGroupEvent event) {
		if (m_sendEventTrace.enabled) {
			m_sendEventTrace.println(new StringBuilder("SENT:").append(event.toString()).toString()); //$NON-NLS-1$
		}
		Iterator i = m_listeners.iterator();
		while (i.hasNext()) {
			IRepositoryGroupEventListener listener = (IRepositoryGroupEventListener) i.next();
			if (event instanceof RepositoryGroupEventAdd) {
				if (m_recvEventTrace.enabled) {
					m_sendEventTrace.println(new StringBuilder("DELIVERING ").append(event.toString()).append(" TO:'") //$NON-NLS-1$ //$NON-NLS-2$
							.append(listener.getClass().getName()).append("#repositoryGroupEventAddOccurred()'") //$NON-NLS-1$
							.toString());
				}
				listener.repositoryGroupEventAddOccurred((RepositoryGroupEventAdd) event);
			} else {
				if (m_recvEventTrace.enabled) {
					m_sendEventTrace.println(new StringBuilder("DELIVERING ").append(event.toString()).append(" TO:'") //$NON-NLS-1$ //$NON-NLS-2$
							.append(listener.getClass().getName()).append("#repositoryGroupEventRemoveOccurred()'") //$NON-NLS-1$
							.toString());
				}
				listener.repositoryGroupEventRemoveOccurred((RepositoryGroupEventRemove) event);
			}
		}
	}

	/**
	 * Listeners that are not group event listeners are ignored without error.
	 */
	@Override
	public void registerListener(IRepositoryPropertyEventListener listener) {
		if (listener instanceof IRepositoryGroupEventListener) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Removes the listener if present; unknown listeners are a no-op.
	 */
	@Override
	public void unregisterListener(IRepositoryPropertyEventListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * True if at least one member holds metadata.
	 */
	@Override
	public boolean containsMetadata() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			if (rrepo.containsMetadata()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	/**
	 * True if at least one member holds artifacts.
	 */
	@Override
	public boolean containsArtifacts() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			if (rrepo.containsArtifacts()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	/**
	 * Membership is tested by object identity. A stream is returned only when the content's owning
	 * repository is that same member instance, and null is returned otherwise.
	 */
	@Override
	public InputStream getContentInputStream(IContent content) throws IOException {
		IRepository repo = content.getRepository();
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			if (repo == rrepo) {
				return rrepo.getContentInputStream(content);
			}
		}
		return null;
	}

	@Override
	public InputStream getInputStream(String relativePath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Cached table-of-contents reads also go through the inner artifact group.
	 */
	@Override
	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache,
			IProgressMonitor monitor) throws CoreException {
		return readArtifactGroup.readCachedArtifactToc(session, tocCache, monitor);
	}

	@Override
	public IRepository getRepositoryReference() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRepositoryReference(IRepository repository) {
		throw new UnsupportedOperationException();
	}

	/**
	 * True if at least one member can store artifacts.
	 */
	@Override
	public boolean canStoreArtifacts() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			if (rrepo.canStoreArtifacts()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	/**
	 * True if at least one member can store metadata.
	 */
	@Override
	public boolean canStoreMetadata() {
		boolean return_value = false;
		for (Object element : this) {
			IRepository rrepo = (IRepository) element;
			if (rrepo.canStoreMetadata()) {
				return_value = true;
				break;
			}
		}
		return return_value;
	}

	/**
	 * Lazily creates one shared group with DEFAULT_GROUP_NAME, a fresh RepositoryList and the
	 * default pool, and returns that same instance afterwards.
	 */
	public static RepositoryGroup getDefault() {
		if (null == m_defaultRSinstance) {
			m_defaultRSinstance = new RepositoryGroup(DEFAULT_GROUP_NAME);
		}
		return m_defaultRSinstance;
	}

	/**
	 * Removes from the collection first. The pool is touched and an event fired only if the
	 * repository was a member, and the pool's result is returned, so a non-member gives null.
	 */
	@Override
	public IRepository removeRepository(IRepository repository) {
		boolean removed = m_repositories.removeRepository(repository);
		IRepository return_value = null;
		if (removed) {
			return_value = this.getPool().removeRepository(repository);
			publishEvent(new RepositoryGroupEventRemove(this, repository));
		}
		return return_value;
	}

	/**
	 * A repository that is already a member counts as addable (OK) without asking the pool.
	 */
	@Override
	public IStatus canAddExistingRepository(IRepositoryInfo repInfo, IProgressMonitor progressMonitor) {
		IStatus return_value = Status.OK_STATUS;
		if (null == findRepository(repInfo)) {
			return_value = getPool().canAddExistingRepository(repInfo, progressMonitor);
		}
		return return_value;
	}

	/**
	 * When the group is collected, its members are removed from the pool and remove events go to
	 * any listeners still registered.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.removeAllRepositories();
	}

	@Override
	public FileCacheManager getFileCacheManager() {
		return getPool().getFileCacheManager();
	}

	/**
	 * OK only when repInfo matches a current member.
	 */
	@Override
	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repInfo) {
		return this.findRepository(repInfo) != null ? Status.OK_STATUS
				: RepositoryStatus.ST_ERROR_REP_INFO_DOES_NOT_MATCH;
	}

	@Override
	public IStatus canCreateRepository(IRepositoryInfo repInfo) {
		return getPool().canCreateRepository(repInfo);
	}

	/**
	 * Reordering changes precedence in the find methods and in the first-wins merges.
	 */
	@Override
	public void moveDown(IRepository repository) {
		m_repositories.moveDown(repository);
	}

	@Override
	public void moveUp(IRepository repository) {
		m_repositories.moveUp(repository);
	}

	/**
	 * Like getContentInputStream, it checks membership by identity and returns null when the
	 * content, its repository or the membership is missing.
	 */
	@Override
	public IContentRepository getContentRepository(IContent element) {
		if (null != element) {
			IRepository repo = element.getRepository();
			if (repo != null) {
				for (Object candidate : this) {
					IRepository rrepo = (IRepository) candidate;
					if (repo == rrepo) {
						return repo.getContentRepository(element);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the group name, with null as the second value.
	 */
	@Override
	public UserNames getUserNames() {
		return new UserNames(getName(), null);
	}

	@Override
	public RepositorySiteProperties getSiteProperties() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICicLocation getLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocationStr() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType() {
		return REPOSITORY_TYPE;
	}

	@Override
	public String getVersion() {
		return REPOSITORY_VERSION;
	}

	@Override
	public IStatus updateRepositoryDigest(int request, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RepositoryDigestRepositoryData generateRepositoryDigestData(CicMultiStatus status, IProgressMonitor pm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RepositoryDigestRepositoryData getRepositoryDigestData() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus importP2Repository(File p2RepositoryFile, IProgressMonitor progressMonitor) {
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

	/**
	 * The monitor is split into one part per member. The loop stops at the first member that
	 * reports true, and done() completes any parts left. Unlike the lookups, closed or non-OK
	 * members are not skipped here.
	 */
	@Override
	public boolean containsP2Repository(IProgressMonitor monitor) {
		boolean return_value = false;
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, size());
		for (Iterator I = iterator(); I.hasNext() && !return_value;) {
			IRepository rrepo = (IRepository) I.next();
			if (rrepo.containsP2Repository(pm.next())) {
				return_value = true;
			}
		}
		pm.done();
		return return_value;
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
