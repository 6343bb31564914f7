package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactTocUpdate;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.StatusCodes;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Removes artifact content from a repository without updating the table of contents per artifact;
 * the table of contents is updated once for the batch through doUpdateToc.
 */
public class RemoveArtifacts extends AbstractModifyArtifactsAndUpdateToc {

	protected RemoveArtifacts() {
		super(false);
	}

	static public final RemoveArtifacts INSTANCE = new RemoveArtifacts();

	public static class RemoveInput
			implements IArtifactOperation.IArtifactOperationInput {
		private final IArtifactLocator locator;

		/**
		 * A locator that specifies the artifact content to remove and the
		 * associated artifact.
		 * 
		 * @param locator
		 */
		RemoveInput(IArtifactLocator locator) {
			this.locator = locator;
		}

		public IArtifactLocator getLocator() {
			return locator;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("locator='"); //$NON-NLS-1$
			sb.append(locator.toString());
			sb.append("'"); //$NON-NLS-1$
			return sb.toString();
		}

	}

	/**
	 * create an input for an artifact operation that will result in the content
	 * for an artifact with the key of the provided artifact being removed from
	 * the repository.
	 * 
	 * @param locator
	 *            the locator
	 * @return the input for the artifact operation
	 */
	public static IArtifactOperation.IArtifactOperationInput createRemoveRequest(
			IArtifactLocator locator) {
		return new RemoveInput(locator);
	}

	@Override
	protected boolean doSingleRecord(Context context, IReadArtifactRepo repo,
			IArtifactSession session, SingleArtifactOperationOptions options,
			IArtifactOperationRecord record, IProgressMonitor monitor) {

		IArtifactOperationInput input = record.getInput();

		if (input instanceof RemoveInput) {
			RemoveInput removeInput = (RemoveInput) input;

			// Only the content is removed here; the table of contents entry is dropped later
			// through doUpdateToc for all artifacts in the batch.
			IStatus status = RepoAs.IArtifactWrite(repo)
					.removeArtifactNoTocUpdate(session,
							removeInput.getLocator(), monitor);
			record.getHistory().setHistoryStatus(session, status);

			// True tells the caller this operation handled the record; false is returned for
			// inputs of any other type.
			return true;
		}
		return false;
	}

	@Override
	public boolean isSuccessRecord(IArtifactOperationRecord record) {
		IStatus status = record.getLastStatus();

		// Content already absent counts as success, so removing an artifact twice, or one that was
		// never stored, is not reported as a failure.
		if (StatusCodes.isContentNotFound(status)) {
			return true;
		}
		// Checked after the not-found case, so a not-found error still counts as success while any
		// other error or a cancel fails.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return false;
		}
		// A status that is still the requested-OK placeholder means no removal result was recorded
		// for this record, so it is not counted as a success.
		if (status == STATUS_OK_REQUESTED) {
			return false;
		}
		return true;
	}

	@Override
	protected IStatus doUpdateToc(IArtifactTocUpdate tocUpdate,
			IArtifactSession session, IArtifact[] artifacts,
			IProgressMonitor monitor) {
		// This is the service that will record the removal of these
		// artifacts
		IStatus status = tocUpdate.updateArtifactTocRemove(session, artifacts,
				monitor);
		return status;
	}

	@Override
	protected IArtifact getArtifactForToc(IArtifactOperationRecord record) {
		IArtifactOperationInput input = record.getInput();
		if (input instanceof RemoveInput) {
			RemoveInput removeInput = (RemoveInput) input;
			return removeInput.getLocator().getArtifact();
		}
		// A null result is returned for inputs this operation did not create.
		return null;
	}

}
