/*
 * Downloads the content a locator names into a file, with resumable, retried and digest-checked
 * transfers. doDownloadToFile checks the destination, builds a bytes retriever and runs it through
 * ResumeableDownload. The retriever is resumable when a digest is known and the session requires
 * validation. The retriever's helper makes each attempt by calling the subclass's raw download
 * into an in-progress location, then validating the bytes against reference digests. Each locator
 * holds three content infos: locator info, expected info and a lazily created validated info
 * filled by pre-download validation. A static test callback, when set, intercepts both the raw
 * download and the validation step.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.NotValidatedPolicy;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.DownloadedIncompleteUsingDip;
import com.ibm.cic.common.core.internal.downloads.ResumeableDownload;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserName;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.ContentInfoUtil;
import com.ibm.cic.common.downloads.DigestUtil;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.DownloadHandlerDefaultRetryLevel;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.DownloadRetryLevel;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloaded;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IMutableContentInfo;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.ResumableProgressEvents;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractContentLocator extends AbstractDownload implements IContentLocator {

	/**
	 * Static, so it is shared by every locator in the JVM; when non-null, both the raw download
	 * and post-download validation are routed through it instead of the default implementations.
	 */
	private static TestDownloadFileHook.TestCallback testCallbackHook;
	/**
	 * Created on first access by getValidatedContentInfoInternal; validate passes it to
	 * ContentInfoUtil.validate, and computeUnionValidExpected later reads its digest count.
	 */
	private SimpleContentInfo validatedContentInfo = null;
	/**
	 * Not final because setContentInfo replaces it; every assignment wraps the given info in a new
	 * SimpleContentInfo and substitutes the empty content info for null.
	 */
	private IContentInfo locatorContentInfo;
	/**
	 * Fixed at construction; it is the first choice of reference digests for validation and for
	 * choosing the in-progress path.
	 */
	private final IContentInfo expectedContentInfo;

	/**
	 * Same as the two-argument constructor with the empty content info as expected info.
	 */
	public AbstractContentLocator(IContentInfo locatorContentInfo) {
		this(locatorContentInfo, ContentInfo.EMPTY_CONTENT_INFO);
	}

	public AbstractContentLocator(IContentInfo locatorContentInfo, IContentInfo expectedContentInfo) {
		// Both infos are wrapped in new SimpleContentInfo instances and a null argument becomes
		// the empty content info, so getContentInfo and getExpectedContentInfo never return null.
		this.locatorContentInfo = new SimpleContentInfo((locatorContentInfo != null) ? locatorContentInfo
				: ContentInfo.EMPTY_CONTENT_INFO);
		this.expectedContentInfo = new SimpleContentInfo((expectedContentInfo != null) ? expectedContentInfo
				: ContentInfo.EMPTY_CONTENT_INFO);
	}

	@Override
	public IContentInfo getExpectedContentInfo() {
		return expectedContentInfo;
	}

	@Override
	public IContentInfo getContentInfo() {
		return locatorContentInfo;
	}

	@Override
	public void setContentInfo(IContentInfo ci) {
		this.locatorContentInfo = new SimpleContentInfo((ci != null) ? ci : ContentInfo.EMPTY_CONTENT_INFO);
	}

	@Override
	public IContentInfo getValidatedContentInfo() {
		return getValidatedContentInfoInternal();
	}

	/**
	 * Never returns null: the first call creates an empty SimpleContentInfo and later calls return
	 * that same instance, so whatever validate writes into it stays visible to later digest
	 * selection.
	 */
	private SimpleContentInfo getValidatedContentInfoInternal() {
		if (this.validatedContentInfo == null) {
			this.validatedContentInfo = new SimpleContentInfo();
		}
		return this.validatedContentInfo;
	}

	/**
	 * @param severity
	 * @param context
	 * @param locator
	 * @param e may be null
	 * @return does not exists status
	 */
	public static ICicStatus makeDoesNotExistStatus(int severity, UserNames context, IContentLocator locator, Exception e) {
		// A null context falls back to the overload whose message omits where the locator was
		// looked for.
		if (context == null) {
			return makeDoesNotExistStatus(severity, locator, e);
		}
		UserNames locNames = locator.getUserNames();
		// The locator's system name is added to the message only when both the logical and the
		// system name are distinct; otherwise the logical name alone identifies the locator.
		if (locNames.hasDistinctLogicalName() && locNames.hasDistinctSystemName()) {
			return Statuses.ST.createStatus(severity, 1, e,
					Messages.locator_does_not_exists_in_with_location, new Object[] { locNames.getLogicalName(),
							locNames.getSystemName(), context.getPureSystemName() });
		}
		return Statuses.ST
				.createStatus(severity, 1, e, Messages.locator_does_not_exists_in,
						new Object[] { locNames.getLogicalName(), context.getPureSystemName() });
	}

	/**
	 * @param severity
	 * @param locator
	 * @param e
	 * @return does not exists status
	 */
	public static ICicStatus makeDoesNotExistStatus(int severity, IContentLocator locator, Exception e) {
		UserNames locNames = locator.getUserNames();
		String logicalName = locNames.getLogicalName();
		// Same name rule as the context overload: the system name appears only when both names are
		// distinct.
		if (locNames.hasDistinctLogicalName() && locNames.hasDistinctSystemName()) {
			return Statuses.ST.createStatus(severity, 1, e,
					Messages.locator_does_not_exists_with_location,
					new Object[] { logicalName, locNames.getSystemName() });
		}
		return Statuses.ST.createStatus(severity, 1, e,
				Messages.locator_does_not_exists, new Object[] { logicalName });
	}

	@Override
	public IStatus validate(NotValidatedPolicy nvp) {
		// When the user option to ignore unexpected digests is set, pre-download validation is
		// skipped and the validated info is left untouched.
		if (UserOptions.getIgnoreUnexpectedDigest()) {
			return Status.OK_STATUS;
		}
		SimpleContentInfo sci = getValidatedContentInfoInternal();
		// Compares expected info against locator info, passing true for silence only under
		// NVP_SILENT, and passes the validated info as the fourth argument.
		IStatus status = ContentInfoUtil.validate(nvp == NotValidatedPolicy.NVP_SILENT, getExpectedContentInfo(),
				getContentInfo(), sci);
		if (!status.isOK()) {
			// A failure is wrapped under a parent status naming the locator's logical name and
			// keeping the child's code, so callers see which locator failed.
			CicMultiStatus ms = Statuses.ST.createMultiStatus(status.getCode(),
					Messages.pre_download_validation_failed, new Object[] { getUserNames().getLogicalName() });
			ms.merge(status);
			return ms;
		}
		return status;
	}

	/**
	 * If pre-download validation left at least one digest in the validated info, the locator's own
	 * digests are joined with the expected ones as reference; otherwise only the expected info is
	 * used.
	 */
	private static IContentInfo computeUnionValidExpected(IContentLocator locator) {
		IContentInfo validated = locator.getValidatedContentInfo();
		if (validated.getAvailableDigestsCount() > 0) {
			return ContentInfoUtil.union(locator.getExpectedContentInfo(), locator.getContentInfo());
		}
		return locator.getExpectedContentInfo();
	}

	/**
	 * Pairs the content info that bytes are compared against with the OK status to report when the
	 * comparison succeeds; that status also selects which failure message a mismatch gets.
	 */
	public static class ReferenceContentInfo {

		private final IContentInfo contentInfo;
		private final IStatus successStatus;

		ReferenceContentInfo(IContentInfo contentInfo, IStatus successStatus) {
			this.contentInfo = contentInfo;
			this.successStatus = successStatus;
		}

		public IContentInfo getContentInfo() {
			return this.contentInfo;
		}

		IStatus getReportStatus(IStatus comparisonStatus, String msgExpectedVsGivenFailed, String msgLocatorVsGivenFailed) {
			// A digests-validated OK result is replaced by the stored success status, which
			// records whether the reference came from expected or from locator info.
			if (StatusCodes.isEqualByCodeSeverityPlugin(comparisonStatus,
					IStatusCodes.STATUS_OK_VALIDATION_DIGESTS_VALIDATED)) {
				return successStatus;
			} else if (comparisonStatus instanceof ContentInfoUtil.DigestMismatchStatus) {
				CicMultiStatus ms;
				if (StatusCodes.isEqualByCodeSeverityPlugin(successStatus,
						IStatusCodes.STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED)) {
					ms = Statuses.ST.createMultiStatus(comparisonStatus.getCode(), msgExpectedVsGivenFailed,
							new Object[0]);
				} else {
					ms = Statuses.ST.createMultiStatus(comparisonStatus.getCode(), msgLocatorVsGivenFailed,
							new Object[0]);
				}
				ms.merge(comparisonStatus);
				return ms;
			}
			return comparisonStatus;
		}
	}

	/**
	 * Compares the digests of two locators, preferring their expected-side references when both
	 * locators have one.
	 */
	static class LocatorDigestCmp {
		private final IContentLocator locator;
		private final ReferenceContentInfo rciExpected;
		private final ReferenceContentInfo rciLocator;

		LocatorDigestCmp(IContentLocator locator) {
			this.locator = locator;

			IContentInfo expandedValidExpected = computeUnionValidExpected(locator);
			// The expected reference stays null when neither expected info nor validated locator
			// info provides a digest, which sends compare to the locator infos.
			if (expandedValidExpected.getAvailableDigestsCount() > 0) {
				this.rciExpected = new ReferenceContentInfo(expandedValidExpected,
						IStatusCodes.STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED);
			} else {
				this.rciExpected = null;
			}
			this.rciLocator = new ReferenceContentInfo(locator.getContentInfo(),
					IStatusCodes.STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED);
		}

		/**
		 * Compares expected-side infos only when both this and rhs have them; otherwise it
		 * compares the two locator infos. Validation runs silently and records its result nowhere,
		 * since the output argument is null.
		 */
		IStatus compare(LocatorDigestCmp rhs, String msgExpectedVsGivenFailed, String msgLocatorVsGivenFailed) {
			IStatus cmpStatus;
			if (rhs.rciExpected != null && this.rciExpected != null) {
				cmpStatus = ContentInfoUtil.validate(true, this.rciExpected.getContentInfo(),
						rhs.rciExpected.getContentInfo(), null);
				return rciExpected.getReportStatus(cmpStatus, msgExpectedVsGivenFailed, msgLocatorVsGivenFailed);
			}

			cmpStatus = ContentInfoUtil.validate(true, rciLocator.getContentInfo(), rhs.rciLocator.getContentInfo(),
					null);
			return rciLocator.getReportStatus(cmpStatus, msgExpectedVsGivenFailed, msgLocatorVsGivenFailed);
		}

		@Override
		public String toString() {
			return new StringBuilder("LocatorDigestCmp: ").append(locator.toString()).toString();
		}
	}

	/**
	 * Chooses what downloaded bytes are checked against. Example: with empty expected info and no
	 * validated digests, the union has zero digests, so the locator info becomes the reference
	 * with the LOCATOR_VS_DOWNLOADED code. When the ignore option is set, the union is never
	 * computed and the locator info is always the reference.
	 */
	public static ReferenceContentInfo getReferenceContentInfo(IContentLocator locator) {
		IContentInfo expandedValidExpected;
		if (UserOptions.getIgnoreUnexpectedDigest()) {
			expandedValidExpected = ContentInfo.EMPTY_CONTENT_INFO;
		} else {
			expandedValidExpected = computeUnionValidExpected(locator);
		}

		IStatus successCode;
		IContentInfo expectedReference;
		if (expandedValidExpected.getAvailableDigestsCount() > 0) {
			successCode = IStatusCodes.STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED;
			expectedReference = expandedValidExpected;
		} else {
			successCode = IStatusCodes.STATUS_OK_VALIDATION_LOCATOR_VS_DOWNLOADED;
			expectedReference = locator.getContentInfo();
		}

		return new ReferenceContentInfo(expectedReference, successCode);
	}

	/**
	 * Passes the default implementation to an installed test callback so the callback can still
	 * delegate to it.
	 */
	private IStatus validateDownloaded(IDownloadSession session, NotValidatedPolicy nvp, IDownloaded dl,
			ResumableDownloadProgress.IVerificationProgress progress) {
		TestDownloadFileHook.TestCallback testCallback = getTestCallback();
		if (testCallback != null) {
			return testCallback.validateDownloaded(DoValidateDownloaded.INSTANCE, session, this, nvp, dl,
					progress);
		}
		return DoValidateDownloaded.INSTANCE.validateDownloaded(session, this, nvp, dl, progress);
	}

	private IStatus doValidateDownloaded(IDownloadSession session, NotValidatedPolicy nvp, IDownloaded dl,
			ResumableDownloadProgress.IVerificationProgress progress) {
		IStatus statusDownload = dl.getStatus();

		// Any non-OK download status, warnings included, is logged before deciding whether to
		// validate.
		if (!statusDownload.isOK()) {
			session.log(statusDownload);
		}
		// Errors and cancellations are returned before any digest check, so failed or partial data
		// is never validated.
		if (statusDownload.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return statusDownload;
		}

		ReferenceContentInfo refContentInfo = getReferenceContentInfo(this);
		// The reference info comes from getReferenceContentInfo, and the result is mapped below so
		// a mismatch names which kind of reference failed.
		IStatus statusVsDownloadedComputed = ArtifactValidationUtil.validateDownloadedBytes(session, nvp,
				refContentInfo.getContentInfo(), dl, progress, null);
		return refContentInfo.getReportStatus(statusVsDownloadedComputed,
				Messages.download_validation_failed_expected_vs_downloaded,
				Messages.download_validation_failed_locator_vs_downloaded);
	}

	/**
	 * Keeps a downloaded file's file, content info and incomplete-download state but replaces its
	 * status; used after validation to report the merged validation status with the same file.
	 */
	public static class DownloadedFileWrapper implements IDownloadedFile {

		private final IDownloadedFile df;
		private final ICicStatus status;

		public DownloadedFileWrapper(IDownloadedFile df, ICicStatus status) {
			this.df = df;
			this.status = status;
		}

		@Override
		public File getFile() {
			return this.df.getFile();
		}

		@Override
		public ICicStatus getStatus() {
			return this.status;
		}

		@Override
		public IContentInfo getDownloadContentInfo() {
			return df.getDownloadContentInfo();
		}

		@Override
		public IMutableContentInfo getMutableDownloadContentInfo() {
			return df.getMutableDownloadContentInfo();
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Wrapper with new status="); //$NON-NLS-1$
			sb.append(this.status.toString());
			sb.append("["); //$NON-NLS-1$
			sb.append(df.toString());
			sb.append("]"); //$NON-NLS-1$
			return sb.toString();
		}

		@Override
		public IDownloadIncomplete getIncompleteDownload() {
			return df.getIncompleteDownload();
		}

	}

	@Override
	protected IDownloadedFile doDownloadToFile(final IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance, IProgressMonitor monitor) {
		// An unusable destination fails at once with a DownloadedFile that carries only the
		// status.
		ICicStatus statusDestination = FileUtil.checkDestination(destination.toFile());
		if (!statusDestination.isOK()) {
			return new DownloadedFile(statusDestination, null, null);
		}

		ResumeableDownload.IBytesRetriever retriever = null;
		try {
			// A CoreException from preparing the in-progress directory or the download request
			// becomes a failed DownloadedFile instead of propagating.
			retriever = getBytesRetriever(session, destination, transferPerformance);
		} catch (CoreException e) {
			return new DownloadedFile(StatusUtil.convertToCicStatus(e.getStatus()), null, null);
		}
		ResumeableDownload.ProgressFormatListener listener = null;
		// A progress listener is registered only when the session has a formatter; it is added to
		// the global ResumableProgressEvents singleton, which is why it must be removed
		// afterwards.
		if (session.getProgressFormatter() != null) {
			String locatorUserText = session.getProgressFormatter().format(this);
			listener = new ResumeableDownload.ProgressFormatListener(monitor, locatorUserText);
			ResumableProgressEvents.INSTANCE.addListener(listener);
		}

		// The progress object is told whether the retriever will verify, so it can account for a
		// verification phase.
		ResumeableDownload.Progress progress = new ResumeableDownload.Progress(transferPerformance,
				retriever.willVerify());
		try {
			IDownloadedFile dlFile = ResumeableDownload.doRetrieveFile(retriever, progress);
			return dlFile;
		} finally {
			progress.endResumeableDownload();
			if (listener != null) {
				ResumableProgressEvents.INSTANCE.removeListener(listener);
			}
		}
	}

	private static File createTempFile(String simpleName) throws IOException, CoreException {
		// Every temp file uses the fixed prefix and the given simple name.
		return TempUtil.createTempFile("cic", simpleName); //$NON-NLS-1$
	}

	public static File createTempFile(IArtifactKey key) throws IOException, CoreException {
		// Names the temp file after the last segment of the artifact's unique path.
		IPath path = ArtifactToPathUtil.getUniquePath(key);
		return createTempFile(path.lastSegment());
	}

	public static File createTempFile(IContentLocator locator) throws IOException, CoreException {
		// Artifact locators are named after their key; any other locator after its system name.
		if (locator instanceof IArtifactLocator) {
			IArtifactLocator al = (IArtifactLocator) locator;
			return createTempFile(al.getArtifactKey());
		} else {
			String systemName = locator.getUserNames().getSystemName();
			return createTempFile(systemName);
		}
	}

	@Override
	public ICicStatus createErrorDownloadToFile(File destination, Exception e) {
		ICicStatus subStatus = super.createErrorDownloadToFile(destination, e);
		String msg = NLS.bind(Messages.AbstractContentLocator_downloadLocator, getUserNames().getLogicalName());
		// If the superclass status already carries the locator message, it is returned as is to
		// avoid repeating the same message in parent and child.
		if (msg.equals(subStatus.getMessage())) {
			return subStatus;
		}
		// Otherwise the superclass status becomes the only child of an error multi-status with the
		// same code and the locator message.
		CicMultiStatus status = Statuses.ERROR.getMultiStatus(subStatus.getCode(), new ICicStatus[] { subStatus },
				Messages.AbstractContentLocator_downloadLocator, new Object[] { getUserNames().getLogicalName() });
		return status;
	}

	@Override
	public CicMultiStatus createMultiStatusDownloadToFile(int severity, int code, File destination) {
		// The parent carries the locator message; the single child carries the superclass message
		// with the given severity and code.
		String msg = NLS.bind(Messages.AbstractContentLocator_downloadLocator, getUserNames().getLogicalName());
		CicMultiStatus status = Statuses.ST.createMultiStatus(code, msg, new Object[0]);
		IStatus child = Statuses.ST.createStatus(severity, code, null,
				super.createMultiStatusDownloadToFile(severity, code, destination).getMessage(), new Object[0]);
		status.add(child);
		return status;
	}

	/**
	 * Adapter handed to ResumeableDownload: it names the source, classifies statuses as not found
	 * or validation failed, chooses retry levels and makes one download attempt into the
	 * in-progress location.
	 */
	private static class ContentLocatorRetrievelHelper implements ResumeableDownload.IRetrievalHelper {

		final AbstractContentLocator locator;
		final IDownloadSession session;
		final IPath destination;
		final ITransferMonitor transferPerformance;

		ContentLocatorRetrievelHelper(AbstractContentLocator locator, IDownloadSession session, IPath destination,
				ITransferMonitor transferPerformance) {
			this.locator = locator;
			this.session = session;
			this.destination = destination;
			this.transferPerformance = transferPerformance;
		}

		@Override
		public Object getSource() {
			return locator.getUserNames().getSystemName();
		}

		@Override
		public CicMultiStatus createValidationFailedMultiStatus() {
			// Reuses the locator's error message for the destination but with
			// VALIDATION_FAILED_CODE, the code isValidationFailed looks for.
			IStatus status = locator.createErrorDownloadToFile(destination.toFile(), null);
			CicMultiStatus multiStatus = Statuses.ST.createMultiStatus(ContentInfoUtil.VALIDATION_FAILED_CODE, status.getMessage(), new Object[0]);
			return multiStatus;
		}

		@Override
		public boolean isNotFound(IStatus status) {
			return StatusCodes.isContentNotFound(status);
		}

		@Override
		public boolean isValidationFailed(IStatus status) {
			// True when the status tree holds an ERROR status with this plugin's id and the
			// validation-failed code.
			return MultiStatusUtil.hasStatus(status, IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), ContentInfoUtil.VALIDATION_FAILED_CODE);
		}

		@Override
		public DownloadRetryLevel retryLevel(Exception exception) {
			return locator.retryLevel(exception);
		}

		@Override
		public ITransferMonitor getTransferPerformance() {
			return transferPerformance;
		}

		@Override
		public IDownloadedFile retrieve(DownloadInProgressManager.IDownloadInProgress dip,
				ResumableDownloadProgress.IResumableDownloadProgress progress, long[] bytesRetrieved) {
			// A cancel seen before an attempt returns a cancel status with an incomplete download
			// built from the in-progress entry and an empty list, without downloading.
			if (progress.isCanceled()) {
				return new DownloadedFile(ICicStatus.CANCEL_STATUS, new DownloadedIncompleteUsingDip(dip,
						Collections.emptyList()));
			}
			// Downloads into the in-progress location rather than the final destination;
			// bytesRetrieved is passed through as the out array for the byte count.
			IDownloadedFile dlFile = doDownloadToFileWithValidationNoResumeRetry(session, locator,
					dip.getInProgressLocation(), transferPerformance, progress, bytesRetrieved);
			return dlFile;
		}
	}

	private ResumeableDownload.IRetrievalHelper createRetrievalHelper(IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance) {
		return new ContentLocatorRetrievelHelper(this, session, destination, transferPerformance);
	}

	/**
	 * Subclasses may override to classify exceptions differently; the default delegates to the
	 * shared handler.
	 */
	protected DownloadRetryLevel retryLevel(Exception exception) {
		return DownloadHandlerDefaultRetryLevel.retryLevel(exception);
	}

	/**
	 * Creates the download request used when the download is not validated.
	 * 
	 * @param dipRoot
	 * @param destination
	 * @throws CoreException
	 */
	protected abstract DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			TempUtil.UniqueTempDir dipRoot, IPath destination) throws CoreException;

	private ResumeableDownload.IBytesRetriever getBytesRetriever(IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance) throws CoreException {

		TempUtil.UniqueTempDir dipRoot = session.getDownloadInProgressDir();
		// One in-progress root is shared through the session: the first download creates it and
		// stores it, later ones make sure its directory exists.
		if (dipRoot == null) {
			dipRoot = DownloadInProgressManager.createUniqueDownloadInProgressRoot(null, 2);
			session.setDownloadInProgressDir(dipRoot);
		} else {
			dipRoot.ensureCreated();
		}

		DownloadInProgressManager.ValidatedDownload dr = createValidatedDownloadRequest(session, destination);
		// Resumable retrieval is used only when a digest is known, so the request is non-null, and
		// the session requires validation; otherwise a non-resumable retriever uses the subclass's
		// request.
		if (dr != null && session.getValidationPolicy().isValidationRequired()) {
			return new ResumeableDownload.ResumeableBytesRetriever(
					createRetrievalHelper(session, destination, transferPerformance), dr);
		}
		DownloadInProgressManager.NonValidatedDownload nrd = createNonValidatedDownloadRequest(
				session.getDownloadInProgressDir(), destination);
		return new ResumeableDownload.NonResumeableBytesRetriever(
				createRetrievalHelper(session, destination, transferPerformance), nrd);
	}

	/**
	 * Picks the digest the same way as createValidatedDownloadRequest and returns only the path,
	 * or null when no digest is known; the session must already hold an in-progress directory, as
	 * getBytesRetriever ensures, since dipRoot is used without a null check.
	 */
	public IPath getValidatedInProgressPath(IDownloadSession session, IPath destination) {
		// Prefers a digest from the expected or validated union and falls back to the locator
		// info's own digests.
		DigestValue dv = DigestUtil.getDigestValueToUse(computeUnionValidExpected(this));
		if (dv == null) {
			dv = DigestUtil.getDigestValueToUse(getContentInfo());
		}
		if (dv == null)
			return null;
		String resumeableDownloadId = getResumeableDownloadId(destination);
		TempUtil.UniqueTempDir dipRoot = session.getDownloadInProgressDir();
		IPath inProgressPath = DownloadInProgressManager.getValidatedInProgressPath(dipRoot.getUniqueTempDir(), dv,
				resumeableDownloadId);
		return inProgressPath;
	}

	private DownloadInProgressManager.ValidatedDownload createValidatedDownloadRequest(IDownloadSession session,
			IPath destination) {
		DownloadInProgressManager dipm = DownloadInProgressManager.INSTANCE;

		DigestValue dv = DigestUtil.getDigestValueToUse(computeUnionValidExpected(this));
		if (dv == null) {
			dv = DigestUtil.getDigestValueToUse(getContentInfo());
		}
		if (dv == null)
			return null;
		String resumeableDownloadId = getResumeableDownloadId(destination);
		TempUtil.UniqueTempDir dipRoot = session.getDownloadInProgressDir();
		IPath inProgressPath = DownloadInProgressManager.getValidatedInProgressPath(dipRoot.getUniqueTempDir(), dv,
				resumeableDownloadId);
		// The request is keyed by digest and destination id, so a later download of the same
		// content to the same destination finds the same in-progress path.
		return dipm.getValidatedDownload(this, dipRoot, dv, resumeableDownloadId, inProgressPath, destination);
	}

	protected String calcHashNameResumeableId(String resumeableName, String defaultId) {
		// Hashes the UTF-8 bytes of the name and returns the algorithm and digest joined by a
		// tilde, e.g. algorithm A with digest string D gives "A~D".
		byte[] destBytes = Encodings.UTF8.toBytes(resumeableName);
		try {
			DigestValue destDv = ContentInfoComputation.computePreferredDigest(destBytes);
			return new StringBuilder().append(destDv.getAlgorithm()).append("~").append(destDv.getDigestAsString()) //$NON-NLS-1$
					.toString();
		} catch (NoSuchAlgorithmException e) {
			// Without the digest algorithm, the plain default id is used and a warning is logged,
			// since equal ids for the same content could share an in-progress path.
			IDownloadSession.log.status(Statuses.WARNING.get(e,
					"Could not compute digest of resumeableName {0}. Using {1} as resumeableDownloadId. " //$NON-NLS-1$
							+ "Download may clash with other concurrent downloads with same resumeableDownloadId and same content", //$NON-NLS-1$
					new Object[] { resumeableName, defaultId }));
			return defaultId;
		}
	}

	protected String getResumeableDownloadId(IPath destination) {
		// The default id is the last path segment, or an empty string when the path has no
		// segments.
		String defaultId = destination.lastSegment();
		if (defaultId == null) {
			defaultId = ""; //$NON-NLS-1$
		}
		// Hashing the full portable path gives the same file name in different directories
		// different ids.
		String resumeableDownloadId = calcHashNameResumeableId(destination.toPortableString(), defaultId);
		return resumeableDownloadId;
	}

	private IDownloadedFile doDownloadToFileWithValidationNoResumeRetry(IDownloadSession session, IPath destination,
			ITransferMonitor transferPerformance, ResumableDownloadProgress.IResumableDownloadProgress progress,
			long[] outReadBytes) {
		IDownloadedFile df = doDownloadToFileNoValidationNoResumeRetry(session, destination, transferPerformance,
				progress, outReadBytes);
		// Cancelled and not-found results are returned unchanged so the retry logic can recognise
		// them through isNotFound.
		if (df.getStatus().matches(IStatus.CANCEL)) {
			return df;
		}
		if (StatusCodes.isContentNotFound(df.getStatus())) {
			return df;
		}

		// When the session does not require validation, any non-OK status is logged and the file
		// is returned as downloaded.
		if (!session.getValidationPolicy().isValidationRequired()) {
			if (!df.getStatus().isOK()) {
				session.log(df.getStatus());
			}
			return df;
		}

		// Errors are logged and returned without validating.
		if (df.getStatus().matches(IStatus.ERROR)) {
			if (!df.getStatus().isOK()) {
				session.log(df.getStatus());
			}
			return df;
		}

		// The not-validated policy comes from the session's validation policy.
		IStatus statusValidateDownload = validateDownloaded(session, session.getValidationPolicy().getNotValidatedPolicy(),
				df, progress);

		// The parent takes the severity and code of the validation result and the locator's
		// download message.
		CicMultiStatus ms = createMultiStatusDownloadToFile(statusValidateDownload.getSeverity(),
				statusValidateDownload.getCode(), destination.toFile());

		// Every node of the validation status is merged into the parent, and the wrapper keeps the
		// original file and content info while reporting this new status.
		for (Iterator iter = MultiStatusUtil.getStatusNodes(statusValidateDownload).iterator(); iter.hasNext();) {
			IStatus child = (IStatus) iter.next();
			ms.merge(child);
		}
		return new DownloadedFileWrapper(df, ms);
	}

	/**
	 * Downloads to the destination without validation, resume or retry - each
	 * implementation provides the specifics of the download.
	 * 
	 * @param session
	 * @param destination
	 * @param performance
	 * @param progress
	 * @param outReadBytes
	 * @return the downloaded file
	 */
	protected abstract IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session, IPath destination,
			ITransferMonitor performance, ResumableDownloadProgress.IResumableDownloadProgress progress,
			long[] outReadBytes);

	/**
	 * Fills outContentInfo with the requested digests, reusing known ones and computing the rest.
	 * Null digests set only the size; an empty array changes nothing. Example: requesting SHA-256
	 * and MD5 when only SHA-256 is known copies SHA-256 and computes MD5 from the downloaded data.
	 */
	public static IStatus computeOutContentInfo(IStatus status, final IDownloadSession session, final IArtifact artifact,
			IContentLocator sourceLocator, IDownloaded dl, IProgressMonitor monitor, String[] digests,
			SimpleContentInfo outContentInfo) {
		if (digests == null) {
			outContentInfo.setSize(dl.getDownloadContentInfo().getSizeInfo().getDownloadSize());
			return status;
		}
		String[] algorithms = digests;
		if (algorithms.length == 0) {
			return status;
		}
		HashSet digestsToCompute = new HashSet();
		// Known digests come from the source locator's validated info joined with the download's
		// own content info.
		IContentInfo availableContentInfo = ContentInfoUtil.union(sourceLocator.getValidatedContentInfo(),
				dl.getDownloadContentInfo());

		for (String algorithm : algorithms) {
			DigestValue digest = availableContentInfo.getDigestValue(algorithm);
			if (digest != null) {
				outContentInfo.setDigestValue(digest);
			} else {
				digestsToCompute.add(algorithm);
			}
		}
		if (digestsToCompute.size() > 0) {
			// The incoming status is logged first because the computation's status replaces it.
			if (!status.isOK()) {
				session.log(status);
			}
			status = ContentInfoComputation.computeDigests(session, new UserName() {
				@Override
				public String toString() {
					return artifact.toUserString();
				}
			}, dl, digestsToCompute, monitor, outContentInfo);
			// An error or cancel from the computation is returned at once.
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				return status;
			}
		} else {
			// The size is set here only when no digest had to be computed.
			outContentInfo.setSize(dl.getDownloadContentInfo().getSizeInfo().getDownloadSize());
		}
		return status;
	}

	/**
	 * Decides from a stack trace whether a call should be handled as a test call.
	 */
	public interface TestCallFilter {
		public boolean isTestCall(StackTraceElement[] trace);
	}

	/**
	 * Static, so one installed callback affects every locator.
	 */
	public static TestDownloadFileHook.TestCallback getTestCallback() {
		return testCallbackHook;
	}

	public static void setTestCallback(TestDownloadFileHook.TestCallback testCallback) {
		AbstractContentLocator.testCallbackHook = testCallback;
	}

	public static class TestDownloadFileHook {
		public interface IDoDownload {
			IDownloadedFile downloadNoResumeRetry(IDownloadSession session, AbstractContentLocator locator,
					IPath destination, ITransferMonitor transferPerformance,
					ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes);
		}

		public interface IDoValidateDownloaded {
			IStatus validateDownloaded(IDownloadSession session, AbstractContentLocator locator, NotValidatedPolicy nvp,
					IDownloaded dl, ResumableDownloadProgress.IVerificationProgress progress);
		}

		/**
		 * Base callback: each method forwards along prevCallback and the last link calls the
		 * original; subclasses override to intercept and may call super to keep the chain.
		 */
		public static class TestCallback {
			/**
			 * A chain of callbacks of the same type, or null
			 */
			protected TestCallback prevCallback;
			private final TestCallFilter testCallFilter;

			public TestCallback(TestCallback prevCallback, TestCallFilter testCallFilter) {
				this.prevCallback = prevCallback;
				this.testCallFilter = testCallFilter;
			}

			/**
			 * With no filter every call counts as a test call; otherwise the current stack trace
			 * is captured and given to the filter.
			 */
			protected boolean isTestCall() {
				if (testCallFilter == null) {
					return true;
				}
				StackTraceElement[] stack = new Throwable().getStackTrace();
				return testCallFilter.isTestCall(stack);
			}

			public IDownloadedFile downloadNoResumeRetry(IDoDownload original, IDownloadSession session,
					AbstractContentLocator locator, IPath destination, ITransferMonitor transferPerformance,
					ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
				if (prevCallback != null) {
					return prevCallback.downloadNoResumeRetry(original, session, locator, destination,
							transferPerformance, progress, outReadBytes);
				}
				return original.downloadNoResumeRetry(session, locator, destination, transferPerformance, progress,
						outReadBytes);
			}

			public IStatus validateDownloaded(IDoValidateDownloaded original, IDownloadSession session,
					AbstractContentLocator locator, NotValidatedPolicy nvp, IDownloaded dl,
					ResumableDownloadProgress.IVerificationProgress progress) {
				if (prevCallback != null) {
					return prevCallback.validateDownloaded(original, session, locator, nvp, dl, progress);
				}
				return original.validateDownloaded(session, locator, nvp, dl, progress);
			}
		}
	}

	/**
	 * Default download step, calling the locator's download-then-validate method.
	 */
	private static class DoDownloadToFile implements TestDownloadFileHook.IDoDownload {
		static final DoDownloadToFile INSTANCE = new DoDownloadToFile();

		@Override
		public IDownloadedFile downloadNoResumeRetry(IDownloadSession session, AbstractContentLocator locator,
				IPath destination, ITransferMonitor transferPerformance,
				ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
			return locator.doDownloadToFileWithValidationNoResumeRetry(session, destination, transferPerformance,
					progress, outReadBytes);
		}
	}

	/**
	 * Default validation step, calling the locator's doValidateDownloaded.
	 */
	private static class DoValidateDownloaded implements TestDownloadFileHook.IDoValidateDownloaded {
		static final DoValidateDownloaded INSTANCE = new DoValidateDownloaded();

		@Override
		public IStatus validateDownloaded(IDownloadSession session, AbstractContentLocator locator,
				NotValidatedPolicy nvp, IDownloaded dl, ResumableDownloadProgress.IVerificationProgress progress) {
			return locator.doValidateDownloaded(session, nvp, dl, progress);
		}
	}

	/**
	 * Entry point used by the retrieval helper for each attempt; routes through the installed test
	 * callback when one is set.
	 */
	private static IDownloadedFile doDownloadToFileWithValidationNoResumeRetry(IDownloadSession session,
			AbstractContentLocator locator, IPath destination, ITransferMonitor transferPerformance,
			ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
		TestDownloadFileHook.TestCallback testCallback = getTestCallback();
		if (testCallback != null) {
			return testCallback.downloadNoResumeRetry(DoDownloadToFile.INSTANCE, session, locator, destination,
					transferPerformance, progress, outReadBytes);
		}
		return DoDownloadToFile.INSTANCE.downloadNoResumeRetry(session, locator, destination, transferPerformance,
				progress, outReadBytes);
	}
}
