/*
 * Specializes the modify-and-update-table operation for putting artifacts into a repository. Each
 * record goes to doAddOrCopy with a one-element array for the target locator, and afterwards the
 * table of contents gets add-or-change entries. For each record, the artifact entered in the table
 * is the target locator's artifact, kept in an AddOrCopyResult on the record, and falls back to
 * the record's own artifact.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactTocUpdate;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An operation putting artifacts into a repository: each record gets the locator of the artifact
 * in the target repository ({@link AddOrCopyResult}), whose artifact (with the content info worked
 * out while adding) is entered in the table of contents.
 */
public abstract class AbstractAddCopyArtifacts extends AbstractModifyArtifactsAndUpdateToc {

	/**
	 * The result of adding or copying one artifact.
	 */
	public static class AddOrCopyResult implements IArtifactOperation.IArtifactOperationResult {
		/**
		 * May be null; getArtifactForToc then uses the record's own artifact.
		 */
		private final IArtifactLocator targetLocator;
		private final IStatus status;

		public AddOrCopyResult(IArtifactLocator targetLocator, IStatus status) {
			this.targetLocator = targetLocator;
			this.status = status;
		}

		/**
		 * @return the locator of the artifact in the target repository
		 */
		public IArtifactLocator getTargetLocator() {
			return targetLocator;
		}

		public IStatus getStatus() {
			return status;
		}
	}

	protected AbstractAddCopyArtifacts() {
		// Add and copy operations are built with suspend and resume enabled.
		super(true);
	}

	/**
	 * @return the artifact a record puts into the repository
	 */
	protected abstract IArtifact getArtifact(IArtifactOperation.IArtifactOperationRecord record);

	/**
	 * Adds or copies the artifact of a record.
	 * 
	 * @param outTargetLocator its first element receives the locator in the target repository
	 * @return true if the record was processed
	 */
	protected abstract boolean doAddOrCopy(IReadArtifactRepo repo, IArtifactSession session,
			SingleArtifactOperationOptions options, IArtifactOperation.IArtifactOperationRecord record,
			IProgressMonitor monitor, IArtifactLocator[] outTargetLocator);

	@Override
	protected boolean doSingleRecord(Context context, IReadArtifactRepo repo, IArtifactSession session,
			SingleArtifactOperationOptions options, IArtifactOperation.IArtifactOperationRecord record,
			IProgressMonitor monitor) {
		// The new one-element array is dropped after the call, so a subclass must keep the target
		// locator in the record's AddOrCopyResult for the table update to see it.
		return doAddOrCopy(repo, session, options, record, monitor, new IArtifactLocator[1]);
	}

	@Override
	protected IStatus doUpdateToc(IArtifactTocUpdate tocUpdate, IArtifactSession session, IArtifact[] artifacts,
			IProgressMonitor monitor) {
		// Every successful artifact goes through the add-or-change update of the table.
		return tocUpdate.updateArtifactTocAddOrChange(session, artifacts, monitor);
	}

	/**
	 * @return the artifact of the target locator, or the artifact of the record if there is none
	 */
	@Override
	protected IArtifact getArtifactForToc(IArtifactOperation.IArtifactOperationRecord record) {
		// Any other result type, or a null target locator, falls through to getArtifact(record).
		IArtifactOperation.IArtifactOperationResult result = record.getResult();
		if (result instanceof AddOrCopyResult) {
			IArtifactLocator target = ((AddOrCopyResult) result).getTargetLocator();
			if (target != null) {
				return target.getArtifact();
			}
		}
		return getArtifact(record);
	}
}
