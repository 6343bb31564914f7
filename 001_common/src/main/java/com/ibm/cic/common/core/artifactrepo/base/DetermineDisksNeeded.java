/*
 * Works out which disk of a multi-disk repository holds each requested artifact, without reading
 * any artifact content. execute wraps each artifact in an input and builds a context holding the
 * repository and an empty ArtifactsOnDisksInfo. doExecute then hands a disk operation to the
 * inherited disk dispatcher, which calls useDisk with the records for each disk. useDisk files
 * those artifacts under their disk in the shared info object, and execute returns that object once
 * the run finishes.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractDiskOperation;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactsOnDisksInfo;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Determines what disks are needed to read a collection of artifacts.
 */
public class DetermineDisksNeeded extends ArtifactsByDiskOperation {

	/**
	 * Constructor for DetermineDisksNeeded.
	 */
	protected DetermineDisksNeeded() {
		super(true);
	}

	/**
	 * Carries the repository being examined and the result collector. Every sub-context shares the
	 * same collector, so all disks feed one result.
	 */
	private static class DetermineDisksNeededContext extends AbstractOperationContext {
		private final IRepository source;
		private final ArtifactsOnDisksInfo aodi;

		public DetermineDisksNeededContext(IRepository source, ArtifactsOnDisksInfo aodi) {
			this.source = source;
			this.aodi = aodi;
		}

		public IRepository getSource() {
			return this.source;
		}

		public ArtifactsOnDisksInfo getArtifactsOnDisksInfo() {
			return this.aodi;
		}

		@Override
		public void release() {
		}
	}

	private static class ArtifactInput implements IArtifactOperationInput {
		private final IArtifact artifact;

		public ArtifactInput(IArtifact artifact) {
			this.artifact = artifact;
		}

		public IArtifact getArtifact() {
			return this.artifact;
		}

	}

	private static class DetermineDisksNeededDiskOperation extends AbstractDiskOperation
			implements IVolumeAccessByDisk.IDiskOperation {
		private final DetermineDisksNeededContext context;

		DetermineDisksNeededDiskOperation(IArtifactOperationMultiple op, DetermineDisksNeededContext context) {
			super(op);
			this.context = context;
		}

		/**
		 * @see com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDiskOperation#requiresDiskInserted()
		 */
		@Override
		public boolean requiresDiskInserted() {
			// useDisk only sorts records and never reads from the disk, so no disk has to be
			// present.
			return false;
		}

		/**
		 * @see com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDiskOperation#getMultiStatus()
		 */
		@Override
		public CicMultiStatus getMultiStatus() {
			final String msg = Messages.add_artifacts_failed;
			return Statuses.ST.createMultiStatus(15, msg);
		}

		/**
		 * @see com.ibm.cic.common.core.artifactrepo.impl.AbstractDiskOperation#getArtifact(IArtifactOperationRecord)
		 */
		@Override
		public IArtifact getArtifact(IArtifactOperationRecord record) {
			final IArtifactOperationInput input = record.getInput();
			// Inputs of any other type yield null, and useDisk then leaves them out of the disk's
			// artifact list.
			if (input instanceof ArtifactInput) {
				final ArtifactInput ai = (ArtifactInput) input;
				return ai.getArtifact();
			}
			return null;
		}

		/**
		 * @see AbstractDiskOperation#getSourceRepo(IOperationContext)
		 */
		@Override
		public IRepository getSourceRepo(IOperationContext ctxt) {
			// The cast assumes every context passed here was built by this class; any other type
			// throws ClassCastException.
			return ((DetermineDisksNeededContext) ctxt).getSource();
		}

		/**
		 * @see AbstractDiskOperation#getSubContext(IRepository)
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public IOperationContext getSubContext(IRepository repo) {
			// Passing the parent's ArtifactsOnDisksInfo keeps the findings for this repository in
			// the single object that execute returns.
			return new DetermineDisksNeededContext(repo, context.getArtifactsOnDisksInfo());
		}

		/**
		 * @see com.ibm.cic.common.core.artifactrepo.impl.AbstractDiskOperation#useDisk(com.ibm.cic.common.core.artifactrepo.IArtifactSession,
		 *      com.ibm.cic.common.core.repository.IRepository,
		 *      com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDisk,
		 *      com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDiskSetDisks,
		 *      com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments,
		 *      com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions,
		 *      org.eclipse.core.runtime.IProgressMonitor)
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public IStatus useDisk(IArtifactSession session, IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allUsedDisks, IMultiArtifactOperationArguments diskArgs,
				MultiArtifactOperationOptions options, IProgressMonitor monitor) {
			final ArtifactsOnDisksInfo aods = context.getArtifactsOnDisksInfo();
			// One entry per disk, created with that disk's record count; for example, a disk with
			// three records gets an entry built with 3.
			final ArtifactsOnDisksInfo.ArtifactsOnDiskInfo aod = new ArtifactsOnDisksInfo.ArtifactsOnDiskInfo(disk,
					diskArgs.getRecordCount());
			final List<IArtifactOperationRecord> records = diskArgs.getRecords();
			Iterator<IArtifactOperationRecord> iter = records.iterator();
			while (iter.hasNext()) {
				final IArtifactOperationRecord record = iter.next();
				final IArtifact artifact = getArtifact(record);
				if (artifact != null) {
					aod.addArtifact(artifact);
				}
				// Every record gets an OK status, including one whose artifact was null, so the
				// run reports no per-record failure.
				record.getHistory().setHistoryStatus(session, Status.OK_STATUS);
			}

			// The entry is stored only after the loop, so it is complete when put, keyed by the
			// disk.
			aods.putArtifactsOnDisk(disk, aod);

			// Always reports success; the outcome lives in the collector, not in the status.
			return Status.OK_STATUS;
		}

	}

	public static ArtifactsOnDisksInfo execute(IArtifactSession session, IVolumeAccessByDisk diskRep,
			Collection<IArtifact> artifacts, IProgressMonitor monitor) {
		final DetermineDisksNeeded op = new DetermineDisksNeeded();
		final ArtifactsOnDisksInfo aod = new ArtifactsOnDisksInfo();
		// The context starts from the disk repository's own repository; doExecute rejects it if
		// that is null.
		IOperationContext target = new DetermineDisksNeededContext(diskRep.getRepository(), aod);
		// Continue-on-error options keep the run going past a failing record rather than stopping
		// early.
		final MultiArtifactOperationOptions options = MultiArtifactOperationOptions.newContinueOnErrorOptions();
		final IMultiArtifactOperationArguments arguments = op.createArguments();
		for (IArtifact artifact : artifacts) {
			arguments.addInput(new ArtifactInput(artifact));
		}

		// Any status from the run is dropped; the caller gets only the collected disk map, filled
		// in as a side effect during this call.
		op.execute(session, target, options, arguments, monitor);
		return aod;
	}

	/**
	 * @see com.ibm.cic.common.core.artifactrepo.base.ArtifactOperationMultiple#doExecute()
	 */
	@Override
	protected void doExecute(IArtifactSession session, IOperationContext target, IMultiArtifactOperationArguments args,
			MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		DetermineDisksNeededContext context = (DetermineDisksNeededContext) target;
		// A null source repository is refused before any disk is visited.
		if (context.getSource() == null) {
			throw new IllegalArgumentException();
		}
		// Passing this operation lets the disk operation report back to the running multi-artifact
		// operation.
		final IVolumeAccessByDisk.IDiskOperation diskOperation = new DetermineDisksNeededDiskOperation(this, context);
		super.doExecuteDiskOperation(session, diskOperation, target, args, options, monitor);
	}

}
