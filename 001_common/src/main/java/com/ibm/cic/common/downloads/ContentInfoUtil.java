/*
 * Works on content infos from three sides: validate checks the digests of downloaded content
 * against expected ones and reports a mismatch as a DigestMismatchStatus carrying the code the
 * retrying download looks for, union merges two infos, and the append methods write an info as XML
 * attributes. All methods are static and keep no state.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.utils.CicStatus;
import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Compares, combines and writes content infos.
 */
public class ContentInfoUtil {

	/**
	 * Status code of a validation failure; the retrying download looks for an error with this code
	 * to tell a corrupt download from other failures.
	 */
	public static final int VALIDATION_FAILED_CODE = 26;

	/**
	 * Status code of a comparison where no digest algorithm is known to both sides.
	 */
	public static final int NO_COMMON_DIGEST_CODE = 30;

	private ContentInfoUtil() {
	}

	/**
	 * The error that a digest of the actual content differs from the expected digest of the same
	 * algorithm.
	 */
	public static class DigestMismatchStatus extends CicStatus {

		private final DigestValue expected;
		private final DigestValue actual;

		public DigestMismatchStatus(DigestValue expected, DigestValue actual) {
			// Both digests are dereferenced to build the message arguments, so neither may be
			// null; the message names the algorithm, then the expected and actual hex digits.
			super(Statuses.pluginId, IStatus.ERROR, VALIDATION_FAILED_CODE, null, null, null, null,
					Messages.ContentInfoUtil_digestMismatch, new Object[] { expected.getAlgorithm(),
							expected.getDigestAsString(), actual.getDigestAsString() });
			this.expected = expected;
			this.actual = actual;
		}

		public DigestValue getExpected() {
			return expected;
		}

		public DigestValue getActual() {
			return actual;
		}
	}

	/**
	 * Compares the digests of the actual content with the expected ones, algorithm by algorithm.
	 * Sizes are not compared.
	 * 
	 * @param okMissing whether it is fine that no expected digest could be compared because the
	 *            actual info has none of their algorithms
	 * @param expected the expected info
	 * @param actual the info of the actual content
	 * @param outValidated if not null, receives each digest that was compared and matched
	 * @return OK when nothing is expected (or nothing could be compared and that is fine);
	 *         {@link IStatusCodes#STATUS_OK_VALIDATION_DIGESTS_VALIDATED} when every digest
	 *         compared matched; a {@link DigestMismatchStatus} on the first mismatch; an error
	 *         when no digest could be compared and <code>okMissing</code> is false
	 */
	public static IStatus validate(boolean okMissing, IContentInfo expected, IContentInfo actual,
			IMutableContentInfo outValidated) {
		// No expected digests means nothing can fail, even when the actual info is null or empty.
		if (expected == null || expected.getAvailableDigestsCount() == 0) {
			return Status.OK_STATUS;
		}
		int validated = 0;
		for (DigestValue dvExpected : expected.getDigests()) {
			// Only algorithms both sides know are compared; with expected {MD5, SHA-256} and
			// actual {MD5}, SHA-256 is skipped and the MD5 check alone decides.
			DigestValue dvActual = actual == null ? null : actual.getDigestValue(dvExpected.getAlgorithm());
			if (dvActual == null) {
				continue;
			}
			if (!dvExpected.equals(dvActual)) {
				// The loop stops at the first mismatch, so outValidated may already hold the
				// digests that matched before it.
				return new DigestMismatchStatus(dvExpected, dvActual);
			}
			// Counting matches tells the case where nothing was compared apart from success.
			validated++;
			if (outValidated != null) {
				outValidated.setDigestValue(dvActual);
			}
		}
		if (validated == 0) {
			if (okMissing) {
				return Status.OK_STATUS;
			}
			// The message lists both sides' algorithms, with an empty list for a null actual info.
			return Statuses.ERROR.get(NO_COMMON_DIGEST_CODE, Messages.ContentInfoUtil_noCommonDigest,
					algorithms(expected), algorithms(actual));
		}
		return IStatusCodes.STATUS_OK_VALIDATION_DIGESTS_VALIDATED;
	}

	private static String algorithms(IContentInfo ci) {
		StringBuffer sb = new StringBuffer();
		if (ci != null) {
			for (DigestValue dv : ci.getDigests()) {
				if (sb.length() > 0) {
					sb.append(", "); //$NON-NLS-1$
				}
				sb.append(dv.getAlgorithm());
			}
		}
		return sb.toString();
	}

	/**
	 * @param first
	 * @param second
	 * @return the digests of both infos (where both know an algorithm, the first one's digest), with
	 *         the first one's size, or the second one's if the first does not know it
	 */
	public static IContentInfo union(IContentInfo first, IContentInfo second) {
		// The first info's digests are set after the copy of the second, so they are the ones left
		// where both know an algorithm.
		SimpleContentInfo union = new SimpleContentInfo(second);
		// first is dereferenced here and below, so it must not be null.
		for (DigestValue dv : first.getDigests()) {
			union.setDigestValue(dv);
		}
		long size = first.getSizeInfo().getDownloadSize();
		// A first size of 100 replaces the second's; an undefined first size keeps whatever the
		// second had.
		if (size != SizeInfo.UNDEFINED) {
			union.setSize(size);
		}
		return union;
	}

	/**
	 * Appends each digest as an XML attribute named by its algorithm in upper case, e.g.
	 * <code> MD5='0123abcd'</code>.
	 * 
	 * @param sb
	 * @param contentInfo
	 */
	public static void appendMessageDigestsXML(StringBuffer sb, IContentInfo contentInfo) {
		// contentInfo must not be null; the digest text is written as it is between single quotes.
		for (DigestValue dv : contentInfo.getDigests()) {
			sb.append(' ').append(dv.getAlgorithm().toUpperCase()).append("='") //$NON-NLS-1$
					.append(dv.getDigestAsString()).append('\'');
		}
	}

	/**
	 * Appends the content info as XML attributes: the size (when known) as <code> size='n'</code>,
	 * then the digests as {@link #appendMessageDigestsXML(StringBuffer, IContentInfo)} does. For the
	 * inconsistent-IU check only the digests are written, as they alone tell the content apart; a
	 * size may be known in one repository and not in another.
	 * 
	 * @param sb
	 * @param contentInfo may be null
	 * @param forInconsistentIuCheck
	 */
	public static void appendContentInfoXML(StringBuffer sb, IContentInfo contentInfo, boolean forInconsistentIuCheck) {
		if (contentInfo == null) {
			return;
		}
		long size = contentInfo.getSizeInfo().getDownloadSize();
		// A size of 100 with an MD5 digest gives " size='100'" followed by the MD5 attribute; for
		// the inconsistent-IU check the same info gives just the MD5 attribute.
		if (!forInconsistentIuCheck && size != SizeInfo.UNDEFINED) {
			sb.append(" size='").append(size).append('\''); //$NON-NLS-1$
		}
		appendMessageDigestsXML(sb, contentInfo);
	}
}
