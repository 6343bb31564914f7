package com.ibm.cic.common.downloads;

/**
 * A content info whose size and digests can be set.
 */
public interface IMutableContentInfo extends IContentInfo {

	/**
	 * Sets the digest for its algorithm, replacing a digest of the same algorithm.
	 * 
	 * @param digestValue
	 */
	public void setDigestValue(DigestValue digestValue);

	/**
	 * @param algorithm
	 * @param digestAsString the digest in hexadecimal digits
	 */
	public void setDigestValue(String algorithm, String digestAsString);

	/**
	 * @param size the content size, {@link SizeInfo#UNDEFINED} if unknown
	 */
	public void setSize(long size);
}
