/*
 * Serves read-only artifact access for a master setup disk. It merges a master repository, shown
 * as a pseudo master disk set, with the disk sets that a MasterSetupDiskReader lists, and keeps
 * the reader's order. Lookups, file fetches and batch operations try the master repository first
 * and then each disk set in turn. Each public entry point calls a private overload with a null
 * VisibleDiskSetsFilter, which makes every disk set visible. The package-private factories at the
 * end pass a real filter to those same overloads to build filtered views. Subclasses supply the
 * owning repository and the reader, and the class keeps no fields of its own.
 */
package com.ibm.cic.common.core.internal.msdrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactsOnDisks;
import com.ibm.cic.common.core.artifactrepo.impl.DiskUtil;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IMasterSetupDiskExtensions;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.volrepo.DiskMounter;
import com.ibm.cic.common.core.internal.volrepo.VolumeArtifactRepository;
import com.ibm.cic.common.core.internal.volrepo.VolumeAtocUtil;
import com.ibm.cic.common.core.internal.volrepo.WrappedLocator;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.msdrepo.MasterSetupDiskRepository;
import com.ibm.cic.common.core.repository.IFilterRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Every method gets the reader again through getMasterReader instead of holding it in a field, so
 * any caching is up to the subclass.
 */
public abstract class MasterSetupDiskArtifactRepository implements IReadArtifactRepo, IArtifactGet, IVolumeAccessByDisk, IMasterSetupDiskExtensions {

	/**
	 * The owning repository appears in not-found and error statuses and is cast to
	 * MasterSetupDiskRepository when a master locator is wrapped, so implementations must return
	 * that type for getArtifactLocator to work.
	 */
	public abstract IRepository getRepository();

	/**
	 * The reader supplies the disk-set list, the master repository and the disk mounters used by
	 * the methods below.
	 */
	public abstract MasterSetupDiskReader getMasterReader();

