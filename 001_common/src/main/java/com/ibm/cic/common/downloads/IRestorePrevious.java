package com.ibm.cic.common.downloads;

/**
 * Puts back what was in place before a value was set.
 */
public interface IRestorePrevious {

	/**
	 * Restores the previous value.
	 */
	public void restore();
}
