package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadPrematureEOFException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.osgi.util.NLS;

/**
 * Wrap an InputStream with checking for a particular {@link ByteRange}.
 */
public class ByteRangeMonitorInputStream extends FilterInputStream {
	protected String source;
	
	protected ByteRange requestedRange;
	protected ByteRange effectiveRange;

	protected long actualSize;
	
	protected long retrieved;
	
	protected boolean atEof;

	/**
	 * Throws only when the actual size is known and the start is at or past it; an actual size of
	 * -1 means unknown and never throws. For example, start 100 with size 100 throws, since the
	 * last valid offset is 99.
	 */
	public static void checkForStartOutOfBoundsException(String source, ByteRange requestedRange, long actualSize, Exception causedBy) throws DownloadByteRangeOutOfBoundsException {
		if (actualSize != -1) {
			if (requestedRange.getStart() >= actualSize) {
				String msg = NLS.bind(Messages.ByteRangeMonitorInputStream_startBeyondActualSize, new Object[] { source, requestedRange, longValueOf(actualSize) });
				throw new DownloadByteRangeOutOfBoundsException(msg, actualSize, causedBy);
			}
		}
	}
	
	/** 
	 * Compute the range to extract, resolving an open end against the actual size when that is known,
	 * and check the requested range against the actual size.
	 * 
	 * @param source name for messages
	 * @param requestedRange requested range
	 * @param actualSize can be -1 meaning unknown
	 * @return the effective range
	 * @throws DownloadUnexpectedTotalSizeException
	 * @throws DownloadByteRangeOutOfBoundsException
	 */
	public static ByteRange checkAndGetEffectiveRange(String source, ByteRange requestedRange, long actualSize) throws DownloadUnexpectedTotalSizeException, DownloadByteRangeOutOfBoundsException {
		assert(source != null);
		assert(requestedRange != null);
		
		/* determine the range that we need to extract */
		ByteRange effectiveRange = requestedRange;
		
		// With an unknown actual size (-1) the requested range is returned unchanged and nothing
		// is checked.
		if (actualSize != -1) {
			if (effectiveRange.getEnd() == -1) {
				// An open end (-1) is resolved here, so the checks below see a concrete end; a start
				// past the end cannot be resolved and is out of bounds.
				if (effectiveRange.getStart() > actualSize) {
					checkForStartOutOfBoundsException(source, requestedRange, actualSize, null);
				}
				effectiveRange = ByteRange.remainingRange(effectiveRange.getStart(), actualSize);
			}
			if (effectiveRange.extendsToSpecifiedEOF()) {
				// A range that claims to run to a stated EOF must name exactly the actual size; a
				// mismatch is reported as an unexpected total size, not as out of bounds.
				if (actualSize != effectiveRange.getEnd()) {
					String msg = NLS.bind(Messages.ByteRangeMonitorInputStream_requestedSizeConflictsWithActualSize, new Object[] { source, effectiveRange, longValueOf(actualSize) });
					throw new DownloadUnexpectedTotalSizeException(msg, actualSize, null);
				}
			}
			if (effectiveRange.hasSpecifiedEnd()) {
				if (effectiveRange.getEnd() > actualSize) {
					String msg = NLS.bind(Messages.ByteRangeMonitorInputStream_requestedEndBeyondActualSize, new Object[] { source, requestedRange, longValueOf(actualSize) });
					throw new DownloadByteRangeOutOfBoundsException(msg, actualSize, null);
				}
			}
			// Holds because any specified end above the actual size has already thrown.
			assert(effectiveRange.getEnd() <= actualSize);
		}
		return effectiveRange;
	}

	public static ByteRangeMonitorInputStream checkAndWrap(String source, InputStream in, ByteRange requestedRange, long actualSize) throws DownloadUnexpectedTotalSizeException, DownloadByteRangeOutOfBoundsException {
		ByteRange effectiveRange = checkAndGetEffectiveRange(source, requestedRange, actualSize);
		return wrap(source, in, requestedRange, effectiveRange, actualSize);
	}
	
	public static ByteRangeMonitorInputStream wrap(String source, InputStream in, ByteRange requestedRange, ByteRange effectiveRange, long actualSize) {
		return new ByteRangeMonitorInputStream(source, in, requestedRange, effectiveRange, actualSize);
	}
	
	/**
	 * Takes the effective range as given; use checkAndWrap to have it derived and checked against
	 * the actual size first.
	 */
	protected ByteRangeMonitorInputStream(String source, InputStream in, ByteRange requestedRange, ByteRange effectiveRange, long actualSize) {
		super(in);
		assert(source != null);
		assert(requestedRange != null);
		assert(effectiveRange != null);
		
		this.source = source;
		this.requestedRange = requestedRange;
		this.effectiveRange = effectiveRange;

		this.actualSize = actualSize;
		
		retrieved = 0;
		
		atEof = false;
	}

