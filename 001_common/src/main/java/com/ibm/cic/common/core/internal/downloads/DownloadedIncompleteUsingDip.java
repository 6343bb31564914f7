/*
 * Holds what an incomplete download left behind, so that one releaseAll call can clean it up. It
 * releases the slot back to the shared DownloadInProgressManager.INSTANCE and deletes the files of
 * the failed attempts.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What an incomplete download left: its download-in-progress slot (with the partial file) and the
 * files of attempts whose digest did not match.
 */
public class DownloadedIncompleteUsingDip implements IDownloadIncomplete {

	private final DownloadInProgressManager.IDownloadInProgress dip;
	private final List badDownloads;

	/**
	 * @param dip
	 * @param badDownloads the {@link IDownloadedFile}s of attempts whose digest did not match
	 */
	public DownloadedIncompleteUsingDip(DownloadInProgressManager.IDownloadInProgress dip, List badDownloads) {
		this.dip = dip;
		// The list is copied, so clearing it in releaseAll never touches the caller's list, and
		// later changes by the caller do not reach this object.
		this.badDownloads = new ArrayList(badDownloads);
	}

	/**
	 * Releases the slot, which deletes the partial file when no other request holds it, and deletes
	 * the files of the bad attempts.
	 */
	public void releaseAll() {
		// The slot is released before the bad files are deleted.
		DownloadInProgressManager.INSTANCE.release(dip);
		for (Object o : badDownloads) {
			// The list is raw, so each element is cast here; any element that is not an
			// IDownloadedFile throws ClassCastException part way through the loop.
			File file = ((IDownloadedFile) o).getFile();
			if (file != null) {
				FileUtil.rm(file);
			}
		}
		// After clearing, a second releaseAll releases the slot again but deletes no files.
		badDownloads.clear();
	}

	public String toString() {
		return "DownloadedIncompleteUsingDip dip=" + dip + " bad=" + badDownloads; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
