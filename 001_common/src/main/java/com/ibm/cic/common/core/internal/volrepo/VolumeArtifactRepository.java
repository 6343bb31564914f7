/*
 * Serves the artifacts of a volume repository disk by disk, taking each artifact's disk from the
 * volume artifact table of contents that the subclass's VolumeSetReader provides. Subclasses
 * supply the reader and the repository, and all disk queries and per-disk work go through the
 * reader's helper. The only disk set is the one in that table. useArtifactLocatorsInOrder groups
 * the requested records by disk, gives a not-found status to the rest, and then runs one batch per
 * disk in the order the table returns.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The artifacts of a volume repository: read disk by disk, the disk of each artifact being given
 * by the table of contents of the disk set ({@code toc/datoc.xml}). It has no artifact table of
 * contents of its own.
 */
public abstract class VolumeArtifactRepository implements IReadArtifactRepo, IVolumeAccessByDisk {

	private final String location;

	/**
	 * @param location the location of the repository, for messages
	 */
	public VolumeArtifactRepository(String location) {
		this.location = location;
	}

	public abstract VolumeSetReader getVolumeSetReader();

	public abstract IRepository getRepository();

	public Object getAdapter(Class adapter) {
		// The artifact-get adapter comes from the helper for this repository. Any other adapter
		// type is answered only by this object itself.
		if (adapter == com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet.class) {
			return getVolumeSetReader().getHelper().getArtifactGet(getRepository());
		}
		if (adapter.isInstance(this)) {
			return this;
		}
		return null;
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		// The repository has no artifact table of contents of its own, so every query about one
		// answers not supported, false or null.
		return IArtifactTocCapabilities.NOT_SUPPORTED;
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		return false;
	}

	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		return null;
	}

	public IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath cacheLocation, IProgressMonitor monitor) {
		return null;
	}

	/**
	 * @return true if the metadata of the repository has the offering or fix
	 */
	public static boolean hasPackage(IRepository repo, IArtifactSession session, IOfferingOrFix pkg,
			IProgressMonitor monitor) {
		if (repo == null) {
			return false;
		}
		// An offering with that id and version is looked for first, then a fix.
		if (repo.findOffering(pkg.getIdentity(), pkg.getVersion(), monitor) != null) {
			return true;
		}
		return repo.findFix(pkg.getIdentity(), pkg.getVersion(), monitor) != null;
	}

	private VolumeAtocUtil getDatoc(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		return getVolumeSetReader().getVolumeArtifactToc(session, monitor);
	}

	public boolean canGetLocatorsFromDisk1(IProgressMonitor monitor) {
		return false;
	}

	public boolean disksAvailable(IArtifactSession session, IDiskSetDisks disks, IProgressMonitor monitor)
			throws CoreException {
		// Every disk must be available, so the first missing disk gives false, and an empty disk
		// list gives true.
		for (Object o : disks.getDisks()) {
			if (!getVolumeSetReader().getHelper().isDiskAvailable((IDisk) o, monitor)) {
				return false;
			}
		}
		return true;
	}

	public boolean canFindAvailableDisks() {
		return getVolumeSetReader().getHelper().canFindAvailableDisks();
	}

	public IDiskSet[] getDiskSets(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		// There is always exactly one disk set: the one of the volume table of contents.
		return new IDiskSet[] { getDatoc(session, monitor).getDiskSet() };
	}

	public IDiskSet[] getPackageDiskSets(IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor)
			throws CoreException, IOException {
		// A package that is not in the metadata repository needs no disks, so an empty array comes
		// back.
		if (!hasPackage(getVolumeSetReader().getMetaRepo(monitor), session, pkg, monitor)) {
			return new IDiskSet[0];
		}
		return getDiskSets(session, monitor);
	}

	public void visitArtifactsOnDisk(IArtifactSession session, IDiskSet[] diskSets, Collection artifacts,
			IArtifactOnDiskCallback callback, IProgressMonitor monitor) throws CoreException, IOException {
		VolumeAtocUtil datoc = getDatoc(session, monitor);
		// Null diskSets means every set. A list without this repository's disk set visits nothing.
		if (diskSets != null && !java.util.Arrays.asList(diskSets).contains(datoc.getDiskSet())) {
			return;
		}
		List notOnDisk = new ArrayList();
		datoc.artifactsOnDisks(session, artifacts, callback, notOnDisk, monitor);
		// Artifacts found on no disk are reported only after all the per-disk callbacks.
		for (Object o : notOnDisk) {
			callback.notOnAnyDisk((IArtifact) o);
		}
	}

	/**
	 * Does the operation disk by disk, in the order of the disks needed. A record whose artifact is
	 * on no disk gets a not-found status.
	 */
	public void useArtifactLocatorsInOrder(IArtifactSession session, IDiskOperation diskOperation,
			IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options,
			IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// Of the 100 work units, 5 go to reading the table, 5 to ordering the disks, 5 to grouping
		// the records, and 85 are shared among the disks.
		monitor.beginTask("", 100); //$NON-NLS-1$
		try {
			VolumeAtocUtil datoc = getDatoc(session, new SubProgressMonitor(monitor, 5));
			final Map<IArtifact, IArtifactOperation.IArtifactOperationRecord> byArtifact = new HashMap<IArtifact, IArtifactOperation.IArtifactOperationRecord>();
			for (IArtifactOperation.IArtifactOperationRecord record : artifactArgs.getRecords()) {
				// Only records still in the requested state take part, and the others keep their
				// status. Records for the same artifact collapse to the last one.
				if (record.getLastStatus() != IArtifactOperation.STATUS_OK_REQUESTED)
					continue;
				// Records for which the operation finds no artifact are left untouched.
				IArtifact artifact = diskOperation.getArtifact(record);
				if (artifact != null)
					byArtifact.put(artifact, record);
			}
			List notOnDisk = new ArrayList();
			VolumeAtocUtil.OrderedDisks usedDisks = datoc.getUsedDisks(session, byArtifact.keySet(), notOnDisk,
					new SubProgressMonitor(monitor, 5));
			// Every artifact that getUsedDisks leaves in notOnDisk gets an error not-found status
			// in its record's history.
			for (Object o : notOnDisk) {
				IArtifact artifact = (IArtifact) o;
				byArtifact.get(artifact).getHistory().setHistoryStatus(session,
						AbstractReadArtifactRepo.createArtifactNotFoundStatus(IStatus.ERROR, getRepository(), artifact));
			}
			final Map<IDisk, IMultiArtifactOperationArguments> byDisk = new HashMap<IDisk, IMultiArtifactOperationArguments>();
			final IDiskOperation op = diskOperation;
			// A second pass files each record under its disk, creating that disk's argument set
			// from the operation on first use. notOnAnyDisk does nothing because those records
			// already have their status.
			datoc.artifactsOnDisks(session, new ArrayList(byArtifact.keySet()), new IArtifactOnDiskCallback() {
				public void onDisk(IArtifact artifact, IDisk disk) {
					IMultiArtifactOperationArguments args = byDisk.get(disk);
					if (args == null) {
						args = op.getOperation().createArguments();
						byDisk.put(disk, args);
					}
					args.addRecord(byArtifact.get(artifact));
				}

				public void notOnAnyDisk(IArtifact artifact) {
					// already given a status
				}
			}, null, new SubProgressMonitor(monitor, 5));
			// n is at least 1, so an empty disk list cannot cause a division by zero; e.g. 4 disks
			// get 85 / 4 = 21 units each.
			int n = Math.max(usedDisks.size(), 1);
			for (int i = 0; i < usedDisks.size(); i++) {
				IDisk disk = (IDisk) usedDisks.get(i);
				IMultiArtifactOperationArguments diskArgs = byDisk.get(disk);
				// A disk in the order that has no records is skipped and fires no events.
				if (diskArgs == null)
					continue;
				// The before and after events carry the disk, the result of useDisks for the used
				// disks, and that disk's arguments.
				options.getFireEvents().onBeforeUseDisk(getRepository(), disk, disk.getDiskSet().useDisks(usedDisks), diskArgs);
				// i passes the disk's position in the order to the helper.
				getVolumeSetReader().getHelper().useArtifactLocatorsOnDisk(getVolumeSetReader(), session, diskOperation,
						diskArgs, options, usedDisks, disk, i, new SubProgressMonitor(monitor, 85 / n));
				options.getFireEvents().onUsedDisk(getRepository(), disk, disk.getDiskSet().useDisks(usedDisks), diskArgs);
				IStatus failed = diskArgs.getFailedOperationStatus();
				// Cancellation is checked after the after-event, so listeners still see the disk.
				// It stops the whole run and sets no failed status.
				if (diskArgs.isCanceled()) {
					artifactArgs.setCanceled();
					return;
				}
				// An ERROR or CANCEL status is copied to the caller's arguments, and a later
				// failing disk overwrites an earlier one. With continueOnError set, only an error
				// moves on to the next disk; a cancel always stops.
				if (failed != null && failed.matches(IStatus.ERROR | IStatus.CANCEL)) {
					artifactArgs.setFailedOperationStatus(failed);
					if (failed.matches(IStatus.CANCEL) || !options.getContinueOnError())
						return;
				}
			}
		} catch (CoreException e) {
			// A CoreException with cancel severity marks the whole operation canceled, and any
			// other one becomes its failed status.
			if (e.getStatus().matches(IStatus.CANCEL))
				artifactArgs.setCanceled();
			else
				artifactArgs.setFailedOperationStatus(e.getStatus());
		} catch (IOException e) {
			// An IOException is reported as a failure to get artifact files from the repository
			// location.
			artifactArgs.setFailedOperationStatus(AbstractReadArtifactRepo.createGetArtifactFilesFailedOperationError(
					location, null, e));
		} finally {
			// done runs on every exit, including the early returns.
			monitor.done();
		}
	}
}
