/*
 * Computes the length and message digests of content by passing its bytes through chained
 * java.security digest streams, either in one pass over a file or stream, or transparently while a
 * caller reads or writes. Static helpers borrow a computer from an IDownloadSession, run it, copy
 * the results into a caller's IMutableContentInfo, and hand the borrowed computer back in a
 * finally block. Progress and cancellation flow through IVerificationProgress, which
 * VerificationProgessMonitor maps onto an Eclipse IProgressMonitor.
 * ContentInfoValidatingInputStream compares the content info that a ComputeContentInfoInputStream
 * records on close against an expected one, and reports each outcome to any registered test
 * callbacks.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserName;
import com.ibm.cic.common.downloads.ContentInfoUtil;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloaded;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IMutableContentInfo;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Responsible for reading over a stream of data and computing its content-info
 * (length and checksum). Not thread safe.
 * 
 */
public class ContentInfoComputation {

	/**
	 * Byte buffer used for computing digests and copying streams
	 */
	private final byte[] buf;

	/**
	 * Order matters: the first entry wins in computePreferredDigest and in
	 * computePreferredDigest(byte[]). The array is also the lock object for the test callback
	 * registry.
	 */
	static final String[] preferredAlgorithms = { "MD5", "SHA-1" }; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String PREFERRED_ALGORITHM = "MD5"; //$NON-NLS-1$

	/**
	 * Creates a new content info computer that reads streams through the given
	 * buffer.
	 * 
	 */
	public ContentInfoComputation(byte[] buf) {
		// The buffer is kept, not copied, and every computeDigests call on this instance reuses
		// it. Its length sets how many bytes each read takes, and so how often progress is
		// reported.
		this.buf = buf;
	}

	/**
	 * @return an ordered array of supported digest algorithms in descending
	 *         preference
	 */
	public static String[] getPreferredAlgorithms() {
		return preferredAlgorithms;
	}

	/**
	 * @return a list holding the preferred digest algorithm
	 */
	public static List getPreferredAlgorithmAsList() {
		// Always a one-element list naming MD5, the same value as PREFERRED_ALGORITHM.
		return Collections.singletonList("MD5"); //$NON-NLS-1$
	}

	/**
	 * Computes the content info (digest and size) for the given dl file.
	 * 
	 */
	public IContentInfo computeDigest(IDownloadedFile dlFile, String algorithm, ResumableDownloadProgress.IVerificationProgress progress) throws IOException {
		File file = dlFile.getFile();
		// This length is used only for progress percentages; the digest covers the whole file
		// whatever value comes back.
		long expectedLength = getProgressLength(dlFile);
		SimpleContentInfo newContentInfo = new SimpleContentInfo();
		ArrayList algorithms = new ArrayList();
		algorithms.add(algorithm);
		// The stream is opened here but closed by computeDigests, whether reading ends normally,
		// is cancelled or fails.
		long size = computeDigests(newContentInfo, algorithms, new FileInputStream(file), expectedLength, progress);
		// Cancellation is detected through progress rather than through the -1 return, so a partly
		// read size is never stored.
		if (progress.isCanceled()) {
			return null;
		}
		newContentInfo.setSize(size);
		return newContentInfo;
	}

	private long getProgressLength(IDownloadedFile dlFile) {
		// Long.MIN_VALUE marks an unknown download size. It is both the starting value and the
		// value that getDownloadSize is checked against.
		long progressLength = Long.MIN_VALUE;
		if (dlFile.getDownloadContentInfo() != null) {
			progressLength = dlFile.getDownloadContentInfo().getSizeInfo().getDownloadSize();
		}
		if (progressLength == Long.MIN_VALUE) {
			File file = dlFile.getFile();
			// Fallback when there is no content info or no recorded size: the file's current
			// length on disk, for example 4096 for a 4 KB partial file.
			progressLength = file.length();
		}
		return progressLength;
	}

