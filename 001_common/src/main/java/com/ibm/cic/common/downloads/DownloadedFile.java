/*
 * Holds a download's status, file, content info and leftovers. All fields are fixed at
 * construction except the content info, which may be swapped for a mutable copy. The shorter
 * constructors fill the missing arguments with null and chain to the four-argument one.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.utils.ICicStatus;

import java.io.File;

/**
 * The result of a download into a file.
 */
public class DownloadedFile implements IDownloadedFile {

	private final ICicStatus status;
	private final File file;
	/**
	 * Not final because getMutableDownloadContentInfo may replace it with a mutable copy.
	 */
	private IContentInfo contentInfo;
	private final IDownloadIncomplete incompleteDownload;

	/**
	 * A download that left no file.
	 * 
	 * @param status
	 * @param incompleteDownload may be null
	 */
	public DownloadedFile(ICicStatus status, IDownloadIncomplete incompleteDownload) {
		// Both the file and the content info are null here.
		this(status, null, null, incompleteDownload);
	}

	/**
	 * @param status
	 * @param file may be null
	 * @param contentInfo may be null
	 */
	public DownloadedFile(ICicStatus status, File file, IContentInfo contentInfo) {
		this(status, file, contentInfo, null);
	}

	/**
	 * @param status
	 * @param file may be null
	 * @param contentInfo may be null
	 * @param incompleteDownload may be null
	 */
	public DownloadedFile(ICicStatus status, File file, IContentInfo contentInfo,
			IDownloadIncomplete incompleteDownload) {
		this.status = status;
		this.file = file;
		this.contentInfo = contentInfo;
		this.incompleteDownload = incompleteDownload;
	}

	public File getFile() {
		return file;
	}

	public ICicStatus getStatus() {
		return status;
	}

	public IContentInfo getDownloadContentInfo() {
		return contentInfo;
	}

	/**
	 * A content info that is not mutable (or none) is replaced by a mutable copy, which is then
	 * kept as the content info of this download.
	 */
	public synchronized IMutableContentInfo getMutableDownloadContentInfo() {
		// After the first replacement, later calls find an IMutableContentInfo and return that
		// same object, so changes made through it show in getDownloadContentInfo; a null content
		// info is passed to SimpleContentInfo as well.
		if (!(contentInfo instanceof IMutableContentInfo)) {
			contentInfo = new SimpleContentInfo(contentInfo);
		}
		return (IMutableContentInfo) contentInfo;
	}

	public IDownloadIncomplete getIncompleteDownload() {
		return incompleteDownload;
	}

	/**
	 * Output looks like "status=...; file=...; contentInfo=...; incomplete=...".
	 */
	public String toString() {
		// StringBuffer.append writes "null" for null references, so absent fields still show in
		// the output.
		StringBuffer sb = new StringBuffer();
		sb.append("status="); //$NON-NLS-1$
		sb.append(status);
		sb.append("; file="); //$NON-NLS-1$
		sb.append(file);
		sb.append("; contentInfo="); //$NON-NLS-1$
		sb.append(contentInfo);
		sb.append("; incomplete="); //$NON-NLS-1$
		sb.append(incompleteDownload);
		return sb.toString();
	}
}