	/* close helper for if seen an EOF by reading to it */
	protected void doCloseAtEOF() throws IOException {
		super.close();
	}
	
	/* close helper for if closed before an EOF was read */
	protected void doCloseBeforeEOF() throws IOException {
		super.close();
	}

	public void close() throws IOException {
		if (atEof) {
			doCloseAtEOF();
		} else {
			doCloseBeforeEOF();
		}
	}

	/**
	 * Marking is a no-op because the byte counting cannot be rewound; reset always throws.
	 */
	public void mark(int readlimit) {
	}

	public boolean markSupported() {
		return false;
	}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	private int noticeRead(int rc) throws DownloadBadRangeImplentationTooManyBytesException, DownloadPrematureEOFException, DownloadByteRangeOutOfBoundsException {
		return noticeRead(rc, rc);
	}
	
	/**
	 * Notice that we read some bytes.
	 *  
	 * @param rc of a read
	 * @param len read
	 * @return <code>rc</code>
	 * @throws DownloadBadRangeImplentationTooManyBytesException
	 * @throws DownloadPrematureEOFException
	 * @throws DownloadByteRangeOutOfBoundsException
	 */
	private int noticeRead(int rc, int len) throws DownloadBadRangeImplentationTooManyBytesException, DownloadPrematureEOFException, DownloadByteRangeOutOfBoundsException {
		
		// At EOF, checks whether enough bytes arrived and throws with reason bits. Bit 4 means
		// nothing arrived for an open range, bit 2 means fewer than the requested size, bit 1
		// means fewer than the effective size.
		if (rc == -1) {
			atEof = true;
			
			/* reason bits as understood by DownloadPrematureEOFException */
			int reasons = 0;
			
			if ((retrieved == 0) && (! effectiveRange.hasSpecifiedEnd())) {
				reasons |= 4;
			}
			
			/* if the requestedRange is specified, then we required to have retrieved at least this much */
			if (requestedRange.hasSpecifiedEnd() && (retrieved < requestedRange.size())) {
				// Plain assignment, not OR, so a shortfall against the requested size replaces the
				// bit 4 set above.
				reasons = 2;
			}
			
			if (actualSize != -1) {
				/* with a known actual size the effective range has a specified end within the actual size */
				assert(effectiveRange.hasSpecifiedEnd());
				assert(effectiveRange.getEnd() <= actualSize);

				if (retrieved < effectiveRange.size()) {
					reasons |= 1;
				}
			}

			if (reasons != 0) {
				String reasonString = DownloadPrematureEOFException.reasonsAsString(reasons);
				String msg;
				if (actualSize != -1) {
					msg = NLS.bind(Messages.ByteRangeMonitorInputStream_prematureEOF, new Object[] {source, requestedRange, longValueOf(actualSize), longValueOf(retrieved), reasonString});
				} else {
					msg = NLS.bind(Messages.ByteRangeMonitorInputStream_prematureEOFUnknownActualSize, new Object[] {source, requestedRange, longValueOf(retrieved), reasonString});
				}
				throw new DownloadPrematureEOFException(reasons, msg, null);
			}
		} else if (len != -1) {
			// Counts bytes as they are delivered; a zero-length read leaves the count unchanged.
			retrieved += len;
			
				if (effectiveRange.hasSpecifiedEnd()) {
					// Compares the absolute end position with the range end. For example, start 10
					// and end 20 allow at most 10 bytes; 11 bytes give 21 > 20 and throw.
					if ((effectiveRange.getStart() + retrieved) > (effectiveRange.getEnd())) {
						String msg = NLS.bind(Messages.ByteRangeMonitorInputStream_moreBytesRetrievedThanRequested, new Object[] {source, effectiveRange, longValueOf(retrieved)});
						throw new DownloadBadRangeImplentationTooManyBytesException(msg, null);
					}
				}
		}
		
		return rc;
	}
	
	public int read() throws IOException {
		// Single-byte reads return the byte value, not a count, so the length is passed as 1
		// explicitly.
		return noticeRead(in.read(), 1);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return noticeRead(in.read(b, off, len));
	}

	public int read(byte[] b) throws IOException {
		return noticeRead(in.read(b));
	}

	/**
	 * Skipped bytes are added to retrieved, so the EOF shortfall checks count every byte consumed.
	 */
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		retrieved += skipped;
		return skipped;
	}

	private static Long longValueOf(long l) {
		return new Long(l);
	}

}
