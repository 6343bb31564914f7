package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * 
 * Supports an operation that supports bulk processing of IArtifact instances.
 */
public interface IArtifactOperationMultiple extends IArtifactOperation {

	/** 
	 * Create an instance of operation arguments.
	 * 
	 * @return arguments for this operation
	 */
	IMultiArtifactOperationArguments createArguments();

	/**
	 * Execute an operation against this operation object.
	 * 
	 * @param session
	 *            corresponds to open session with repository
	 * @param target
	 *            specifies the target operation
	 * @param options
	 *            options for this operation
	 * @param args
	 *            arguments of this operation
	 * @param monitor
	 *            provides progress reporting
	 */
	void execute(IArtifactSession session, IOperationContext target, MultiArtifactOperationOptions options,
			IMultiArtifactOperationArguments args, IProgressMonitor monitor);

	/**
	 * Gets a status distilled from the given arguments.
	 * 
	 * @param multiArgs
	 * @return list of total status
	 */
	Collection<IStatus> getTotalStatusCollection(IMultiArtifactOperationArguments multiArgs);
}
