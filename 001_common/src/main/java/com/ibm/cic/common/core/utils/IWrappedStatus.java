package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that stands for another status, with its own message or severity.
 */
public interface IWrappedStatus extends IStatus {

	/**
	 * @return the status this one wraps
	 */
	public IStatus getWrappedStatus();
}
