/*
 * Checks ContentInfoUtil.validate with an expected info holding MD5 and SHA-1 digests against
 * actual infos that each hold one digest. The first argument says whether having no algorithm in
 * common is accepted, and the last one collects the digests that matched or may be null.
 */
package com.ibm.cic.common.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.utils.IStatusCodes;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * The digest comparison that download validation rests on: digests of the same algorithm are
 * compared (ignoring case), a mismatch is a validation failure (code 26), and no common algorithm
 * fails unless that is allowed.
 */
public class ContentInfoUtilTest {

	/**
	 * Builds an info holding exactly one digest.
	 */
	private static SimpleContentInfo ci(String alg, String hex) {
		SimpleContentInfo ci = new SimpleContentInfo();
		ci.setDigestValue(alg, hex);
		return ci;
	}

	@Test
	public void validateComparesDigestsOfTheSameAlgorithm() {
		SimpleContentInfo expected = ci("MD5", "ABCDEF"); //$NON-NLS-1$ //$NON-NLS-2$
		expected.setDigestValue("SHA-1", "0123"); //$NON-NLS-1$ //$NON-NLS-2$
		SimpleContentInfo validated = new SimpleContentInfo();
		// Both the algorithm name and the hex differ only in case from the expected ones, and the
		// one matched digest lands in validated, hence a count of 1.
		assertSame(IStatusCodes.STATUS_OK_VALIDATION_DIGESTS_VALIDATED,
				ContentInfoUtil.validate(false, expected, ci("md5", "abcdef"), validated)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, validated.getAvailableDigestsCount());

		// The last hex digit differs, and even with the first argument true that is a mismatch,
		// not a pass.
		IStatus mismatch = ContentInfoUtil.validate(true, expected, ci("MD5", "abcdee"), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(mismatch instanceof ContentInfoUtil.DigestMismatchStatus);
		assertEquals(26, mismatch.getCode());

		// SHA-256 is not among the expected algorithms, so the result depends only on the flag: OK
		// when true, ERROR when false.
		assertTrue(ContentInfoUtil.validate(true, expected, ci("SHA-256", "00"), null).isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ContentInfoUtil.validate(false, expected, ci("SHA-256", "00"), null).matches(IStatus.ERROR)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
