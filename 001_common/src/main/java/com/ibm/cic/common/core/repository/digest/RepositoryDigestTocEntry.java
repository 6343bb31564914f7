/*
 * Holds one file of a repository digest table of contents: its location, an optional alias, and a
 * FileContentInfo with size and digest values. RepositoryDigestParser builds entries from file
 * elements, and emitXML writes one back as a file element with name, alias, size and one attribute
 * per digest. Equality and hashing both use the same four parts: file name, alias, digest set and
 * size info.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;

import java.util.List;

/**
 * A single file entry in the repository.xml
 */
public class RepositoryDigestTocEntry implements IRepositoryDigestXML {

	private String alias;
	private final FileContentInfo contentInfo;

	RepositoryDigestTocEntry(ICicLocation fileName, String alias, IContentInfo contentInfo) {
		assert fileName != null;
		setAlias(alias);
		if (contentInfo == null) {
			this.contentInfo = new FileContentInfo(null, fileName);
		} else {
			this.contentInfo = new FileContentInfo(contentInfo);
			// This is an identity comparison with the shared empty-location constant, so only that
			// exact instance is replaced by fileName.
			if (this.contentInfo.getFileName() == CicConstants.EMPTY_LOCATION) {
				// if the filename is empty, re-assign the file name
				this.contentInfo.setFileName(fileName);
			}
		}
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof RepositoryDigestTocEntry) {
			RepositoryDigestTocEntry rhs = (RepositoryDigestTocEntry) o;

			if (!rhs.getFileName().equals(getFileName())) {
				return false;
			}
			if (!rhs.alias.equals(this.alias)) {
				return false;
			}
			if (!rhs.contentInfo.getDigestSet().equals(this.contentInfo.getDigestSet())) {
				return false;
			}
			if (!rhs.contentInfo.getSizeInfo().equals(this.contentInfo.getSizeInfo())) {
				return false;
			}
			return true;
		}
		return false;
	}

	public int hashCode() {
		int h = getFileName().hashCode();
		// Each step computes h = 8*h + next hash. For example, a file-name hash of 1 and an alias
		// hash of 2 give 1 + 7 + 2 = 10.
		h += h * 7 + alias.hashCode();
		h += h * 7 + this.contentInfo.getDigestSet().hashCode();
		h += h * 7 + this.contentInfo.getSizeInfo().hashCode();
		return h;
	}

	private void setAlias(String alias) {
		// The alias is never null, so equals, hashCode and emitXML can use it without checks. A
		// missing alias reads as empty.
		this.alias = alias != null ? alias : ""; //$NON-NLS-1$
	}

	ICicLocation getFileName() {
		return contentInfo.getFileName();
	}

	public FileContentInfo getContentInfo() {
		return contentInfo;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("file='"); //$NON-NLS-1$
		sb.append(getFileName());
		sb.append("'"); //$NON-NLS-1$

		sb.append(" alias='"); //$NON-NLS-1$
		sb.append(alias);
		sb.append("' "); //$NON-NLS-1$
		sb.append(contentInfo);
		sb.append(" file2='"); //$NON-NLS-1$
		return sb.toString();
	}

	void emitXML(XMLWriter writer) {

		writer.start("file"); //$NON-NLS-1$
		writer.attribute("name", getFileName().toString()); //$NON-NLS-1$
		if (this.alias.length() > 0) {
			writer.attribute("alias", this.alias); //$NON-NLS-1$
		}
		long downloadSize = getContentInfo().getSizeInfo().getDownloadSize();
		// Long.MIN_VALUE marks an unknown download size, in which case the size attribute is left
		// out.
		if (downloadSize != Long.MIN_VALUE) {
			writer.attribute("size", Long.toString(downloadSize)); //$NON-NLS-1$
		}
		List<DigestValue> digests = getContentInfo().getDigests();
		for (DigestValue dv : digests) {
			// Digest attribute names are the algorithm names in upper case.
			writer.attribute(dv.getAlgorithm().toUpperCase(), dv.getDigestAsString());
		}

		writer.end("file"); //$NON-NLS-1$
	}
}
