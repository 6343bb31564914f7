/*
 * Base for single-artifact operations. The final execute method rejects a null session, arguments,
 * target or monitor with NullPointerException. If the monitor is already canceled, it marks the
 * arguments canceled and stops; otherwise it hands off to the subclass's doExecute. The target
 * context is released in a finally block, whether doExecute returns or throws.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationSingle;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class ArtifactOperation implements IArtifactOperationSingle {

	public ArtifactOperation() {
	}

	@Override
	public ISingleArtifactOperationArguments createArguments() {
		return new ArtifactRecord();
	}

	@Override
	public final void execute(IArtifactSession session, IArtifactOperation.IOperationContext target, ISingleArtifactOperationArguments arguments,
			IProgressMonitor monitor) {
		try {
			if (session==null) {
				throw new NullPointerException();
			}
			if (arguments==null) {
				throw new NullPointerException();
			}
			if (target==null) {
				throw new NullPointerException();
			}
			if (monitor==null) {
				throw new NullPointerException();
			}
			// Cancellation is checked only once, before doExecute, and a canceled run still
			// reaches the release in the finally block.
			if (monitor.isCanceled()) {
				arguments.setCanceled();
				return;
			}
			doExecute(session, target, arguments, monitor);
		} finally {
			target.release();
		}
	}

	protected abstract void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			ISingleArtifactOperationArguments arguments, IProgressMonitor monitor);

}
