/*
 * Describes how a repository spread over removable disks is read. Disk sets are found, either all
 * of them or those of one package, the disks to use are picked from a set, and artifacts are
 * matched to the disk that holds them. useArtifactLocatorsInOrder then drives an IDiskOperation
 * disk after disk, handing it each disk's repository and the records of the artifacts on that
 * disk. Failures are gathered in the operation's multi-status. The availability checks tell
 * callers whether disks can be reached without asking the user.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationMultiple;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.internal.volrepo.VolumeAtocUtil;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.CicMultiStatus;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Access to an artifact repository spread over the disks of one or more disk sets: artifacts are
 * got disk by disk, so that each disk is inserted once.
 */
public interface IVolumeAccessByDisk {

	/**
	 * A set of disks.
	 */
	public interface IDiskSet {
		public String getId();

		public String getLabel();

		/**
		 * @return the number of disks, -1 if not known
		 */
		public int getDiskCount();

		/**
		 * @return the disks of the set that are used
		 */
		public IDiskSetDisks useDisks(VolumeAtocUtil.OrderedDisks disks);

		/**
		 * @return all disks of the set
		 */
		public IDiskSetDisks useAllDisks();
	}

	/**
	 * One disk of a disk set.
	 */
	public interface IDisk {
		/**
		 * @return the number of the disk, from 1
		 */
		public int getDiskNumber();

		/**
		 * @return the index of the disk, from 0
		 */
		public int getDiskIndex();

		/**
		 * The set this disk belongs to. Number and index count within it, so disk number 1 has
		 * index 0 and disk number 3 has index 2.
		 */
		public IDiskSet getDiskSet();
	}

	/**
	 * Some disks of a disk set.
	 */
	public interface IDiskSetDisks {
		/**
		 * The set that every disk returned by getDisks belongs to.
		 */
		public IDiskSet getDiskSet();

		/**
		 * @return the {@link IDisk}s, in order
		 */
		public Collection getDisks();
	}

	/**
	 * Told on which disk each artifact is.
	 */
	public interface IArtifactOnDiskCallback {
		/**
		 * Receives the disk on which visitArtifactsOnDisk found the artifact, within the disk sets
		 * it was given.
		 */
		public void onDisk(IArtifact artifact, IDisk disk);

		/**
		 * Receives an artifact that visitArtifactsOnDisk found on none of the disks of the given
		 * disk sets.
		 */
		public void notOnAnyDisk(IArtifact artifact);
	}

	/**
	 * An operation done disk by disk.
	 */
	public interface IDiskOperation {
		/**
		 * The multi-artifact operation whose records are split over the disks and run one disk at
		 * a time.
		 */
		public IArtifactOperationMultiple getOperation();

		/**
		 * @return the artifact of a record
		 */
		public IArtifact getArtifact(IArtifactOperation.IArtifactOperationRecord record);

		/**
		 * @return the repository of the artifacts of the operation
		 */
		public IRepository getSourceRepo(IArtifactOperation.IOperationContext context);

		/**
		 * @return the context of the operation on the repository of one disk
		 */
		public IArtifactOperation.IOperationContext getSubContext(IRepository repo);

		/**
		 * @return the multi-status collecting the failures
		 */
		public CicMultiStatus getMultiStatus();

		/**
		 * @return true if the disk must be inserted for the operation
		 */
		public boolean requiresDiskInserted();

		/**
		 * Does the operation on the records of the artifacts on one disk.
		 * 
		 * @param repo the repository of the disk
		 * @param disk the disk, null for a repository that is not on disks
		 * @param allDisks all disks used
		 */
		public IStatus useDisk(IArtifactSession session, IRepository repo, IDisk disk, IDiskSetDisks allDisks,
				IMultiArtifactOperationArguments diskArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor);
	}

	/**
	 * @return true if the locators of the artifacts can be got from disk 1 alone
	 */
	public boolean canGetLocatorsFromDisk1(IProgressMonitor monitor);

	/**
	 * @return true if the disks are available without asking the user to insert them
	 */
	public boolean disksAvailable(IArtifactSession session, IDiskSetDisks disks, IProgressMonitor monitor)
			throws CoreException, IOException;

	/**
	 * @return true if disks can be found without asking the user
	 */
	public boolean canFindAvailableDisks();

	/**
	 * Returns every disk set of the repository, while getPackageDiskSets narrows them to those of
	 * one package.
	 */
	public IDiskSet[] getDiskSets(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException;

	/**
	 * @return the disk sets holding the artifacts of a package
	 */
	public IDiskSet[] getPackageDiskSets(IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor)
			throws CoreException, IOException;

	/**
	 * Tells the callback on which disk of the disk sets each artifact is.
	 */
	public void visitArtifactsOnDisk(IArtifactSession session, IDiskSet[] diskSets, Collection artifacts,
			IArtifactOnDiskCallback callback, IProgressMonitor monitor) throws CoreException, IOException;

	/**
	 * Does the disk operation on the records, disk after disk.
	 */
	public void useArtifactLocatorsInOrder(IArtifactSession session, IDiskOperation diskOperation,
			IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options,
			IProgressMonitor monitor);

	/**
	 * The repository this disk access works on.
	 */
	public IRepository getRepository();
}
