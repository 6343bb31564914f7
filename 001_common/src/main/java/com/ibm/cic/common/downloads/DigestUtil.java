/*
 * Chooses one digest to identify content, preferring MD5 and then SHA-1.
 */
package com.ibm.cic.common.downloads;

/**
 * Picks the digest that identifies content, e.g. to key a resumable download.
 */
public class DigestUtil {

	/**
	 * The algorithms in order of preference, as the content info computation prefers them.
	 */
	private static final String[] PREFERRED_ALGORITHMS = { "MD5", "SHA-1" }; //$NON-NLS-1$ //$NON-NLS-2$

	private DigestUtil() {
	}

	/**
	 * @param contentInfo
	 * @return the digest of the most preferred algorithm the info holds, else its first digest, or
	 *         null when it holds none
	 */
	public static DigestValue getDigestValueToUse(IContentInfo contentInfo) {
		if (contentInfo == null || contentInfo.getAvailableDigestsCount() == 0) {
			return null;
		}
		// The preferred list is tried in order; for ContentInfo the lookup ignores case, so a
		// stored "md5" also matches.
		for (String algorithm : PREFERRED_ALGORITHMS) {
			DigestValue dv = contentInfo.getDigestValue(algorithm);
			if (dv != null) {
				return dv;
			}
		}
		// With only SHA-256 held, none is preferred and the first digest in the info's order is
		// returned.
		return contentInfo.getDigests().get(0);
	}
}