	/* use to get unfiltered disk sets */
	public IDiskSet[] getDiskSets(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		// The result always begins with the pseudo master disk set, even when no master repository
		// exists, followed by one entry per reader disk set in reader order; with 2 disk sets the
		// array has 3 entries.
		MasterSetupDiskReader msr = getMasterReader();
		
		// The zero-tick child gives the reader call no share of progress, so all ticks converted
		// below go to the per-disk-set loop.
		List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));
		ArrayList extDiskSets = new ArrayList(diskSets.size());
		
		extDiskSets.add(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET);
		
		SubMonitor sm = SubMonitor.convert(monitor, diskSets.size());
		Iterator iterator = diskSets.iterator();
		while (iterator.hasNext()) {
			MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
			
			// Each DiskSetInfo is turned into the IDiskSet that callers later compare against with
			// equals, at one tick per disk set.
			IDiskSet diskSet = diskSetInfo.getDiskSetsWithCount(session, sm.newChild(1));
			extDiskSets.add(diskSet);
		}
		return (IDiskSet[]) extDiskSets.toArray(new IDiskSet[extDiskSets.size()]);
	}

	/**
	 * A null filter makes every disk set visible, including the pseudo master one.
	 */
	public IDiskSet[] getPackageDiskSets(IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor) throws CoreException, IOException {
		VisibleDiskSetsFilter filter = null;
		return getPackageDiskSets(filter, session, pkg, monitor);
	}

	/* use filter is null to get unfiltered disk sets */
	private IDiskSet[] getPackageDiskSets(VisibleDiskSetsFilter filter, IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor) throws CoreException, IOException {
		// The pseudo master disk set is added only when it is visible, a master repository exists
		// and that repository holds the package; each visible disk set then asks its own
		// repository, which may add several disk sets or none.
		MasterSetupDiskReader msr = getMasterReader();

		List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));
		ArrayList extDiskSets = new ArrayList(diskSets.size()+1); // usually less
		// Two ticks are reserved for the master check and two per disk set; with 3 disk sets that
		// is 8 ticks here, then reset to 6 below.
		SubMonitor sm = SubMonitor.convert(monitor, (diskSets.size()+1)*2);
		if(isVisible(filter, MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET)){
			IRepository masterRep = msr.getMasterRepo();
			if (	(masterRep != null) && VolumeArtifactRepository.hasPackage(msr.getMasterRepo(), session, pkg, sm.newChild(2))){
				
				extDiskSets.add(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET);
			}
		}
		
		// The reset gives each disk set exactly two ticks, whether or not the master check ran.
		sm.setWorkRemaining(diskSets.size()*2);
		Iterator iterator = diskSets.iterator();
		while (iterator.hasNext()) {
			MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
			
			// Hidden disk sets still use up their two ticks, so progress stays in step with the
			// number of disk sets.
			if(!isVisible(filter, diskSetInfo)){
				sm.worked(2);
				continue;
			}
			
			IRepository repo = diskSetInfo.getDiskSetRepository(session, sm.newChild(1));
			IVolumeAccessByDisk diskRepo = RepoAs.IVolumeAccessByDisk(repo);
			
			// A null answer from a disk-set repository adds nothing.
			IDiskSet[] subDiskSets = diskRepo.getPackageDiskSets(session, pkg, sm.newChild(1));
			if(subDiskSets != null){
				extDiskSets.addAll(Arrays.asList(subDiskSets));
			}
		}
		return (IDiskSet[]) extDiskSets.toArray(new IDiskSet[extDiskSets.size()]);
	}
	
	/**
	 * A null requested array means every disk set, the pseudo master one included; otherwise only
	 * the disk sets that equal an array element are scanned. Hits are reported as they are found,
	 * but notOnAnyDisk is held back to the end so that an artifact missing from one disk set and
	 * found on another is not reported as missing.
	 */
	public void visitArtifactsOnDisk(IArtifactSession session, IDiskSet[] arrDiskSetsRequested, Collection artifacts, final IArtifactOnDiskCallback aodCallback, IProgressMonitor monitor) throws CoreException, IOException {

		// The HashSet depends on IDiskSet equals and hashCode to match the requested disk sets.
		HashSet diskSetsRequested = (arrDiskSetsRequested != null) ? new HashSet(Arrays.asList(arrDiskSetsRequested)) : null;

		MasterSetupDiskReader msr = getMasterReader();
		
		List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));

		// Every artifact that any disk set reports through the wrapper lands here, and the final
		// loop reads it back.
		final LinkedHashSet artifactsOnAnyDiskSet = (artifacts != null && artifacts.size() > 0) ? new LinkedHashSet(artifacts.size()) : new LinkedHashSet();
		
		// The wrapper records each onDisk hit before passing it on, and passes notOnAnyDisk
		// through unchanged.
		IArtifactOnDiskCallback myCallback = new IArtifactOnDiskCallback() {

			public void notOnAnyDisk(IArtifact artifact) {
				aodCallback.notOnAnyDisk(artifact);
			}

			public void onDisk(IArtifact artifact, IDisk disk) {
				artifactsOnAnyDiskSet.add(artifact);
				aodCallback.onDisk(artifact, disk);
			}
		};

		// One tick goes to the master pass and one to each disk set; the reset after the master
		// pass keeps the loop at one tick per disk set.
		SubMonitor sm = SubMonitor.convert(monitor, diskSets.size()+1);

		// The master pass and every disk-set scan add the artifacts they did not find to this
		// shared list.
		ArrayList artifactsNotOnDisk = new ArrayList();
		if((diskSetsRequested == null) || diskSetsRequested.contains(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET) ){
		
			visitArtifactsOnSelf(session, MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET, artifacts, myCallback, artifactsNotOnDisk, sm.newChild(1));
		}

		sm.setWorkRemaining(diskSets.size());
		Iterator iterator = diskSets.iterator();
		while (iterator.hasNext()) {
			MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();

			// Each disk set's tick is split 12 ways: 1 to build its IDiskSet, 1 to load its
			// table-of-contents helper and 10 for the scan.
			SubMonitor diskSetMonitor = SubMonitor.convert(sm.newChild(1), 12);
			
			IDiskSet diskSet = diskSetInfo.getDiskSetsWithCount(session, diskSetMonitor.newChild(1));
			// The request can be checked only after the IDiskSet is built, because the requested
			// set holds IDiskSet objects.
			if( (diskSetsRequested != null ) && !diskSetsRequested.contains(diskSet) ){
				continue;
			}

			VolumeAtocUtil datoc = diskSetInfo.getDiskArtifactTocUtil(session, diskSetMonitor.newChild(1));
			datoc.artifactsOnDisks(session, artifacts, myCallback, artifactsNotOnDisk, diskSetMonitor.newChild(10));
		}

		// This runs after all disk sets have been scanned, and reports only the collected
		// artifacts that no disk set reported as present.
		for (Iterator iter = artifactsNotOnDisk.iterator(); iter.hasNext();) {
			IArtifact artifact = (IArtifact) iter.next();

			if (!artifactsOnAnyDiskSet.contains(artifact)) {
				aodCallback.notOnAnyDisk(artifact);
			}
		}
	}

	/**
	 * The master repository counts as disk 1 of the pseudo master disk set. With an explicit
	 * artifact list, each artifact is checked through existsArtifact; with a null list, the whole
	 * master table of contents is reported. When there is no master repository, nothing is
	 * reported or collected.
	 */
	private void visitArtifactsOnSelf(final IArtifactSession session, IDiskSet selfDiskSet, final Collection artifacts, final IArtifactOnDiskCallback aodCallback, ArrayList outArtifactsNotOnDisks, IProgressMonitor monitor) throws CoreException {
		MasterSetupDiskReader msr = getMasterReader();

		// Of the 102 ticks, 1 goes to fetching the master repository and 100 to a full
		// enumeration; with an explicit list the remainder is reset to one tick per artifact.
		SubMonitor sm = SubMonitor.convert(monitor, 102);
		IRepository masterRepo = msr.getMasterRepo(sm.newChild(1));
		try {
			if (masterRepo == null) {
				return;
			}
			IDisk disk = new DiskUtil.Disk(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET, 1);
			if(artifacts != null){
				sm.setWorkRemaining(artifacts.size());
				ArrayList notOnDisk = new ArrayList(artifacts.size());
				for (Iterator iter = artifacts.iterator(); iter.hasNext();) {
					IArtifact artifact = (IArtifact) iter.next();
					
					IStatus status = RepoAs.IArtifactGet(masterRepo).existsArtifact(session, artifact, sm.newChild(1));

					// A cancel or error status from any single artifact aborts the whole visit by
					// rethrowing that status. Statuses that are neither content found nor content
					// not found are ignored.
					if (status.matches(IStatus.CANCEL)) {
						throw new CoreException(status);
					}
					else if (status.matches(IStatus.ERROR)){
						throw new CoreException(status);
					}
					else if (StatusCodes.isContentFound(status)) {
						aodCallback.onDisk(artifact, disk);
					}
					else if (StatusCodes.isContentNotFound(status)) {
						notOnDisk.add(artifact);
					}
				}
				// Misses are first gathered locally and copied to the shared list only when both
				// the list and at least one miss exist.
				if(outArtifactsNotOnDisks != null && notOnDisk.size() > 0){
					
					outArtifactsNotOnDisks.addAll(notOnDisk);
				}
			}
			else {
				visitAllArtifactsOnSelfDisk(session, masterRepo, aodCallback, disk, sm.newChild(100));
			}
		}
		finally {
			// The monitor is completed on every exit, including the early return when there is no
			// master repository and on thrown exceptions.
			monitor.done();
		}
	}

	/**
	 * Reads the master table of contents and walks each top-level category recursively. The 10
	 * ticks are 1 for reading the table of contents and then one per category.
	 */
	private void visitAllArtifactsOnSelfDisk(IArtifactSession session, IRepository masterRepo, IArtifactOnDiskCallback aodCallback, IDisk disk, IProgressMonitor monitor) throws CoreException {
		SubMonitor sm = SubMonitor.convert(monitor, 10);
		IArtifactToc atoc = masterRepo.readArtifactToc(session, sm.newChild(1));
		Collection categories = atoc.getContainedCategories();
		sm.setWorkRemaining(categories.size());
		for (Iterator i = categories.iterator(); i.hasNext();) {
			ICategory category = (ICategory) i.next();
			visitAllArtifactsOnSelfDisk(session, atoc, category, aodCallback, disk, sm.newChild(1));
		}
		sm.done();
	}

	/**
	 * Subcategories are walked recursively and artifacts are reported on the pseudo disk. Progress
	 * is split 1:10 between listing a category and walking it, and the walking part is divided
	 * into one slice per entry.
	 */
	private void visitAllArtifactsOnSelfDisk(IArtifactSession session, IArtifactToc atoc, ICategory category, IArtifactOnDiskCallback aodCallback, IDisk disk, IProgressMonitor monitor) throws CoreException {
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, new int[] {1,10});
		List contents = atoc.getContents(session, category, pm.next());
		SplitProgressMonitor pm2 = new SplitProgressMonitor(pm.next(), contents.size());
		for (Iterator i = contents.iterator(); i.hasNext();) {
			Object content = i.next();
			
			if (content instanceof ICategory) {
				visitAllArtifactsOnSelfDisk(session, atoc, (ICategory) content, aodCallback, disk, pm2.next());
			}
			else if (content instanceof IArtifact) {
				IArtifact artifact = (IArtifact) content;
				aodCallback.onDisk(artifact, disk);
			}
			else {
				// An entry of any other type fails only when assertions are enabled; otherwise it
				// is skipped.
				assert false : "Unexpected type: " + content;
			}
		}
		pm.done();
	}

	/**
	 * The pseudo master disk set always counts as available. For a listed disk set equal to the
	 * requested one, every requested disk number must have a mounter from the reader, and the
	 * first missing one gives false. If no listed disk set matches, the result is true.
	 */
	public boolean disksAvailable(IArtifactSession session, IDiskSetDisks disks, IProgressMonitor monitor) throws CoreException, IOException {
		// The pseudo master set is matched by id here, while the loop below matches disk sets with
		// equals.
		if(disks.getDiskSet().getId().equals(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET.getId())){
			return true;
		}
		
		MasterSetupDiskReader msr = getMasterReader();
		List diskSets = msr.getDiskSets((new SubProgressMonitor(monitor, 0)));
		SubMonitor sm = SubMonitor.convert(monitor, diskSets.size());
		for (Iterator iterator = diskSets.iterator(); iterator.hasNext();) {
			MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
			
			IDiskSet diskSet = diskSetInfo.getDiskSetsWithCount(session, sm.newChild(1));
			if (diskSet.equals(disks.getDiskSet())) {
				String diskSetId = diskSet.getId();
				for (Iterator diskIterator = disks.getDisks().iterator(); diskIterator.hasNext();) {
					IDisk disk = (IDisk) diskIterator.next();
					// A null mounter means the reader cannot reach this disk number of the set.
					DiskMounter diskMounter = msr.findDisk(diskSetId, disk.getDiskNumber());
					if(diskMounter == null){
						return false;
					}
				}
				return true;
			}
		}
		
		return true;
	}

	/**
	 * Whether disks can be found is decided entirely by the reader.
	 */
	public boolean canFindAvailableDisks(){
		MasterSetupDiskReader msr = getMasterReader();

		return msr.canFindAvailableDisks();
	}
	/**
	 * This method will
	 * find artifacts on the master setup disk and this set of disks
	 * call the corresponding method on a {@link VolumeArtifactRepository} or {@link MasterSetupDiskRepository} to service this request
	 * 
	 */
	public void useArtifactLocatorsInOrder(IArtifactSession session, IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		
		// A null filter sends every pending artifact through the master repository and then
		// through all disk sets.
		VisibleDiskSetsFilter filter = null;
		useArtifactLocatorsInOrder(filter, session, diskOperation, artifactArgs, options, monitor);
	}

	
	/**
	 * Records whose last status is still the requested sentinel count as pending. The master
	 * repository handles them first, then each visible disk set in reader order, and the pending
	 * list is rebuilt before each disk set so that earlier passes are not repeated. Failures are
	 * not thrown: they are recorded in artifactArgs.
	 */
	private void useArtifactLocatorsInOrder(VisibleDiskSetsFilter filter, IArtifactSession session, IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		int n = artifactArgs.getRecordCount();
		ArrayList artifacts = getRemainingArtifacts(diskOperation, artifactArgs, n);
		MasterSetupDiskReader msr = getMasterReader();
		
		SubMonitor sm = SubMonitor.convert(monitor, 100);

		try {
			// One of the first 100 ticks goes to listing; after that each disk set, and the master
			// pass, gets 100. With 2 disk sets that is 300: the master takes 5 to locate and 95 to
			// use, and each disk set takes 1 to build, 5 to locate and 94 to use.
			List diskSets = msr.getDiskSets(sm.newChild(1));
			
			sm.setWorkRemaining((1+diskSets.size()) * 100);
			if(isVisible(filter, MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET)){
			
				// ArtifactsOnDisks works over this repository's unfiltered disk access, narrowed
				// to the pseudo master disk set, to find which pending artifacts the master holds.
				ArtifactsOnDisks aod = new ArtifactsOnDisks(RepoAs.IVolumeAccessByDisk(getRepository()));
				aod.addArtifacts(artifacts);
				aod.addCheckOnlyFilter(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET);
				aod.determineArtifactsOnDisk(session, sm.newChild(5));
				
				List usedDisks = aod.getUsedDisks();
				if (usedDisks.size() > 0) {
					useArtifactsOnSelf(session, diskOperation, aod, artifactArgs, options, sm.newChild(95));
					// An error or cancel recorded by the master pass ends the whole operation
					// before any disk set is touched.
					if (artifactArgs.getFailedOperationStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
						return;
					}
				}
			}
			
			// The reset gives each disk set exactly 100 ticks, whether or not the master pass used
			// its share.
			sm.setWorkRemaining(diskSets.size()*100);
			Iterator iterator = diskSets.iterator();
			while (iterator.hasNext()) {
				MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
				IDiskSet diskSet = diskSetInfo.getDiskSetsWithCount(session, sm.newChild(1));

				if(!isVisible(filter, diskSet)){
					// A hidden disk set has already used 1 tick to build its IDiskSet, so the
					// other 99 are marked done.
					sm.worked(99);
					continue;
				}
	
				ArtifactsOnDisks aod = new ArtifactsOnDisks(RepoAs.IVolumeAccessByDisk(getRepository()));

				// Rebuilding the list drops records that the master pass or earlier disk sets
				// already completed.
				artifacts = getRemainingArtifacts(diskOperation, artifactArgs, n);
				aod.addArtifacts(artifacts);
				aod.addCheckOnlyFilter(diskSet);

				aod.determineArtifactsOnDisk(session, sm.newChild(5));

				List usedDisks = aod.getUsedDisks();
				if (usedDisks.size() > 0) {

					// A CoreException or IOException here ends the loop, and the catches below
					// turn it into a status.
					useArtifactsOnDiskSet(session, diskOperation, aod, diskSetInfo, diskSet, artifactArgs, options, sm.newChild(94));
				}
			}
		}
		catch (CoreException e) {
			// A cancelled CoreException marks the arguments as cancelled instead of storing a
			// failure status.
			if (e.getStatus().matches(IStatus.CANCEL)) {
				artifactArgs.setCanceled();
			}
			else {
				artifactArgs.setFailedOperationStatus(e.getStatus());
			}
		}
		catch (IOException e) {
			// An IOException becomes an error status whose message includes the owning
			// repository's location.
			String msg = NLS.bind(Messages.MasterSetupDiskArtifactRepository_ExceptionAccessingRepository, getRepository().getLocation(), e);
			IStatus status = Statuses.ERROR.get(e, msg);
			artifactArgs.setFailedOperationStatus(status);
		}
		finally {
			// SubMonitor.convert accepts a null monitor, so only done needs this guard.
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Takes the pending records whose artifacts aod places on the pseudo master disk set and runs
	 * diskOperation.useDisk on the master repository as disk 1. Progress is split 1:1:20. Without
	 * a master repository the records are left untouched, and an error or cancel is thrown so that
	 * the caller records it.
	 */
	public void useArtifactsOnSelf(IArtifactSession session, IDiskOperation diskOperation, ArtifactsOnDisks aod, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) throws CoreException {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {1, 1, 20});
		IMultiArtifactOperationArguments artifactsOnDisk = makeArtifactsArgsOnDiskSet(session, aod, diskOperation, artifactArgs, MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET, spm.next());
		
		MasterSetupDiskReader msr = getMasterReader();
		
		IRepository repo = msr.getMasterRepo(spm.next());
		
		if (repo != null) {
			IDisk selfDisk = new DiskUtil.Disk(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET, 1);
			// The whole pseudo master disk set is offered as the used disks, since it has only the
			// one disk.
			IDiskSetDisks allUsedDisks = MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET.useAllDisks();
			IStatus status = diskOperation.useDisk(session, repo, selfDisk, allUsedDisks, artifactsOnDisk, options, spm.next());
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new CoreException(status);
			}
		}
	}

	/**
	 * Pending means the last status is the very STATUS_OK_REQUESTED object, compared by identity.
	 * Records whose artifact resolves to null are left out, and n only sets the list's initial
	 * capacity.
	 */
	private ArrayList getRemainingArtifacts(IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs, int n) {
		ArrayList artifacts = new ArrayList(n);
		for (Object element: artifactArgs.getRecords()) {
			IArtifactOperation.IArtifactOperationRecord record = (IArtifactOperation.IArtifactOperationRecord) element;
			IStatus status = record.getLastStatus();
			if (status == IArtifactOperation.STATUS_OK_REQUESTED) {
				IArtifact artifact = diskOperation.getArtifact(record);
				if (artifact != null) {
					artifacts.add(artifact);
				}
			}
		}
		return artifacts;
	}

	/**
	 * Opens the disk set's own repository and delegates to its useArtifactLocatorsInOrder using
	 * only the records that aod places on this disk set. Progress is split 1:1:40.
	 */
	public void useArtifactsOnDiskSet(IArtifactSession session, IDiskOperation diskOperation, ArtifactsOnDisks aod, MasterSetupDiskReader.DiskSetInfo diskSetInfo, IDiskSet diskSet, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) throws CoreException, IOException {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {1, 1, 40});
		IMultiArtifactOperationArguments artifactsOnDisk = makeArtifactsArgsOnDiskSet(session, aod, diskOperation, artifactArgs, diskSet, spm.next());
		
		IRepository repo = diskSetInfo.getDiskSetRepository(session, spm.next());
		
		IVolumeAccessByDisk diskRepo = RepoAs.IVolumeAccessByDisk(repo);
		
		diskRepo.useArtifactLocatorsInOrder(session, diskOperation, artifactsOnDisk, options, spm.next());
		
		// The delegate reports outcomes through the arguments, not exceptions, so cancel and
		// failure are read back here and rethrown for the caller's catch.
		IStatus status = artifactsOnDisk.isCanceled() ? Status.CANCEL_STATUS : artifactsOnDisk.getFailedOperationStatus();
		
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(status);
		}
	}

	/**
	 * The new arguments come from the disk operation's own operation and hold only pending records
	 * with a known artifact that aod puts on the given disk set.
	 */
	private IMultiArtifactOperationArguments makeArtifactsArgsOnDiskSet(IArtifactSession session, ArtifactsOnDisks aod, IDiskOperation diskOperation, IMultiArtifactOperationArguments records, IDiskSet diskSet, IProgressMonitor monitor) {
		// Every record uses one tick, including the ones left out.
		monitor.beginTask("", records.getRecordCount()); //$NON-NLS-1$
		try {
			IMultiArtifactOperationArguments artifactsOnDisk = diskOperation.getOperation().createArguments();

			for (Object element: records.getRecords()) {
				IArtifactOperation.IArtifactOperationRecord dlRecord = (IArtifactOperation.IArtifactOperationRecord) element;
				IStatus status = dlRecord.getLastStatus();
				if (status == IArtifactOperation.STATUS_OK_REQUESTED) {
					IArtifact artifact = diskOperation.getArtifact(dlRecord);
					if (artifact != null) {
						if (aod.isOnDiskSet(diskSet, artifact)) {
							artifactsOnDisk.addRecord(dlRecord);
						}
					}
				}
				monitor.worked(1);
			}
			return artifactsOnDisk;
		}
		finally {
			monitor.done();
		}
	}
	
	/**
	 * This repository never offers locators from disk 1.
	 */
	public boolean canGetLocatorsFromDisk1(IProgressMonitor monitor) {
		return false;
	}

	public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
		VisibleDiskSetsFilter filter = null;
		return existsArtifact(filter, session, artifact, monitor);
	}

	/**
	 * The master repository returns its status when it finds the artifact or reports an error or
	 * cancel. Otherwise, or when there is no master repository, the first visible disk set whose
	 * table of contents has DiskInfo for the artifact gives OK. Exceptions come back as
	 * locator-error statuses instead of being thrown.
	 */
	private IStatus existsArtifact(VisibleDiskSetsFilter filter, IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
		MasterSetupDiskReader msr = getMasterReader();
		
		// One of the 10 ticks covers the master check; after that the remainder is one tick per
		// disk set.
		SubMonitor sm = SubMonitor.convert(monitor, 10);
		
		try {
			IRepository repo = msr.getMasterRepo(new SubProgressMonitor(monitor, 0));
			
			if (repo != null) {
				IStatus status = RepoAs.IArtifactGet(repo).existsArtifact(session, artifact, sm.newChild(1));
				if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
				if (StatusCodes.isContentFound(status)) {
					return status;
				}
			}
			
			// Control reaches this point when the master lookup said not found or there is no
			// master repository.
			List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));
			
			sm.setWorkRemaining(diskSets.size());
			Iterator iterator = diskSets.iterator();
			while (iterator.hasNext()) {
				MasterSetupDiskReader.DiskSetInfo diskSet = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
				if(!isVisible(filter, diskSet)){
					continue;
				}
	
				VolumesArtifactTableOfContents.DiskInfo diskInfo = diskSet.getDiskInfo(session, artifact, sm.newChild(1));
				if (diskInfo != null) {
					return Status.OK_STATUS;
				}
			}
			// Not found is reported with OK severity, so it reads as a normal answer and not a
			// failure.
			return AbstractReadArtifactRepo.createArtifactNotFoundStatus(IStatus.OK, getRepository(), artifact);
		}
		catch (CoreException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
			return status;
		}
		catch (IOException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
			return status;
		}
		finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Getting the disk-set id from the info may throw, which is why this overload alone declares
	 * CoreException.
	 */
	private static boolean isVisible(VisibleDiskSetsFilter filter, MasterSetupDiskReader.DiskSetInfo diskSetInfo) throws CoreException {
		return isVisible(filter, diskSetInfo.getDiskSetId());
	}

	private static boolean isVisible(VisibleDiskSetsFilter filter, IDiskSet diskSet) {
		return isVisible(filter, diskSet.getId());
	}
	
	/**
	 * A null filter makes every id visible. Otherwise the id must equal one of the filter's
	 * disk-set ids, found by a linear scan.
	 */
	private static boolean isVisible(VisibleDiskSetsFilter filter, String diskSetId) {
		if(filter == null){
			return true;
		}
		IDiskSet[] diskSets = filter.getDiskSets();
		for (IDiskSet diskSet : diskSets) {
			if(diskSetId.equals(diskSet.getId())){
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the input order and drops disk sets whose ids the filter leaves out.
	 */
	private static IDiskSet[] visibleDiskSets(VisibleDiskSetsFilter filter, IDiskSet[] allDiskSets) {
		ArrayList visibleDiskSets = new ArrayList(allDiskSets.length);
		for (IDiskSet diskSet : allDiskSets) {
			if(isVisible(filter, diskSet)){
				
				visibleDiskSets.add(diskSet);
			}
		}
		return (IDiskSet[])visibleDiskSets.toArray(new IDiskSet[visibleDiskSets.size()]);
	}

	/**
	 * Passing null selects the unfiltered search.
	 */
	public IStatus getArtifactLocator(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor, IArtifactLocator[] result) {
		return getArtifactLocator(null, session, artifact, monitor, result);
	}
	
	/* filter is optional, to be used by repository views that filter disk sets */
	private IStatus getArtifactLocator(VisibleDiskSetsFilter filter, IArtifactSession session, IArtifact artifact, IProgressMonitor monitor, IArtifactLocator[] result) {
		// The master repository comes first. When it has the artifact, its locator is wrapped with
		// the owning MasterSetupDiskRepository's reference, provided the caller passed a result
		// array. Next, the first visible disk set whose table of contents lists the artifact fills
		// the caller's array directly. Each disk set has two ticks: one for the table-of-contents
		// lookup and one for the locator fetch or the skip.
		MasterSetupDiskReader msr = getMasterReader();
		
		SubMonitor sm = SubMonitor.convert(monitor, 10);
		
		try {
			IRepository repo = msr.getMasterRepo(new SubProgressMonitor(monitor, 0));
			
			if (repo != null) {
				IStatus status = RepoAs.IArtifactGet(repo).existsArtifact(session, artifact, sm.newChild(1));
				if (StatusCodes.isContentFound(status)) {
					IArtifactLocator[] myResult = new IArtifactLocator[1];
					status = RepoAs.IArtifactGet(repo).getArtifactLocator(session, artifact, sm.newChild(1), myResult);
					if(result != null){
						if(myResult[0] != null){
							// The cast requires getRepository to return a
							// MasterSetupDiskRepository; any other type makes it throw
							// ClassCastException.
							MasterSetupDiskRepository msdRepo = (MasterSetupDiskRepository)(this.getRepository());
							result[0] = new WrappedLocator(msdRepo.getRepositoryReference(), myResult[0]);
						}
						else {
							result[0] = null;
						}
					}
					return status;
				}
				if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
			}
			
			List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));
			
			sm.setWorkRemaining(diskSets.size() * 2);
			Iterator iterator = diskSets.iterator();
			while (iterator.hasNext()) {
				MasterSetupDiskReader.DiskSetInfo diskSet = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
				
				if(!isVisible(filter, diskSet)){
					continue;
				}
				VolumesArtifactTableOfContents.DiskInfo diskInfo = diskSet.getDiskInfo(session, artifact, sm.newChild(1));
				if (diskInfo != null) {
					// Opening the disk-set repository is given no progress ticks.
					IRepository diskSetRepo = diskSet.getDiskSetRepository(session, new SubProgressMonitor(monitor, 0));
					IStatus status = RepoAs.IArtifactGet(diskSetRepo).getArtifactLocator(session, artifact, sm.newChild(1), result);
					
					return status;
				}
				sm.worked(1);
			}
			return AbstractReadArtifactRepo.createArtifactNotFoundStatus(IStatus.OK, getRepository(), artifact);
		}
		catch (CoreException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
			return status;
		}
		catch (IOException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
			return status;
		}
		finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Interface method. 
	 */
	public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath destination, IProgressMonitor monitor) {
		// A null filter searches the master repository and every disk set.
		VisibleDiskSetsFilter filter = null;
		return getArtifactFile(filter, session, artifact, destination, monitor);
	}

	/**
	 * The destination is checked before any repository is opened. The search order matches
	 * getArtifactLocator. Here a miss is reported with ERROR severity, not OK.
	 */
	private IStatus getArtifactFile(VisibleDiskSetsFilter filter, IArtifactSession session, IArtifact artifact, IPath destination, IProgressMonitor monitor) {
		IStatus statusDestination = FileUtil.checkDestination(destination.toFile());
		if (!statusDestination.isOK()) {
			return statusDestination;
		}

		MasterSetupDiskReader msr = getMasterReader();
		
		// The 20 ticks start at 1 each for the master check and fetch, and the remainder is then
		// reset to two per disk set.
		SubMonitor sm = SubMonitor.convert(monitor, 20);
		
		try {
			IRepository repo= msr.getMasterRepo(new SubProgressMonitor(monitor, 0));

			if (repo != null) {
				IStatus status = RepoAs.IArtifactGet(repo).existsArtifact(session, artifact, sm.newChild(1));
				
				if (StatusCodes.isContentFound(status)) {
					return RepoAs.IArtifactGet(repo).getArtifactFile(session, artifact, destination, sm.newChild(1));
				}
				if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					return status;
				}
			}
		
			List diskSets = msr.getDiskSets(new SubProgressMonitor(monitor, 0));
			
			sm.setWorkRemaining(diskSets.size() * 2);
			Iterator iterator = diskSets.iterator();
			while (iterator.hasNext()) {
				MasterSetupDiskReader.DiskSetInfo diskSet = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
				if(!isVisible(filter, diskSet)){
					continue;
				}
				VolumesArtifactTableOfContents.DiskInfo diskInfo = diskSet.getDiskInfo(session, artifact, sm.newChild(1));
				if (diskInfo != null) {
					IRepository diskSetRepo = diskSet.getDiskSetRepository(session, new SubProgressMonitor(monitor, 0));
					IStatus status = RepoAs.IArtifactGet(diskSetRepo).getArtifactFile(session, artifact, destination, sm.newChild(1));

					return status;
				}
				sm.worked(1);
			}
			return AbstractReadArtifactRepo.createArtifactNotFoundStatus(IStatus.ERROR, getRepository(), artifact);
		}
		catch (CoreException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
			return status;
		}
		catch (IOException e) {
			IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
			return status;
		}
		finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Interface method. 
	 * Unsupported for this artifact repository.
	 */
	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		// Consistent with hasArtifactToc returning false and the capabilities being NOT_SUPPORTED,
		// this view has no table of contents of its own.
		throw new UnsupportedOperationException();
	}

	/**
	 * Interface method. 
	 * Unsupported for this artifact repository.
	 */
	public IArtifactToc readCachedArtifactToc (IArtifactSession session, IPath tocCache,IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		return IArtifactTocCapabilities.NOT_SUPPORTED;
	}
	
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		return false;
	}

	/**
	 * Returns this for this class and for each of the four interfaces it implements, and null for
	 * any other type.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == MasterSetupDiskArtifactRepository.class) {
			return this;
		}
		if (adapter == IMasterSetupDiskExtensions.class) {
			return this;
		}
		if (adapter == IReadArtifactRepo.class) {
			return this;
		}
		if (adapter == IArtifactGet.class) {
			return this;
		}
		if (adapter == IVolumeAccessByDisk.class) {
			return this;
		}
		return null;
	}

	/* IMasterSetupDiskExtensions */
	
	public IFilterRepository createFilteredRepositoryView(VisibleDiskSetsFilter filter) {
		// The filtered view is built around the owning repository, and that view supplies the
		// filter to the factories below.
		return VisibleDiskSetFilteredMasterSetupDiskRepository.create(getRepository(), filter);
	}

	/**
	 * With no VisibleDiskSetsFilter applied, this instance is already the unfiltered view.
	 */
	public IVolumeAccessByDisk getUnfilteredDiskRepo() {
		return this; // no VisibleDiskSetsFilter
	};
	
	/**
	 * The artifact-access view for a filtered repository routes every call to the private
	 * overloads with the captured filter and reports filteredRepo as its repository.
	 */
	IArtifactGet getArtifactGet(final IRepository filteredRepo, final VisibleDiskSetsFilter filter) {
		return new IArtifactGet() {
		
			public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
				return MasterSetupDiskArtifactRepository.this.existsArtifact(filter, session, artifact, monitor);
			}
			
			public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath destination, IProgressMonitor monitor) {
				return MasterSetupDiskArtifactRepository.this.getArtifactFile(filter, session, artifact, destination, monitor);
			}
			
			public IStatus getArtifactLocator(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor, IArtifactLocator[] result) {
				return MasterSetupDiskArtifactRepository.this.getArtifactLocator(filter, session, artifact, monitor, result);
			}
			
			public IRepository getRepository() {
				return filteredRepo;
			}
		};
	}

	/**
	 * The disk-access view sends every call with the captured filter. Where an operation has no
	 * filter parameter, it filters the results itself or checks visibility first.
	 */
	IVolumeAccessByDisk getVolumeAccessByDisk(final IRepository filteredRepo, final VisibleDiskSetsFilter filter) {
		
		return new IVolumeAccessByDisk() {
		
			public boolean canGetLocatorsFromDisk1(IProgressMonitor monitor) {
				return MasterSetupDiskArtifactRepository.this.canGetLocatorsFromDisk1(monitor);
			}
		
			public boolean disksAvailable(IArtifactSession session, IDiskSetDisks disks, IProgressMonitor monitor) throws CoreException, IOException {
				// A disk set the filter hides is reported as unavailable.
				if (!isVisible(filter, disks.getDiskSet())) {
					return false; // maybe throw exception?
				}
				return MasterSetupDiskArtifactRepository.this.disksAvailable(session, disks, monitor);
			}
		
			public boolean canFindAvailableDisks() {
				return MasterSetupDiskArtifactRepository.this.canFindAvailableDisks();
			}
		
			// The full list, pseudo master included, is built first and then narrowed by id, so
			// the filter decides whether the pseudo master disk set appears.
			public IDiskSet[] getDiskSets(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
				IDiskSet[] allDiskSets = MasterSetupDiskArtifactRepository.this.getDiskSets(session, monitor);
				IDiskSet[] visibleDiskSets = visibleDiskSets(filter, allDiskSets);
				return visibleDiskSets;
			}
		
			public IDiskSet[] getPackageDiskSets(IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor) throws CoreException, IOException {
				return MasterSetupDiskArtifactRepository.this.getPackageDiskSets(filter, session, pkg, monitor);
			}
		
			public void useArtifactLocatorsInOrder(IArtifactSession session, IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
				MasterSetupDiskArtifactRepository.this.useArtifactLocatorsInOrder(filter, session, diskOperation, artifactArgs, options, monitor);
			}
		
			public void visitArtifactsOnDisk(IArtifactSession session, IDiskSet[] diskSets, Collection artifacts, IArtifactOnDiskCallback aodCallback, IProgressMonitor monitor) throws CoreException, IOException {

				// A null request means every visible disk set, so the filter's own disk sets
				// become the requested list; a given list is narrowed to the visible ones before
				// the scan.
				if (diskSets == null) {
					MasterSetupDiskArtifactRepository.this.visitArtifactsOnDisk(session, filter.getDiskSets(), artifacts, aodCallback, monitor);
				}
				else {
					IDiskSet[] visibleDiskSets = visibleDiskSets(filter, diskSets);
					MasterSetupDiskArtifactRepository.this.visitArtifactsOnDisk(session, visibleDiskSets, artifacts, aodCallback, monitor);
				}
			}
		
			public IRepository getRepository() {
				return filteredRepo;
			}
		};
	}
}
