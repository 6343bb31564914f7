package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IContent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Interface that can resolve adapter data on demand from an IContent.
 */
public interface IAdapterDataResolver {

	/**
	 * Resolve the adapter data
	 * @param source the content
	 * @param mon the progress monitor
	 * @return resolve status
	 */
	IStatus resolveIUAdapterData(IContent source, IProgressMonitor mon);
}
