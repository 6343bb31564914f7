/*
 * Runs a batch of artifact operations as a template method. execute checks its arguments and
 * cancellation, supplies a one-call session when the caller passes none, and brackets the
 * subclass's doExecute with optional suspend/resume tracking and a release of the operation
 * context. Arguments come from createArguments as an ArtifactRecords, and getTotalStatusCollection
 * reads one total status per record back out.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationMultiple;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.downloads.SuspendResume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class ArtifactOperationMultiple implements IArtifactOperationMultiple {

	private boolean supportsSuspendResume;

	protected ArtifactOperationMultiple(boolean supportsSuspendResume) {
		this.supportsSuspendResume = supportsSuspendResume;
	}

	/**
	 * Statuses come back in the order the records iterate, so an empty record set gives an empty
	 * list; each record must be an IArtifactOperationRecord or the cast fails.
	 */
	public Collection getTotalStatusCollection(IMultiArtifactOperationArguments records) {
		ArrayList statusList = new ArrayList(records.getRecords().size());
		Iterator iter = records.getRecords().iterator();
		while (iter.hasNext()) {
			IArtifactOperation.IArtifactOperationRecord dlRecord = (IArtifactOperation.IArtifactOperationRecord) iter.next();
			IStatus status = dlRecord.getTotalStatus();
			statusList.add(status);
		}
		return statusList;
	}

	public IMultiArtifactOperationArguments createArguments() {
		return new ArtifactRecords();
	}

	public final void execute(IArtifactSession session, IArtifactOperation.IOperationContext target, MultiArtifactOperationOptions options, IMultiArtifactOperationArguments arguments, IProgressMonitor monitor) {
		if (arguments == null)
			throw new NullPointerException();
		if (target == null)
			throw new NullPointerException();
		if (monitor == null)
			throw new NullPointerException();
		// A monitor that is already canceled marks the arguments canceled and returns before any
		// session is created or the context is released.
		if (monitor.isCanceled()) {
			arguments.setCanceled();
			return;
		}

		// With no session, a one-call session is created and the call recurses into the other
		// branch, and the finally block closes that session even if the work throws.
		if (session == null) {
			IArtifactSession singleCallSession = IArtifactSessionFactory.INSTANCE.createArtifactSession();
			try {
				execute(singleCallSession, target, options, arguments, monitor);
			} finally {
				singleCallSession.close();
			}
		} else {
			// begin and end are paired through the finally block, so every begin is matched by an
			// end even when doExecute throws.
			if (supportsSuspendResume)
				SuspendResume.INSTANCE.begin();
			try {
				doExecute(session, target, arguments, options, monitor);
			} finally {
				// The context is released after doExecute whether it finishes or throws, and
				// before the suspend/resume bracket ends.
				target.release();
				if (supportsSuspendResume)
					SuspendResume.INSTANCE.end();
			}
		}
	}

	protected abstract void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target, IMultiArtifactOperationArguments arguments, MultiArtifactOperationOptions options, IProgressMonitor monitor);

}
