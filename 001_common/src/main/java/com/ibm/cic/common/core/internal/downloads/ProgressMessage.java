/*
 * Keeps the expected size of the current transfer and a window of recent per-second rates. From
 * these each progress line picks a rate and a total. With no total it reports bytes done and the
 * rate; with no rate it reports bytes done of the total; with both it adds the time left.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.FormatUtil;
import com.ibm.cic.common.downloads.Messages;

import org.eclipse.osgi.util.NLS;

/**
 * Builds the progress text of a transfer: bytes done of the total, the rate averaged over the last
 * updates, and the time left at that rate.
 */
public class ProgressMessage {

	/**
	 * Holds up to ten recent per-second rates; getRateMessage feeds it and reads its average.
	 */
	private final LastRates lastRates = new LastRates(10);

	/**
	 * Stays -1, meaning unknown, until startTransfer is called; a call can override it with its
	 * own total.
	 */
	private long bytesToTransfer = -1;

	public ProgressMessage() {
	}

	/**
	 * A transfer starts; the rates of an earlier transfer are forgotten.
	 * 
	 * @param bytesToTransfer -1 if unknown
	 */
	public void startTransfer(long bytesToTransfer) {
		this.bytesToTransfer = bytesToTransfer;
		// A -1 is added here, the value that getRateMessage never adds for a real rate.
		lastRates.add(-1);
	}

	/**
	 * @param percentDone
	 * @param bytesTransferred
	 * @param bytesToTransferTotal -1 if unknown
	 * @param bytesPerSecondTotal the average rate since the start
	 * @param bytesPerLastSecond the rate of the last second, -1 if unknown
	 * @return the progress text
	 */
	public String getRateMessage(int percentDone, long bytesTransferred, long bytesToTransferTotal,
			long bytesPerSecondTotal, long bytesPerLastSecond) {
		// Only known rates enter the window; -1 is skipped, so an unknown last second does not
		// count as zero.
		if (bytesPerLastSecond >= 0) {
			lastRates.add(bytesPerLastSecond);
		}
		long rate = lastRates.avgMaxData();
		// With no positive average from the window, the rate since the start is used instead.
		if (rate <= 0) {
			rate = bytesPerSecondTotal;
		}
		// The total passed in wins when it is known; otherwise the size given to startTransfer is
		// used, and both may be -1.
		long total = bytesToTransferTotal >= 0 ? bytesToTransferTotal : bytesToTransfer;
		String done = FormatUtil.formatBytesHuman(bytesTransferred);
		// A rate that is still not positive is shown as zero.
		String strRate = FormatUtil.formatBytesPerSecond(rate > 0 ? rate : 0);
		if (total < 0) {
			return NLS.bind(Messages.ProgressMessage_rate_unknown_total, done, strRate);
		}
		String strTotal = FormatUtil.formatBytesHuman(total);
		if (rate <= 0) {
			return NLS.bind(Messages.ProgressMessage_rate_unknown_rate, done, strTotal);
		}
		// The rate is positive here, so there is no division by zero; integer division rounds
		// down. For example, 1000 total, 400 done at 100 per second gives 6 seconds; if more is
		// done than the total, max keeps it at 0.
		long secondsLeft = Math.max(0, total - bytesTransferred) / rate;
		return NLS.bind(Messages.ProgressMessage_rate, new Object[] { done, strTotal, strRate,
				FormatUtil.formatTimeSpan(secondsLeft) });
	}
}
