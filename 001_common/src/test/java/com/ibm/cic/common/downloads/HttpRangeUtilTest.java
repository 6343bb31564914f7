/*
 * Checks how ByteRange values become Range header values and how Content-Range is parsed, then how
 * ByteRangeMonitorInputStream counts bytes received against the end a range should reach. The
 * stream checks cover a short body, skipped bytes and a start past the end.
 */
package com.ibm.cic.common.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.internal.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.core.internal.downloads.DownloadByteRangeOutOfBoundsException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Byte ranges as HTTP headers, and the stream check that a served range is complete.
 */
public class HttpRangeUtilTest {

	@Test
	public void rangeHeadersAndContentRange() throws Exception {
		// remainingRange(100) gives an open end; range(0, 100) ends on the inclusive last byte, 0
		// + 100 - 1 = 99.
		assertEquals("bytes=100-", HttpRangeUtil.getHttpRangeRequestHeaderValue(ByteRange.remainingRange(100))); //$NON-NLS-1$
		assertEquals("bytes=0-99", HttpRangeUtil.getHttpRangeRequestHeaderValue(ByteRange.range(0, 100))); //$NON-NLS-1$
		HttpRangeUtil.ByteContentRange cr = HttpRangeUtil.getRequiredContentRange("u", "bytes 100-999/1000"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(100, cr.getFirstBytePos());
		assertEquals(999, cr.getLastBytePos());
		assertEquals(1000, cr.getInstanceLength());
		try {
			// A missing Content-Range header is a protocol error whose message contains the URL
			// "u".
			HttpRangeUtil.getRequiredContentRange("u", null); //$NON-NLS-1$
			fail();
		} catch (DownloadProtocolException e) {
			assertTrue(e.getMessage().indexOf('u') >= 0);
		}
	}

	@Test
	public void servedRangeEndingEarlyIsPrematureEof() throws Exception {
		// Remaining from 40 of 100 expects 60 bytes, but only 50 arrive: the first read returns
		// 50, and the next one ends at 90 of 100, which is a premature EOF classed as the
		// network-stressed retry level.
		InputStream in = ByteRangeMonitorInputStream.checkAndWrap("u", new ByteArrayInputStream(new byte[50]), //$NON-NLS-1$
				ByteRange.remainingRange(40), 100);
		byte[] buf = new byte[100];
		assertEquals(50, in.read(buf));
		try {
			in.read(buf);
			fail();
		} catch (DownloadPrematureEOFException e) {
			assertTrue(e.reasons(DownloadPrematureEOFException.REASON_PREMATURE_VS_ACTUAL_SIZE));
			assertEquals(DownloadRetryLevel.RETRY_LEVEL_NETWORK_STRESSED, DownloadHandlerDefaultRetryLevel.retryLevel(e));
		}
		// skipped bytes count as received
		in = ByteRangeMonitorInputStream.checkAndWrap("u", new ByteArrayInputStream(new byte[60]), ByteRange.remainingRange(40), 100); //$NON-NLS-1$
		assertEquals(10, in.skip(10));
		assertEquals(50, in.read(buf));
		assertEquals(-1, in.read(buf));
		// a start past the end is out of bounds
		try {
			// Start 12 lies beyond a size of 10, so the range is out of bounds and the exception
			// reports the actual size 10.
			ByteRangeMonitorInputStream.checkAndGetEffectiveRange("u", ByteRange.remainingRange(12), 10); //$NON-NLS-1$
			fail();
		} catch (DownloadByteRangeOutOfBoundsException e) {
			assertEquals(10, e.getActualSize());
		}
	}
}
