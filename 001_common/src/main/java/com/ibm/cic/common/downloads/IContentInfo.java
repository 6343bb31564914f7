package com.ibm.cic.common.downloads;

import java.util.List;

/**
 * What is known about some content before or after it is downloaded: its size and its message
 * digests, at most one per algorithm. A size of {@link SizeInfo#UNDEFINED} (Long.MIN_VALUE) marks
 * an unknown size.
 */
public interface IContentInfo {

	/**
	 * @return the sizes; the download size is the size of the content
	 */
	public SizeInfo getSizeInfo();

	/**
	 * @return the number of digests known
	 */
	public int getAvailableDigestsCount();

	/**
	 * @return the known digests (a list of {@link DigestValue}), in the order they were set
	 */
	public List<DigestValue> getDigests();

	/**
	 * @param algorithm the digest algorithm, in any case
	 * @return the digest computed with the algorithm, or null if it is not known
	 */
	public DigestValue getDigestValue(String algorithm);
}
