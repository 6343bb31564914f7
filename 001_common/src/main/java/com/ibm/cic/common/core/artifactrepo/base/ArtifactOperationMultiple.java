/*
 * Base for batch artifact operations. execute checks its arguments and stops early when the
 * monitor is already canceled. When no session is given it supplies one for the call, and it wraps
 * the subclass's doExecute with release of the target and, if enabled, DownloadUI begin and end
 * calls.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactRecords;
import com.ibm.cic.common.downloads.DownloadUI;
import com.ibm.cic.common.downloads.IDownloadUI;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

abstract class ArtifactOperationMultiple implements IArtifactOperationMultiple {

	/**
	 * When true, execute brackets doExecute with DownloadUI.beginDownloads and endDownloads.
	 */
	private final boolean supportsSuspendResume;

	protected ArtifactOperationMultiple(boolean supportsSuspendResume) {
		this.supportsSuspendResume = supportsSuspendResume;
	}

	/**
	 * Returns one total status per record, in record order.
	 */
	public Collection<IStatus> getTotalStatusCollection(IMultiArtifactOperationArguments records) {
		ArrayList<IStatus> statusList = new ArrayList<IStatus>(records.getRecords().size());
		for (IArtifactOperation.IArtifactOperationRecord dlRecord : records.getRecords()) {
			IStatus status = dlRecord.getTotalStatus();
			statusList.add(status);
		}
		return statusList;
	}

	public IMultiArtifactOperationArguments createArguments() {
		return new ArtifactRecords();
	}

	public final void execute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			MultiArtifactOperationOptions options, IMultiArtifactOperationArguments arguments, IProgressMonitor monitor) {

		if (arguments == null) {
			throw new NullPointerException();
		}
		if (target == null) {
			throw new NullPointerException();
		}
		if (monitor == null) {
			throw new NullPointerException();
		}
		// An already canceled monitor marks the arguments canceled before any session is created
		// or the target is released.
		if (monitor.isCanceled()) {
			arguments.setCanceled();
			return;
		}

		if (session == null) {
			// The recursive call with this session takes the else branch; the session is closed
			// even if that call throws.
			IArtifactSession singleCallSession = IArtifactSessionFactory.INSTANCE.createArtifactSession();
			try {

				execute(singleCallSession, target, options, arguments, monitor);

			} finally {
				singleCallSession.close();
			}
		} else {
			IDownloadUI ui = null;
			if (supportsSuspendResume) {
				ui = DownloadUI.INSTANCE.getUI();
				DownloadUI.beginDownloads(ui);
			}
			try {
				doExecute(session, target, arguments, options, monitor);
			} finally {
				// The target is released after doExecute, even when doExecute throws.
				target.release();
				if (supportsSuspendResume) {
					DownloadUI.endDownloads(ui);
				}
			}
		}
	}

	protected abstract void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			IMultiArtifactOperationArguments arguments, MultiArtifactOperationOptions options, IProgressMonitor monitor);
}