	/**
	 * Computes the content info (digest and size) for the given inputstream.
	 * 
	 * @return computes the digest. if the computation is canceled via
	 *         <code>monitor</code>, a null value is returned
	 */
	public IContentInfo computeDigest(UserName thing, InputStream is, long expectedLength, String algorithm, IProgressMonitor monitor) throws IOException {
		// Wraps the Eclipse monitor so that cancellation and percentages from the shared read loop
		// reach it, labelled with the thing's text.
		VerificationProgessMonitor progress = new VerificationProgessMonitor(monitor, thing.toString());
		return computeDigest(is, expectedLength, algorithm, progress);
	}

	/**
	 * Computes the content info (digest and size) for the given inputstream.
	 * 
	 * @return computes the digest. if the computation is canceled, a null value
	 *         is returned
	 */
	public IContentInfo computeDigest(InputStream is, long expectedLength, String algorithm, ResumableDownloadProgress.IVerificationProgress progress) throws IOException {
		SimpleContentInfo newContentInfo = new SimpleContentInfo();
		ArrayList algorithms = new ArrayList();
		algorithms.add(algorithm);
		long size = computeDigests(newContentInfo, algorithms, is, expectedLength, progress);
		if (progress.isCanceled()) {
			return null;
		}
		newContentInfo.setSize(size);
		return newContentInfo;
	}

	/**
	 * Computes the content info for the given dl. The algorithm used to
	 * compute the digest is one of <code>algorithms</code>, preferring one of
	 * the preferred algorithms if present.
	 * 
	 * @return computes the digest. if the computation is canceled, a null value
	 *         is returned
	 */
	public IContentInfo computePreferredDigest(IDownloaded dl, Collection algorithms, ResumableDownloadProgress.IVerificationProgress progress) throws IOException {
		// Empty input is rejected up front because there would be no algorithm to pick.
		if (algorithms.size() == 0) {
			throw new IllegalArgumentException();
		}
		String algorithm = null;
		// Worked example: for {SHA-256, SHA-1}, MD5 is absent, so SHA-1 is chosen. For {SHA-256}
		// this loop finds nothing and the fallback below takes SHA-256.
		for (String prefAlg : preferredAlgorithms) {
			if (algorithms.contains(prefAlg)) {
				algorithm = prefAlg;
				break;
			}
		}
		if (algorithm == null) {
			// With no preferred match, the first algorithm in the collection's iteration order is
			// used, so for an unordered collection the choice follows that collection's ordering.
			algorithm = (String) algorithms.iterator().next();
		}
		return computeDigest(dl, algorithm, progress);
	}

	/**
	 * Computes the specified digests for the given inputstream which is the
	 * given length. This operation is like the other computeDigests(...), but
	 * is specifically tailored for cases where the length of the inputstream is
	 * already known.
	 * <p>
	 * 
	 * @return Status.OK_STATUS, Status.CANCEL_STATUS on cancellation, or an
	 *         error status
	 */
	public static IStatus computeDigests(IDownloadSession session, UserName thing, InputStream in, long length, String algorithm, IProgressMonitor monitor, IMutableContentInfo outContentInfo) {
		ContentInfoComputation cic = null;
		try {
			// A computer is borrowed from the session. The finally block hands it back even on
			// early return or error, and the null check skips the release when
			// getContentInfoComputer itself threw.
			cic = session.getContentInfoComputer();
			try {
				IStatus status = Status.OK_STATUS;
				IContentInfo ciComputed = cic.computeDigest(thing, in, length, algorithm, monitor);
				// A null result means the monitor was cancelled while reading.
				if (ciComputed == null) {
					return Status.CANCEL_STATUS;
				}
				DigestValue digest = ciComputed.getDigestValue(algorithm);
				outContentInfo.setDigestValue(digest);
				// The size is taken from the computed info's download size, which computeDigest
				// set from the count of bytes actually read.
				outContentInfo.setSize(ciComputed.getSizeInfo().getDownloadSize());
				return status;
			} catch (IOException e) {
				String msg = NLS.bind(Messages.exception, thing);
				// I/O failures become an error status with code 999 instead of being thrown, so
				// callers only need to inspect the returned status.
				IStatus status = Statuses.ERROR.get(999, e, msg, new Object[0]);
				return status;
			}
		} finally {
			if (cic != null) {
				session.releaseContentInfoComputer(cic);
			}
		}
	}

