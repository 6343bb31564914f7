package com.ibm.cic.common.downloads;

/**
 * Something that can be asked whether the work it stands for was canceled.
 */
public interface IHasIsCanceled {

	/**
	 * @return true once the work was canceled
	 */
	public boolean isCanceled();
}
