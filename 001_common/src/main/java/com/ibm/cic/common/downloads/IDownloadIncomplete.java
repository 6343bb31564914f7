package com.ibm.cic.common.downloads;

/**
 * What an incomplete download left behind (partial or corrupt files), kept for a later attempt.
 */
public interface IDownloadIncomplete {

	/**
	 * Gives up what was left: partial and corrupt files are released and no longer kept for a later
	 * attempt.
	 */
	public void releaseAll();
}
