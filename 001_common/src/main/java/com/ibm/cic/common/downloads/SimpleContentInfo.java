/*
 * Lets download handlers fill in a content info step by step, setting the size and adding digests
 * through the put methods of ContentInfo.
 */
package com.ibm.cic.common.downloads;

import java.util.HashSet;
import java.util.Set;

/**
 * A content info whose size and digests are set by its user.
 */
public class SimpleContentInfo extends ContentInfo implements IMutableContentInfo {

	/**
	 * Unknown size and no digests.
	 */
	public SimpleContentInfo() {
		super();
	}

	/**
	 * A copy of the size and digests of the given info.
	 * 
	 * @param rhs may be null
	 */
	public SimpleContentInfo(IContentInfo rhs) {
		super(rhs);
	}

	public void setDigestValue(DigestValue digestValue) {
		// A null digest is ignored rather than stored.
		if (digestValue != null) {
			putDigestValue(digestValue);
		}
	}

	public void setDigestValue(String algorithm, String digestAsString) {
		setDigestValue(new DigestValue(algorithm, digestAsString));
	}

	public void setSize(long size) {
		putSize(size);
	}

	/**
	 * @return the content size, {@link SizeInfo#UNDEFINED} if unknown
	 */
	public long getSize() {
		// The size is read back through the size info that setSize filled in.
		return getSizeInfo().getDownloadSize();
	}

	/**
	 * @return the digests as a set, for comparing two infos regardless of the order of their
	 *         digests
	 */
	public Set<DigestValue> getDigestSet() {
		// A new HashSet is built on each call, so changing it leaves this info as it is. Two infos
		// with the same digests in any order give equal sets.
		return new HashSet<DigestValue>(getDigests());
	}
}