	/**
	 * Computes the specified collection of digest algorithms for the given
	 * downloaded content.
	 * <p>
	 * 
	 * @param thing
	 *            the file being verified
	 * @param algorithms
	 * @return ICicStatus.OK_STATUS
	 */
	public static ICicStatus computeDigests(IDownloadSession session, UserName thing, IDownloaded dl, Collection algorithms, IProgressMonitor monitor, IMutableContentInfo outContentInfo) {
		ContentInfoComputation cic = null;
		try {
			cic = session.getContentInfoComputer();
			ICicStatus status = ICicStatus.OK_STATUS;
			IContentInfo ciComputed;
			try {
				ciComputed = cic.computeDigests(thing, dl, algorithms, monitor);
				if (ciComputed == null) {
					return ICicStatus.CANCEL_STATUS;
				}
			} catch (IOException e) {
				// Unlike the stream variant, the message template and thing are handed to Statuses
				// for binding here.
				status = Statuses.ERROR.get(999, e, Messages.exception, new Object[] { thing });
				return status;
			}
			Iterator iter = algorithms.iterator();
			// Copies one digest per requested algorithm into the caller's content info, in the
			// collection's iteration order.
			while (iter.hasNext()) {
				String algorithm = (String) iter.next();
				DigestValue digest = ciComputed.getDigestValue(algorithm);
				outContentInfo.setDigestValue(digest);
			}
			outContentInfo.setSize(ciComputed.getSizeInfo().getDownloadSize());
			// Cancellation is checked once more after copying, so a late cancel still yields
			// CANCEL_STATUS even though results were already written to outContentInfo.
			if (monitor.isCanceled()) {
				return ICicStatus.CANCEL_STATUS;
			}
			return status;
		} finally {
			if (cic != null) {
				session.releaseContentInfoComputer(cic);
			}
		}
	}

	public IContentInfo computeDigests(UserName thing, IDownloaded dl, Collection algorithms, IProgressMonitor monitor) throws IOException {
		if (algorithms.size() == 0) {
			throw new IllegalArgumentException();
		}

		VerificationProgessMonitor progress = new VerificationProgessMonitor(monitor, thing.toString());
		// Only file-backed downloads are handled; any other IDownloaded reaches the AssertionError
		// below.
		if (dl instanceof IDownloadedFile) {
			IDownloadedFile df = (IDownloadedFile) dl;
			return doComputeDigests(thing, df, algorithms, progress);
		}
		throw new AssertionError();
	}

	private IContentInfo doComputeDigests(UserName thing, IDownloadedFile df, Collection algorithms, ResumableDownloadProgress.IVerificationProgress progress) throws FileNotFoundException, IOException {
		File file = df.getFile();
		SimpleContentInfo newContentInfo = new SimpleContentInfo();
		long expectedLength = getProgressLength(df);
		// Same single pass as computeDigest(IDownloadedFile, ...), but every requested algorithm
		// is computed together over one read of the file.
		long size = computeDigests(newContentInfo, algorithms, new FileInputStream(file), expectedLength, progress);
		if (progress.isCanceled()) {
			return null;
		}
		newContentInfo.setSize(size);
		return newContentInfo;
	}

	public IContentInfo computeDigest(IDownloaded dl, String algorithm, ResumableDownloadProgress.IVerificationProgress progress) throws IOException {
		// Dispatches to the IDownloadedFile overload; any other kind of IDownloaded ends in
		// AssertionError.
		if (dl instanceof IDownloadedFile) {
			IDownloadedFile df = (IDownloadedFile) dl;
			return computeDigest(df, algorithm, progress);
		}
		throw new AssertionError();
	}

	public static class VerificationProgessMonitor implements ResumableDownloadProgress.IVerificationProgress {
		private final IProgressMonitor monitor;
		private final String userTextForStream;
		/**
		 * Highest percent already reported to the monitor; it starts at 0 and only grows.
		 */
		private int pct = 0;

		public VerificationProgessMonitor(IProgressMonitor monitor, String userTextForStream) {
			this.monitor = monitor;
			this.userTextForStream = userTextForStream;
		}

		public void beginVerification() {
			String task = NLS.bind(Messages.task_computing_digests, userTextForStream);
			// The task is sized at 100 units, so each reported percent maps to one unit of work.
			monitor.beginTask(task, 100);
		}

