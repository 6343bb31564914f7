package com.ibm.cic.common.downloads;

import java.io.File;

/**
 * The result of a download into a file.
 */
public interface IDownloadedFile extends IDownloaded {

	/**
	 * @return the file downloaded, null if there is none
	 */
	public File getFile();

	/**
	 * @return the content info of the download, which the caller may complete (e.g. with computed
	 *         digests)
	 */
	public IMutableContentInfo getMutableDownloadContentInfo();

	/**
	 * @return what is left of a download that did not complete, null if nothing is left
	 */
	public IDownloadIncomplete getIncompleteDownload();
}
