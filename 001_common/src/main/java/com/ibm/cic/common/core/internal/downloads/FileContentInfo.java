/*
 * Adds a mutable file location to the size and digests kept by SimpleContentInfo. It also makes
 * the location part of equality, hashing and the printed form. The single-argument IContentInfo
 * constructor takes the location over from another file content info when it is one.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IFileContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

/**
 * The size and digests of a file, together with the location of the file.
 */
public class FileContentInfo extends SimpleContentInfo implements IFileContentInfo {

	/**
	 * Both getFileLocation and getFileName return this field; setFileName changes it and so also
	 * changes equals and hashCode.
	 */
	private ICicLocation fileName;

	/**
	 * A file of unknown size and digests.
	 * 
	 * @param fileName
	 */
	public FileContentInfo(ICicLocation fileName) {
		this(null, fileName);
	}

	/**
	 * A copy of the given info; the file location is copied from a file content info, else it is
	 * {@link CicConstants#EMPTY_LOCATION}.
	 * 
	 * @param contentInfo
	 */
	public FileContentInfo(IContentInfo contentInfo) {
		// For example, copying a plain IContentInfo gives CicConstants.EMPTY_LOCATION as the
		// location, while copying another FileContentInfo keeps that one's location.
		this(contentInfo, (contentInfo instanceof IFileContentInfo) ? ((IFileContentInfo) contentInfo)
				.getFileLocation() : CicConstants.EMPTY_LOCATION);
	}

	/**
	 * @param contentInfo the size and digests to copy, may be null
	 * @param fileName
	 */
	public FileContentInfo(IContentInfo contentInfo, ICicLocation fileName) {
		super(contentInfo);
		this.fileName = fileName;
	}

	public ICicLocation getFileLocation() {
		return fileName;
	}

	public ICicLocation getFileName() {
		return fileName;
	}

	public void setFileName(ICicLocation fileName) {
		this.fileName = fileName;
	}

	public boolean equals(Object obj) {
		if (obj instanceof FileContentInfo) {
			FileContentInfo rhs = (FileContentInfo) obj;
			// Two infos are equal only if the superclass finds them equal and their locations
			// match; two null locations count as equal.
			return super.equals(obj) && (fileName == null ? rhs.fileName == null : fileName.equals(rhs.fileName));
		}
		return false;
	}

	public int hashCode() {
		// The location is mixed into the superclass hash by multiplying by 31, so infos that
		// equals accepts get the same hash.
		return super.hashCode() * 31 + (fileName == null ? 0 : fileName.hashCode());
	}

	/**
	 * Output looks like "file=...;size=...;MD5=...".
	 */
	public String toString() {
		// The location comes first, then the superclass text after a semicolon.
		return "file=" + fileName + ';' + super.toString(); //$NON-NLS-1$
	}
}
