/*
 * Holds the partial file of an incomplete download, so that releaseAll can delete it.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.IDownloadIncomplete;

import java.io.File;

/**
 * What an incomplete download into a file left: the partial file.
 */
public class DownloadedIncompleteUsingFile implements IDownloadIncomplete {

	private final File file;

	public DownloadedIncompleteUsingFile(File file) {
		this.file = file;
	}

	/**
	 * Deletes the partial file.
	 */
	public void releaseAll() {
		// A null file makes releaseAll do nothing.
		if (file != null) {
			FileUtil.rm(file);
		}
	}

	public String toString() {
		return "DownloadedIncompleteUsingFile " + file; //$NON-NLS-1$
	}
}
