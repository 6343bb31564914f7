/*
 * Asks a readable artifact repository for the locator of one artifact. Callers wrap the repository
 * in a Target and the artifact in an Input through the static factories. doExecute unwraps both,
 * queries the repository's artifact-get view and records the outcome in the operation arguments,
 * as a Result and in the history.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactOperation;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This operation is to retrieve an IArtifactLocator object given an IArtifact
 * object. The retrieved information can be used to access the artifact as
 * needed.
 * 
 */
public class OperationGetArtifactLocator extends ArtifactOperation {

	public static final OperationGetArtifactLocator INSTANCE = new OperationGetArtifactLocator();

	public static class Target extends IArtifactOperation.AbstractOperationContext {

		IReadArtifactRepo repo;

		public Target(IReadArtifactRepo repo) {
			this.repo = repo;
		}

		public IReadArtifactRepo getRepo() {
			return repo;
		}

		/**
		 * A Target only holds a repository reference, so there is nothing to free here.
		 */
		public void release() {
			// do nothing
		}

	}

	public static class Input implements IArtifactOperation.IArtifactOperationInput {

		IArtifact artifact;

		public Input(IArtifact artifact) {
			this.artifact = artifact;
		}

		public IArtifact getArtifact() {
			return artifact;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("artifact='");
			sb.append(artifact.toString());
			sb.append("'");//$NON-NLS-1$
			return sb.toString();
		}
	}

	public static class Result implements IArtifactOperation.IArtifactOperationResult {
		private IArtifactLocator artifactLocator;
		private IStatus status;

		public Result(IArtifactLocator artifactLocator, IStatus status) {
			this.artifactLocator = artifactLocator;
			this.status = status;
		}

		public Result() {
			this(null, null);
		}

		public IArtifactLocator getArtifactLocator() {
			return this.artifactLocator;
		}

		public IStatus getStatus() {
			return this.status;
		}

		public void setArtifactLocator(IArtifactLocator artifactLocator) {
			this.artifactLocator = artifactLocator;
		}

		public void setStatus(IStatus status) {
			this.status = status;
		}
	}

	public static IArtifactOperation.IOperationContext createOperationTarget(IReadArtifactRepo target) {
		return new Target(target);
	}

	public static IArtifactOperation.IArtifactOperationInput createOperationInput(IArtifact artifact) {
		return new Input(artifact);
	}

	protected void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			IArtifactOperationSingle.ISingleArtifactOperationArguments arguments, IProgressMonitor monitor) {
		// A context of another type, or a Target with a null repository, is rejected before any
		// work is done.
		if (!(target instanceof Target)) {
			throw new IllegalArgumentException();
		}
		Target getTarget = (Target) target;
		IReadArtifactRepo repo = getTarget.getRepo();
		if (repo == null) {
			throw new IllegalArgumentException();
		}
		// Check for canceled or the initial execution of the operation
		IStatus status = arguments.getLastStatus();
		// This is a reference comparison with the shared requested status. Any other last status,
		// such as a cancel, leaves the arguments untouched.
		if (status == IArtifactOperation.STATUS_OK_REQUESTED) {
			IArtifactOperation.IArtifactOperationInput input = arguments.getInput();
			// An input of another type is ignored: no result is set and no history is recorded.
			if (input instanceof Input) {
				Input myInput = (Input) input;
				// The one-element array serves as an out parameter that getArtifactLocator fills
				// with the locator.
				IArtifactLocator[] alResult = new IArtifactLocator[1];
				IStatus getLStatus = RepoAs.IArtifactGet(repo).getArtifactLocator(session, myInput.getArtifact(), monitor, alResult);
				// A Result is stored only when the status is neither an error nor a cancel. A
				// warning status, for example, still yields a Result carrying the locator.
				if (!getLStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
					Result myResult = new Result(alResult[0], getLStatus);
					arguments.setResult(myResult);
				}
				// The status is recorded in the history whether or not a Result was set.
				arguments.getHistory().setHistoryStatus(session, getLStatus);
				// A cancel status from the repository also marks the whole operation canceled.
				if (getLStatus.matches(IStatus.CANCEL)) {
					arguments.setCanceled();
				}
			}
		}
	}

}