		public void endVerification() {
			monitor.done();
		}

		public void updateVerificationProgress(int percent) {
			// Only forward movement is reported, as a delta. Calls with 10, 10 and 35 give
			// worked(10), nothing, then worked(25), so the monitor never counts the same progress
			// twice.
			if (percent > pct) {
				int work = percent - pct;
				monitor.worked(work);
				pct = percent;
			}
		}

		public boolean isCanceled() {
			return monitor.isCanceled();
		}
	}

	/**
	 * Returns the computed [content] length.
	 * 
	 * @return -1 upon monitor cancellation.
	 */
	public long computeDigests(IMutableContentInfo newContentInfo, Collection algorithms, InputStream stream, long expectedLength, ResumableDownloadProgress.IVerificationProgress progress) throws IOException {
		// With no algorithms the stream is still closed, but progress is never begun or ended, and
		// -1 is returned.
		if (algorithms.size() == 0) {
			FileUtil.close(stream);
			return -1;
		}

		// prevent zero value, breaks % calculation
		if (expectedLength == 0) {
			expectedLength = 1;
		}

		InputStream in = stream;
		// beginVerification is paired with endVerification in the finally block, so every run that
		// gets this far ends the monitor's task.
		progress.beginVerification();
		try {
			ArrayList filters = new ArrayList();
			Iterator iter = algorithms.iterator();
			while (iter.hasNext()) {
				String alg = (String) iter.next();
				MessageDigest md;
				try {
					md = MessageDigest.getInstance(alg);
				} catch (NoSuchAlgorithmException e) {
					// invalid algorithm, skip it
					e.printStackTrace();
					continue;
				}
				// Each new DigestInputStream wraps the previous one, so reading the outermost
				// stream feeds every byte through all digests once. For MD5 then SHA-1, SHA-1
				// wraps MD5, which wraps the source.
				DigestInputStream din = new DigestInputStream(in, md);
				filters.add(din);
				in = din;
			}
			// If every name was unknown, in is still the raw stream, and the loop below produces
			// only the size.
			int n;
			long size = 0;
			// Reads in buf-sized chunks until end of stream. size counts the bytes actually read,
			// not expectedLength.
			while ((n = in.read(buf)) != -1) {
				size += n;

				// Worked example: with expectedLength 2000, after 1000 bytes percent is 100000 /
				// 2000 = 50. Multiplying before dividing keeps integer division from rounding
				// small progress down to zero too early.
				int percent = (int) ((size * 100) / expectedLength);
				progress.updateVerificationProgress(percent);
				if (progress.isCanceled()) {
					// On cancel the digests are left unset, and the finally block still closes the
					// stream and ends verification.
					return -1;
				}
			}
			// The stream is closed before the digests are read, and in is then set to null so the
			// finally block does not close it again.
			FileUtil.close(in);
			in = null;
			iter = filters.iterator();
			while (iter.hasNext()) {
				DigestInputStream dis = (DigestInputStream) iter.next();
				MessageDigest md = dis.getMessageDigest();
				// digest() finishes and resets each MessageDigest, so each value is read once per
				// run; the algorithm name is taken from the digest itself.
				newContentInfo.setDigestValue(new DigestValue(md.getAlgorithm(), md.digest()));
			}
			return size;
		} finally {
			FileUtil.close(in);
			progress.endVerification();
		}
	}

