/*
 * Checks that downloaded bytes match a reference content info. It first looks for reference
 * algorithms whose digests the download already computed. Only when none of them were computed
 * does it borrow a content-info computer from the session to compute one, then release it. The
 * final verdict always comes from ContentInfoUtil.validate.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.NotValidatedPolicy;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.ContentInfoUtil;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloaded;
import com.ibm.cic.common.downloads.IMutableContentInfo;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Validates downloaded bytes against reference digests.
 */
public class ArtifactValidationUtil {

	/**
	 * Compares the digests of the downloaded bytes with the reference digests. When the download
	 * computed none of the reference's algorithms on the way, the preferred one is computed from the
	 * downloaded file.
	 * 
	 * @param session
	 * @param nvp what to do when no digest can be compared
	 * @param reference the digests the bytes must have
	 * @param dl the download
	 * @param progress shows the computation of digests
	 * @param outValidated if not null, receives the digests compared and matched
	 * @return the status of {@link ContentInfoUtil#validate}, CANCEL if the computation was
	 *         canceled, an error if it failed
	 */
	public static IStatus validateDownloadedBytes(IDownloadSession session, NotValidatedPolicy nvp,
			IContentInfo reference, IDownloaded dl, ResumableDownloadProgress.IVerificationProgress progress,
			IMutableContentInfo outValidated) {
		// Only the silent policy lets validation pass when nothing can be compared.
		boolean okMissing = nvp == NotValidatedPolicy.NVP_SILENT;
		// With no reference digests there is nothing to compute, so the download's own info is
		// validated as is.
		if (reference.getAvailableDigestsCount() == 0) {
			return ContentInfoUtil.validate(okMissing, reference, dl.getDownloadContentInfo(), outValidated);
		}
		// Starts from the download's content info; digests computed below are added to this object
		// before the comparison.
		SimpleContentInfo actual = new SimpleContentInfo(dl.getDownloadContentInfo());
		List<String> missing = new ArrayList<String>();
		for (DigestValue dv : reference.getDigests()) {
			if (actual.getDigestValue(dv.getAlgorithm()) == null) {
				missing.add(dv.getAlgorithm());
			}
		}
		// Computation runs only when every reference algorithm is missing. Example: the reference
		// has MD5 and SHA256 and the download computed SHA256, so missing is [MD5]; its size 1
		// differs from 2, nothing is computed, and SHA256 is compared.
		if (missing.size() == reference.getAvailableDigestsCount()) {
			ContentInfoComputation cic = session.getContentInfoComputer();
			try {
				IContentInfo computed = cic.computePreferredDigest(dl, missing, progress);
				// A null result means the computation was canceled, so the download is neither
				// passed nor failed.
				if (computed == null) {
					return Status.CANCEL_STATUS;
				}
				for (DigestValue dv : computed.getDigests()) {
					actual.setDigestValue(dv);
				}
			} catch (IOException e) {
				return Statuses.ERROR.get(999, e, Messages.exception, dl.toString());
			} finally {
				// Done in finally, so the computer goes back to the session on success, cancel or
				// IOException alike.
				session.releaseContentInfoComputer(cic);
			}
		}
		return ContentInfoUtil.validate(okMissing, reference, actual, outValidated);
	}
}
