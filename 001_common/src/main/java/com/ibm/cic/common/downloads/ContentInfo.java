/*
 * Stores one size and the digests of some content, keyed by the upper-cased algorithm so lookups
 * ignore case, and answers the IContentInfo queries from them. Subclasses fill it through the
 * protected put methods or the copying constructor; reads hand out the SizeInfo itself but only a
 * copied, read-only list of digests. Equality compares size and digest map, so insertion order
 * does not matter.
 */
package com.ibm.cic.common.downloads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the content infos: a size and the digests keyed by their algorithm (upper case), kept in
 * the order they were set. This class offers no setters; {@link SimpleContentInfo} does.
 */
public class ContentInfo implements IContentInfo {

	/**
	 * No size and no digests. It cannot be changed.
	 */
	public static final IContentInfo EMPTY_CONTENT_INFO = new ContentInfo() {
		public SizeInfo getSizeInfo() {
			// a fresh unknown size each time, so no caller can change the shared instance
			return new SizeInfo();
		}
	};

	private final SizeInfo sizeInfo = new SizeInfo();

	private final Map<String, DigestValue> digests = new LinkedHashMap<String, DigestValue>(4);

	protected ContentInfo() {
	}

	/**
	 * Like a copy constructor: the size and digests of the given info are copied.
	 * 
	 * @param rhs may be null
	 */
	protected ContentInfo(IContentInfo rhs) {
		if (rhs != null) {
			// The sizes are set on this info's own SizeInfo, which stays a separate object from
			// the one rhs holds.
			this.sizeInfo.setSizes(rhs.getSizeInfo());
			for (DigestValue dv : rhs.getDigests()) {
				putDigestValue(dv);
			}
		}
	}

	private static String key(String algorithm) {
		return algorithm.toUpperCase();
	}

	protected void putDigestValue(DigestValue dv) {
		// A second digest of the same algorithm in any case replaces the first, and LinkedHashMap
		// keeps the entry's original position; putting "md5" after "MD5" leaves one entry.
		digests.put(key(dv.getAlgorithm()), dv);
	}

	protected void putSize(long size) {
		sizeInfo.setDownloadSize(size);
	}

	public SizeInfo getSizeInfo() {
		return sizeInfo;
	}

	public int getAvailableDigestsCount() {
		return digests.size();
	}

	public List<DigestValue> getDigests() {
		// The snapshot list means later puts do not show up in a list already returned.
		return Collections.unmodifiableList(new ArrayList<DigestValue>(digests.values()));
	}

	public DigestValue getDigestValue(String algorithm) {
		if (algorithm == null) {
			return null;
		}
		return digests.get(key(algorithm));
	}

	public boolean equals(Object obj) {
		if (obj instanceof ContentInfo) {
			ContentInfo rhs = (ContentInfo) obj;
			return sizeInfo.equals(rhs.sizeInfo) && digests.equals(rhs.digests);
		}
		return false;
	}

	public int hashCode() {
		return sizeInfo.hashCode() * 31 + digests.hashCode();
	}

	/**
	 * Output looks like "size=100;MD5=...;SHA-1=...".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("size="); //$NON-NLS-1$
		sb.append(SizeInfo.toString(sizeInfo.getDownloadSize()));
		for (Iterator<DigestValue> i = digests.values().iterator(); i.hasNext();) {
			sb.append(';');
			sb.append(i.next());
		}
		return sb.toString();
	}
}
