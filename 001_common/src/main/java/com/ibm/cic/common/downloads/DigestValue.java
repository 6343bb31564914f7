/*
 * Holds a digest of content as an algorithm name and trimmed hex text, building the text from raw
 * bytes when needed, with case-insensitive equality and a hash that agrees with it.
 */
package com.ibm.cic.common.downloads;

/**
 * A message digest of some content: the algorithm name (e.g. "MD5", "SHA-1") and the digest as a
 * string of hexadecimal digits. Two digest values are equal when they name the same algorithm
 * (ignoring case) and hold the same digest (ignoring the case of the hex digits).
 */
public class DigestValue {

	private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

	private final String algorithm;
	private final String digest;

	/**
	 * @param algorithm the digest algorithm
	 * @param digestAsString the digest in hexadecimal digits
	 */
	public DigestValue(String algorithm, String digestAsString) {
		if (algorithm == null || digestAsString == null) {
			throw new IllegalArgumentException();
		}
		this.algorithm = algorithm;
		// Trimmed so surrounding whitespace does not break equality between otherwise equal
		// digests; the algorithm is kept as given.
		this.digest = digestAsString.trim();
	}

	/**
	 * @param algorithm the digest algorithm
	 * @param digest the digest bytes, as computed by a <code>MessageDigest</code>
	 */
	public DigestValue(String algorithm, byte[] digest) {
		// A null byte array fails in toHex with a NullPointerException before the null check here
		// runs; an empty array gives an empty digest.
		this(algorithm, toHex(digest));
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that >> copies into a negative byte: byte 0xAB (-85)
			// shifted gives -6, masked 10, so 'a', then 0xB gives 'b'.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * @return the digest algorithm, as given
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return the digest in hexadecimal digits
	 */
	public String getDigestAsString() {
		return digest;
	}

	/**
	 * @param otherAlgorithm
	 * @return whether this digest is computed with the given algorithm
	 */
	public boolean isAlgorithm(String otherAlgorithm) {
		return algorithm.equalsIgnoreCase(otherAlgorithm);
	}

	public boolean equals(Object obj) {
		if (obj instanceof DigestValue) {
			DigestValue rhs = (DigestValue) obj;
			return algorithm.equalsIgnoreCase(rhs.algorithm) && digest.equalsIgnoreCase(rhs.digest);
		}
		return false;
	}

	public int hashCode() {
		// Upper-casing the algorithm and lower-casing the digest makes values that equals accepts,
		// such as "md5" with "AB" and "MD5" with "ab", hash alike.
		return algorithm.toUpperCase().hashCode() * 31 + digest.toLowerCase().hashCode();
	}

	/**
	 * Output looks like "MD5=0123abcd".
	 */
	public String toString() {
		return algorithm + '=' + digest;
	}
}
