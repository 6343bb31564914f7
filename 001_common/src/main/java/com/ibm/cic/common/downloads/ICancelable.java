package com.ibm.cic.common.downloads;

/**
 * Interface for doing cancellation.
 *
 */
public interface ICancelable extends IHasIsCanceled {

	/**
	 * Redeclared from IHasIsCanceled; callers may cancel as well as query.
	 */
	public boolean isCanceled();
	
	public void cancel();
}