	public static DigestValue computeDigest(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
		// shouldn't this check be done in caller?
		assert algorithm != null;
		// An unknown algorithm name raises NoSuchAlgorithmException to the caller instead of being
		// skipped as in the stream methods.
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] hashValue = md.digest(bytes);
		return new DigestValue(algorithm, hashValue);
	}

	public static DigestValue computePreferredDigest(byte[] bytes) throws NoSuchAlgorithmException {
		// Takes the first entry of preferredAlgorithms, which is MD5.
		String algorithm = getPreferredAlgorithms()[0];
		return computeDigest(algorithm, bytes);
	}

	/**
	 * Similar to {@link ComputeContentInfoInputStream} but purely a byte[]
	 * pass-thru.
	 */
	public static class NOOPValidatingInputStream implements IValidatingInputStream {
		private final Object source;
		private final long contentLength;
		private final InputStream is;

		public NOOPValidatingInputStream(Object source, long contentLength, InputStream is) {
			this.source = source;
			this.is = is;
			this.contentLength = contentLength;
		}

		public IStatus getValidityStatus() {
			// Nothing is checked: the status is OK whether or not the stream was read.
			return Status.OK_STATUS;
		}

		public InputStream getInputStream() {
			return is;
		}

		public Object getSource() {
			return source;
		}

		public long getContentLength() {
			return contentLength;
		}
	}

	// TODO specific to IValidatingInputStream so not really in the right place
	private static Object testCallbacksOnVerifyContentInfo = null;

	/**
	 * Holds the inputs and the result of a content info validation.
	 */
	public static class ValidatedInfo {
		public final Object source;
		public final IContentInfo expectedContentInfo;
		public final IContentInfo actualContentInfo;
		public final IStatus validationStatus;

		public ValidatedInfo(Object source, IContentInfo expectedContentInfo, IContentInfo actualContentInfo, IStatus validationStatus) {
			this.source = source;
			this.expectedContentInfo = expectedContentInfo;
			this.actualContentInfo = actualContentInfo;
			this.validationStatus = validationStatus;
		}
	}

	/**
	 * HACK for invoking callbacks during various validation activities.
	 */
	public static class TestCallbackOnVerifyContentInfo {
		public TestCallbackOnVerifyContentInfo() {
			// Registration is lazy: the first callback creates the shared list, under the lock on
			// preferredAlgorithms that every access to the list uses.
			synchronized (preferredAlgorithms) {
				if (testCallbacksOnVerifyContentInfo == null) {
					testCallbacksOnVerifyContentInfo = new ArrayList();
				}
				getCallbacks().add(this);
			}
		}

		public void stop() {
			synchronized (preferredAlgorithms) {
				// Removes this callback so it gets no further notifications; the list itself stays
				// allocated.
				getCallbacks().remove(this);
			}
		}

		/**
		 * mask the "raw"ness of the type
		 */
		private static List getCallbacks() {
			synchronized (preferredAlgorithms) {
				return (List) testCallbacksOnVerifyContentInfo;
			}
		}

		static void fireVerifyContentInfo(Object source, IContentInfo expectedContentInfo, IContentInfo actualContentInfo, IStatus status) {
			// Fast path, taken without locking, for when no callback was ever created.
			if (testCallbacksOnVerifyContentInfo == null) {
				return;
			}
			final TestCallbackOnVerifyContentInfo[] callbacks;
			synchronized (preferredAlgorithms) {
				List l = getCallbacks();
				if (l.isEmpty()) {
					return;
				}
				// The list is copied under the lock and the callbacks run outside it. An
				// onValidate that calls stop or registers another callback therefore does not
				// change the array being iterated.
				callbacks = (TestCallbackOnVerifyContentInfo[]) l.toArray(new TestCallbackOnVerifyContentInfo[l.size()]);
			}
			ValidatedInfo validated = new ValidatedInfo(source, expectedContentInfo, actualContentInfo, status);
			for (TestCallbackOnVerifyContentInfo cb : callbacks) {
				cb.onValidate(validated);
			}
		}

		/**
		 * Does nothing by default; subclasses override it to observe each validation.
		 */
		protected void onValidate(ValidatedInfo validated) {
		}
	}

	/**
	 * Input stream wrapper that validates the computed content info against
	 * the expected one after a read.
	 */
	public static class ContentInfoValidatingInputStream implements IValidatingInputStream {
		private final Object source;

		// Once read, the computed content info is available
		private final ComputeContentInfoInputStream is;
		private final IContentInfo expectedContentInfo;

		public ContentInfoValidatingInputStream(Object source, final ComputeContentInfoInputStream is, IContentInfo expectedContentInfo) {
			assert is != null;
			assert expectedContentInfo != null;
			this.source = source;
			this.is = is;
			this.expectedContentInfo = expectedContentInfo;
		}

		public Object getSource() {
			return source;
		}

		public InputStream getInputStream() {
			return is;
		}

		public long getContentLength() {
			// Long.MIN_VALUE means the expected size is unknown, and it is reported as -1.
			long size = expectedContentInfo.getSizeInfo().getDownloadSize();
			if (size == Long.MIN_VALUE) {
				return -1;
			}
			return size;
		}

		/**
		 * @return the content info expected of the inputstream
		 */
		public IContentInfo getExpectedContentInfo() {
			return expectedContentInfo;
		}

		/**
		 * @return the content info computed from actually reading the inputstream, or
		 *         null if it hasn't been read yet
		 */
		public IContentInfo getActualContentInfo() {
			return is.actualContentInfo;
		}

		/**
		 * @return the status of comparing the expected content info (must be specified
		 *         when this instance was constructed) with the actual content info
		 */
		public IStatus getValidityStatus() {
			IStatus status = privateGetValidityStatus();
			// Every call recomputes the status and notifies the registered test callbacks, so
			// repeated calls notify them repeatedly.
			TestCallbackOnVerifyContentInfo.fireVerifyContentInfo(this.source, getExpectedContentInfo(), getActualContentInfo(), status);
			return status;
		}

		private IStatus privateGetValidityStatus() {
			// The flag is always false here; its effect is decided inside
			// ContentInfoUtil.validate.
			boolean okForMissingDigest = false;

			IContentInfo actual = is.getActualContentInfo();
			// The actual info only exists once the ComputeContentInfoInputStream has been closed,
			// so asking earlier gives error code 24.
			if (actual == null) {
				return Statuses.ERROR.get(24, Messages.ContentInfoComputation_actualContentInfoMissing, new Object[0]);
			}
			IStatus status = ContentInfoUtil.validate(okForMissingDigest, expectedContentInfo, actual, null);
			if (!status.isOK()) {
				return status;
			}
			// compare the download sizes as well
			long expectedSize = expectedContentInfo.getSizeInfo().getDownloadSize();
			long actualSize = actual.getSizeInfo().getDownloadSize();
			// Sizes are compared only when an expected size is known. Expected 1024 and actual
			// 1000 give error 29, while an unknown expected size accepts any actual size.
			if (expectedSize != Long.MIN_VALUE) {
				if (expectedSize != actualSize) {
					String msg = NLS.bind(Messages.ContentInfoComputation_mismatchedDownloadSize, Long.valueOf(expectedSize), Long.valueOf(actualSize));
					return Statuses.ERROR.get(29, msg, new Object[0]);
				}
			}
			return Status.OK_STATUS;

		}
	}

	/**
	 * Pass-through stream that digests and counts everything read. On close it drains any unread
	 * bytes, so the recorded digests and size cover the whole underlying stream.
	 */
	public static class ComputeContentInfoInputStream extends InputStream {

		private final ArrayList filters;

		private InputStream is;
		private final IMutableContentInfo mci;
		private IContentInfo actualContentInfo;
		/**
		 * Bytes counted at this outer layer, including those drained on close.
		 */
		private long bytes;

		public ComputeContentInfoInputStream(Collection computeDigests, IMutableContentInfo mci, InputStream is) {
			this.mci = mci;
			this.filters = new ArrayList(computeDigests.size());
			this.is = is;
			this.bytes = 0;
			this.actualContentInfo = null;
			Iterator iter = computeDigests.iterator();
			while (iter.hasNext()) {
				String alg = (String) iter.next();
				MessageDigest md;
				try {
					md = MessageDigest.getInstance(alg);
				} catch (NoSuchAlgorithmException e) {
					// invalid algorithm, skip it
					Logger.getGlobalLogger().error(e);
					continue;
				}
				// Chains digests as computeDigests does: is ends up as the outermost
				// DigestInputStream, and every read below goes through it.
				DigestInputStream din = new DigestInputStream(this.is, md);
				filters.add(din);
				this.is = din;
			}
		}

		@Override
		public void close() throws IOException {
			// The drain and digest capture run only on the first close. Later closes just close
			// the stream again and keep the first result.
			if (actualContentInfo == null) {
				byte[] buf = new byte[4096];
				exhaustStream(buf, this.is);
				Iterator iter = filters.iterator();
				while (iter.hasNext()) {
					DigestInputStream din = (DigestInputStream) iter.next();
					MessageDigest md = din.getMessageDigest();
					// Digests are written into mci, and after the size is set, a new
					// SimpleContentInfo built from mci becomes what getActualContentInfo returns.
					this.mci.setDigestValue(new DigestValue(md.getAlgorithm(), md.digest()));
				}
				this.mci.setSize(bytes);
				this.actualContentInfo = new SimpleContentInfo(this.mci);
			}
			this.is.close();
		}

		/**
		 * This returns the size of the last read
		 */
		private long exhaustStream(byte[] buf, InputStream in) throws IOException {
			int n;
			try {
				// Reads the rest of the stream through all digests, adding to bytes; the stream is
				// closed even if a read fails.
				while ((n = in.read(buf)) != -1) {
					this.bytes += n;
				}
			} catch (IOException e) {
				throw e;
			} finally {
				in.close();
			}
			return n;
		}

		public IContentInfo getActualContentInfo() {
			return actualContentInfo;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#available()
		 */
		@Override
		public int available() throws IOException {
			return this.is.available();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			// A single-byte read counts one byte; the -1 at end of stream is not counted.
			int rc = this.is.read();
			if (rc != -1) {
				this.bytes++;
			}
			return rc;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read(byte[])
		 */
		@Override
		public int read(byte[] b) throws IOException {
			int rc = this.is.read(b);
			if (rc != -1) {
				this.bytes += rc;
			}
			return rc;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int rc = this.is.read(b, off, len);
			if (rc != -1) {
				this.bytes += rc;
			}
			return rc;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {
			// InputStream.skip reads and discards through this class's read(byte[], int, int), so
			// skipped bytes are still counted and digested.
			return super.skip(n);
		}
	}

	public static class ComputeContentInfoOutputStream extends OutputStream {

		/**
		 * Digest streams in the chain, innermost first, read back on close.
		 */
		private final ArrayList filters;

		private OutputStream os;
		private final IMutableContentInfo mci;
		/**
		 * Counted at this outer layer; each write passes its whole length to the chain.
		 */
		private long bytesWritten;

		public ComputeContentInfoOutputStream(Collection computeDigests, IMutableContentInfo mci, OutputStream os) {
			this.mci = mci;
			this.filters = new ArrayList(computeDigests.size());
			this.os = os;
			this.bytesWritten = 0;
			Iterator iter = computeDigests.iterator();
			while (iter.hasNext()) {
				String alg = (String) iter.next();
				MessageDigest md;
				try {
					md = MessageDigest.getInstance(alg);
				} catch (NoSuchAlgorithmException e) {
					// invalid algorithm, skip it
					Logger.getGlobalLogger().error(e);
					continue;
				}
				// Each DigestOutputStream wraps the previous one, so a write to os updates every
				// digest before it reaches the original stream.
				DigestOutputStream dout = new DigestOutputStream(this.os, md);
				filters.add(dout);
				this.os = dout;
			}
		}

		@Override
		public void close() throws IOException {
			try {
				// The chain is closed first, and the finally block records the digests and size
				// even if that close throws.
				this.os.close();
			} finally {
				Iterator iter = filters.iterator();
				while (iter.hasNext()) {
					DigestOutputStream dos = (DigestOutputStream) iter.next();
					MessageDigest md = dos.getMessageDigest();
					this.mci.setDigestValue(new DigestValue(md.getAlgorithm(), md.digest()));
				}
				this.mci.setSize(bytesWritten);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public void flush() throws IOException {
			this.os.flush();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			this.os.write(b, off, len);
			// Counted only after the write returns, so a failing write adds nothing.
			this.bytesWritten += len;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] b) throws IOException {
			this.os.write(b);
			this.bytesWritten += b.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			this.os.write(b);
			this.bytesWritten++;
		}

	}

	/**
	 * Object that responds to reading a stream. There is no contract for when
	 * getValidityStatus becomes valid to be called.
	 */
	public static interface IValidatingInputStream {
		public Object getSource();

		public InputStream getInputStream();

		public IStatus getValidityStatus();

		/**
		 * ContentInfoValidatingInputStream returns -1 here when the expected size is unknown.
		 */
		public long getContentLength();
	}
}
