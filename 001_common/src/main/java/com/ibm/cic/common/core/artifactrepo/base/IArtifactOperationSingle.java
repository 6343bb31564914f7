/*
 * Declares an artifact operation whose createArguments result has the argument type that execute
 * takes, alongside a session, target context and progress monitor.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IArtifactOperationSingle extends IArtifactOperation {

	/**
	 * One object serves as both the operation's arguments and its record.
	 */
	public static interface ISingleArtifactOperationArguments
			extends IArtifactOperationArguments, IArtifactOperationRecord {
	}
	
	public ISingleArtifactOperationArguments createArguments();

	public void execute(IArtifactSession session,
			IOperationContext target,
			ISingleArtifactOperationArguments args,
			IProgressMonitor monitor);

}
