/*
 * Reports byte-based progress for adding artifacts to a progress monitor, combining per-record
 * completion with live per-thread transfer events. Artifact download sizes are summed into overall
 * totals through addRepositoryToTotals. That must happen before begin, because begin fixes the
 * mapping of those bytes onto a 100000-tick task. Each download thread registers an
 * OngoingDownload keyed by its Thread when a record starts, and the shared ResumableProgressEvents
 * listener updates that entry as bytes move. Record completion removes the entry, decrements the
 * remaining bytes and advances the ticks. updateMonitor, throttled to once per second, turns
 * confirmed and in-flight bytes into a subtask line with sizes, percent, an optional disk number
 * and an optional rate.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.ArtifactProgressFormatter;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionSettings;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation.IArtifactOperationRecord;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.downloads.LastRates;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.downloads.FormatUtil;
import com.ibm.cic.common.downloads.ResumableProgressEvents;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Methods that change shared state are synchronized on this instance; the two thread maps are also
 * synchronized maps because the listener and calcProgressInfo reach them from download threads.
 */
public class AddArtifactsProgress extends MultiArtifactOperationOptions.ProcessRecordListener {

	private IProgressMonitor monitor;
	/**
	 * Fixed tick count given to beginTask; byte totals are scaled onto this range, so the byte
	 * count itself never has to fit in an int.
	 */
	private static final int TICK_LIMIT = 100000;
	/**
	 * Maps overall bytes (internal) to monitor ticks (external); its scale is fixed from the
	 * totals present when begin runs, so totals added later do not change how many ticks a byte is
	 * worth.
	 */
	private ScaledUnits ticksRemaining; // initialized in begin call
	
	/**
	 * Minimum gap between unforced subtask refreshes in updateMonitor.
	 */
	private static final long UPDATE_FREQUENCY_MS = 1000;

	private long startTime;
	/**
	 * Time of the last subtask refresh, compared against UPDATE_FREQUENCY_MS for throttling.
	 */
	private long lastUpdateTime;

	/**
	 * Overall artifact bytes across all added records; remaining is reduced only when a record
	 * finishes successfully.
	 */
	private final TotalAndRemaining totalAndRemaining;

	/**
	 * In order to apply the granularity of the monitor to an uneven distribution of elements,
	 * use a scaled value that can be added to over time.  
	 * It can keep track of the total expected external units and remaining total units.
	 * The remaining total units are weighted with the scale to produce external units.
	 * An invariant is that notYetAccounted + remainingTotalUnits*scale == the external units that have already been reported.
	 * This does not try to solve the case where the sum(remainingTotalUnits)*scale + notYetAccountedForUnits is more than totalUnits.
	 *
	 */
	static class ScaledUnits {

		/**
		 * Total external units that have been added to this scale
		 */
		private long totalExternalUnits;
		/**
		 * Total internal units that have been added to this scale 
		 */
		private long totalInternalUnits;
		/**
		 * External units per internal unit.
		 */
		private double scale;

		/**
		 * Residual from remainingTotalUnits that can be added to granularity.
		 */
		private double notYetAccounted;

		/**
		 * Total number of internal units still remaining for this scale
		 * Internal units counted in real units that are remaining for this scale.
		 */
		private long remainingInternal;

		public ScaledUnits() {
			totalExternalUnits = 0;

			totalInternalUnits = 0;
			scale = 0.0;

			notYetAccounted = 0;
			remainingInternal = 0;
		}

		public ScaledUnits(ScaledUnits rhs) {
			totalExternalUnits = rhs.totalExternalUnits;
			totalInternalUnits = rhs.totalInternalUnits;
			scale = rhs.scale;
			notYetAccounted = rhs.notYetAccounted;
			remainingInternal = rhs.remainingInternal;
		}

		public long getTotalUnits() {
			return totalExternalUnits;
		}
		
		public long getRemainingUnits() {
			// Floors the scaled product, e.g. 30 remaining internal units at scale 0.025 give 0.75
			// and so 0.
			return (long) Math.floor(remainingInternal*scale);
		}

		/**
		 * Accumulates both totals and recomputes the scale from the sums, so repeated calls blend
		 * their ratios; addUnits(100000, 4000000) on a fresh instance gives 0.025 external units
		 * per internal unit.
		 */
		public void addUnits(long externalUnits, long internalUnits) {
			assert externalUnits != Long.MIN_VALUE;
			assert internalUnits != Long.MIN_VALUE;

			totalExternalUnits += externalUnits;
			totalInternalUnits += internalUnits;
			remainingInternal += internalUnits;

			// A zero internal total yields scale 0, so every later useInternalUnits returns 0
			// instead of dividing by zero.
			scale = (totalInternalUnits == 0) ? 0.0 : ((double)totalExternalUnits)/totalInternalUnits;
		}
		
		/**
		 * Converts internal units to whole external units, carrying the fractional part into the
		 * next call so small steps are not lost to flooring.
		 */
		public long useInternalUnits(long internalUnits) {

			// Zero or negative input contributes no external units, yet it is still subtracted
			// from remainingInternal below.
			double externalUnits = (internalUnits > 0) ? (scale*internalUnits) : 0.0;

			externalUnits += notYetAccounted;

			double floorExternalUnits = Math.floor(externalUnits);
			long wholeExternalUnits = (int) floorExternalUnits;

			// At scale 0.025, using 30 units gives 0.75, returns 0 and keeps 0.75; the next 30
			// give 1.5, return 1 and keep 0.5.
			notYetAccounted = externalUnits - wholeExternalUnits;
			remainingInternal -= internalUnits;

			return wholeExternalUnits;
		}
	}

	/**
	 * Running sum of known artifact download sizes and how much of it is still outstanding.
	 */
	private static class TotalAndRemaining {
		private long totalSize = 0;
		private long remainingSize = 0;

		public TotalAndRemaining() {
		}

		/**
		 * Adds the records' artifact download sizes to both counts; records whose size is the
		 * Long.MIN_VALUE sentinel are left out of both, and an empty record list adds 0.
		 */
		public void addRecords(IMultiArtifactOperationArguments multiArgs) {
			long artifactTotal = 0;

			for (Object element : multiArgs.getRecords()) {
				IArtifactOperationRecord dlRecord = (IArtifactOperationRecord) element;

				long artifactSize = getArtifactSize(dlRecord);
				if (artifactSize == Long.MIN_VALUE) {
					continue;
				}

				artifactTotal += artifactSize;
			}

			remainingSize += artifactTotal;
			totalSize += artifactTotal;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public long getRemainingSize() {
			return remainingSize;
		}

		public void decrRemainingSize(long size) {
			remainingSize -= size;
		}

	}

	/**
	 * Totals for the records of the disk currently in use, built fresh from that disk's arguments
	 * each time a disk is started.
	 */
	private static class DiskInfo {
		private final IVolumeAccessByDisk.IDisk disk;
		private final TotalAndRemaining totalAndRemaining;

		public DiskInfo(IVolumeAccessByDisk.IDisk disk, IMultiArtifactOperationArguments diskArgs) {
			this.disk = disk;
			totalAndRemaining = new TotalAndRemaining();
			totalAndRemaining.addRecords(diskArgs);
		}

		public int getDiskNum() {
			return disk.getDiskNumber();
		}

		public TotalAndRemaining getTotalAndRemaining() {
			return totalAndRemaining;
		}

	}

	/**
	 * Keeps each thread's LastRates across records so its rate history carries from one download
	 * to the next.
	 */
	private final Map /*<Thread,LastRates>*/ mapThreadRates = Collections.synchronizedMap(new HashMap(10));
	/**
	 * Current download of each thread; filled in beforeProcessRecord, read by the transfer
	 * listener and calcProgressInfo, removed in doneProcessRecord.
	 */
	private final Map /*<Thread,OngoingDownload>*/ mapThreadToOngoingDownload = Collections.synchronizedMap(new HashMap(10));

	/**
	 * True until 10000 ms pass after startListening or updateMonitor clears it; while true, rates
	 * are not shown.
	 */
	private boolean justStarted;

	private ResumableProgressEvents.AbstractProgressListener listener;

	private DiskInfo diskInfo; // non-null means that we're currently using the disk

	/**
	 * Clears the session's progress formatter on construction and keeps the old one;
	 * restorePrevious must be called on the same instance afterwards to put it back.
	 */
	public static class AddArtifactsProgressHelper {

		private final IArtifactSession session;
		private final ArtifactProgressFormatter.IArtifactProgressMonitorFormatter prevFormatter;

		public AddArtifactsProgressHelper(IArtifactSession session) {
			this.session = session;
			IArtifactSessionSettings settings = session.getSettings();
			this.prevFormatter = settings.getProgressFormatter();
			settings.setProgressFormatter(null);
		}

		public void restorePrevious() {
			session.getSettings().setProgressFormatter(prevFormatter);
		}

	}

	/**
	 * Sums the add-input artifact download sizes of the records, skipping any reported as
	 * Long.MIN_VALUE; an empty record list gives 0.
	 */
	public static long getTotalSize(IMultiArtifactOperationArguments multiArgs) {
		long bytes = 0;
		for (Object element : multiArgs.getRecords()) {
			IArtifactOperationRecord dlRecord = (IArtifactOperationRecord) element;
			long size = AddArtifacts.getAddInputArtifactDownloadSize(dlRecord);
			if (size == Long.MIN_VALUE)
				continue; //skipping over unknown size download
			bytes += size;
		}
		return bytes;
	}

	/**
	 * Returns the artifact's download size, or the Long.MIN_VALUE sentinel when the record has no
	 * add input or the input has no artifact.
	 */
	static private long getArtifactSize(IArtifactOperationRecord dlRecord) {
		AddArtifacts.AddInput input = AddArtifacts.getAddInput(dlRecord);
		if (input == null)
			return Long.MIN_VALUE;
		if (input.getArtifact() == null)
			return Long.MIN_VALUE;
		return input.getArtifact().getContentInfo().getSizeInfo().getDownloadSize();
	}

	/**
	 * Same sentinel rules as getArtifactSize but for the locator, whose size is the internal unit
	 * that transferred byte counts are measured against in OngoingDownload.
	 */
	static private long getLocatorSize(IArtifactOperationRecord dlRecord) {
		AddArtifacts.AddInput input = AddArtifacts.getAddInput(dlRecord);
		if (input == null)
			return Long.MIN_VALUE;
		if (input.getLocator() == null)
			return Long.MIN_VALUE;
		return input.getLocator().getContentInfo().getSizeInfo().getDownloadSize();
	}

	public AddArtifactsProgress() {
		totalAndRemaining = new TotalAndRemaining();
	}

	/**
	 * Builds the tick scale from the overall total known now, so a 4000000-byte total gives 0.025
	 * ticks per byte, then starts the monitor task and registers the listeners.
	 */
	public synchronized void begin(final MultiArtifactOperationOptions options, final IProgressMonitor theMonitor) {
		monitor = theMonitor;

		ticksRemaining = new ScaledUnits();
		long totalUnits = totalAndRemaining.getTotalSize();
		ticksRemaining.addUnits(TICK_LIMIT, totalUnits);

		assert TICK_LIMIT == ticksRemaining.getTotalUnits();
		// The task is always 100000 ticks, whatever the byte total.
		theMonitor.beginTask("", (int) ticksRemaining.getTotalUnits());

		startListening(options);
	}

	/**
	 * Unregisters both listeners and ends the monitor; begin must have run first, since monitor is
	 * set there.
	 */
	public synchronized void done(final MultiArtifactOperationOptions options) {
		doneListening(options);
		monitor.done();
	}

	/**
	 * Advances the monitor by the ticks worth of a finished download's artifact bytes: with a
	 * 4000000-byte total, a 1000000-byte artifact gives 25000 ticks. Downloads without remainUnits
	 * advance nothing.
	 */
	private void worked(IArtifactOperationRecord record, OngoingDownload tdata) {
		if (tdata.remainUnits != null) {
			long size = tdata.remainUnits.getTotalUnits();

			long ticks = ticksRemaining.useInternalUnits(size);
			assert ticks <= TICK_LIMIT;
			monitor.worked((int) ticks);
		}
	}

	/**
	 * Adds the artifact sizes of the given records to the overall totals.
	 */
	public void addRepositoryToTotals(final IRepository repo, final IMultiArtifactOperationArguments multiArgs) {
		totalAndRemaining.addRecords(multiArgs);
	}

	/**
	 * A null disk leaves any earlier diskInfo in place; a non-null one replaces it with totals
	 * from diskArgs.
	 */
	public synchronized void onBeforeUseDisk(IRepository repo, IVolumeAccessByDisk.IDisk disk, IVolumeAccessByDisk.IDiskSetDisks allDisks, IMultiArtifactOperationArguments diskArgs) {
		if (disk != null) {
			diskInfo = new DiskInfo(disk, diskArgs);
		}
	}

	public synchronized void onUsedDisk(final IRepository repo, final IVolumeAccessByDisk.IDisk disk, IVolumeAccessByDisk.IDiskSetDisks allDisks, final IMultiArtifactOperationArguments diskArgs) {
		// Clearing diskInfo switches updateMonitor back to the overall-only estimate and message.
		diskInfo = null;
	}

	/**
	 * Records with no known artifact download size are not tracked, so they never get an
	 * OngoingDownload and never advance the ticks.
	 */
	public void onBeforeRecord(final MultiArtifactOperationOptions options, final IArtifactOperationRecord record) {
		long size = AddArtifacts.getAddInputArtifactDownloadSize(record);
		if (size == Long.MIN_VALUE)
			return;

		beforeProcessRecord(record);
	}

	/**
	 * Unprocessed records are ignored; a cancelled or error status ends tracking without counting
	 * the bytes, while any other status counts them as done.
	 */
	public void onProcessedRecord(final MultiArtifactOperationOptions options, final IMultiArtifactOperationArguments multiArgs, final IArtifactOperationRecord record, boolean processed) {
		if (processed) {
			IStatus dlStatus = record.getLastStatus();
			if (dlStatus.getSeverity() == IStatus.CANCEL) {
				// not successful and not in error
				doneProcessRecord(record, false);
			} else {
				boolean isError = dlStatus.matches(IStatus.ERROR);
				if (isError) {
					doneProcessRecord(record, false);
				} else {
					doneProcessRecord(record, true);
				}
			}
		}
	}

	/**
	 * One record's download state, written by the transfer listener on the downloading thread and
	 * read by calcProgressInfo.
	 */
	private static class OngoingDownload {
		public ScaledUnits remainUnits = null; //null means we don't know what we'll be downloading.
		public LastRates lastRates;
		public long transferedBytes;
		public int verifiedPercent;

		/**
		 * remainUnits maps locator bytes to artifact bytes: a 1000-byte artifact with a 500-byte
		 * locator gives scale 2.0, so 250 transferred bytes count as 500. It stays null unless
		 * both sizes are known.
		 */
		public OngoingDownload(IArtifactOperationRecord record, LastRates lastRates) {

			long artifactSize = getArtifactSize(record);
			long locatorSize = getLocatorSize(record);
			if (artifactSize != Long.MIN_VALUE && locatorSize != Long.MIN_VALUE) {
				remainUnits = new ScaledUnits();
				remainUnits.addUnits(artifactSize, locatorSize);
			}

			this.lastRates = lastRates;

			transferedBytes = 0;
			verifiedPercent = 0;
		}
	}

	public synchronized void startListening(final MultiArtifactOperationOptions options) {
		startTime = System.currentTimeMillis();
		lastUpdateTime = startTime - UPDATE_FREQUENCY_MS; // prime the pump since we don't have data
		justStarted = true;

		// Callbacks run on the downloading threads, so each looks up its download by the current
		// Thread; a thread with no entry is logged at debug level and ignored.
		listener = new ResumableProgressEvents.AbstractProgressListener() {

			public void beginTransfer(long bytesToTransfer) {
				OngoingDownload tdata = (OngoingDownload) mapThreadToOngoingDownload.get(Thread.currentThread());

				if (tdata == null) {
					AddMultiThreadArtifacts.log.debug("download thread data should not be null");
					return;
				}
			}

			public void endTransfer() {
				OngoingDownload tdata = (OngoingDownload) mapThreadToOngoingDownload.get(Thread.currentThread());
				if (tdata == null) {
					AddMultiThreadArtifacts.log.debug("download thread data should not be null");
					return;
				}
			}

			public void updateTransfer(int percentDone, long bytesTransferred, long bytesToTransfer, long bytesPerSecondTotal, long bytesPerLastSecond) {
				OngoingDownload tdata = (OngoingDownload) mapThreadToOngoingDownload.get(Thread.currentThread());
				if (tdata == null) {
					AddMultiThreadArtifacts.log.debug("download thread data should not be null");
					return;
				}
				// The reported count replaces the stored value rather than being added to it.
				tdata.transferedBytes = bytesTransferred;
				// A last-second rate of -1 is kept out of the rate history, as is any rate before
				// bytes have been counted.
				if (tdata.transferedBytes > 0 && bytesPerLastSecond != -1) {
					tdata.lastRates.add(bytesPerLastSecond);
				}
				// Unforced, so this refresh is throttled to once per UPDATE_FREQUENCY_MS.
				updateMonitor(false);
			}

			public void beginVerification() {
				updateMonitor(false);
			}

			public void updateVerificationProgress(int percent) {
				OngoingDownload tdata = (OngoingDownload) mapThreadToOngoingDownload.get(Thread.currentThread());
				if (tdata == null) {
					AddMultiThreadArtifacts.log.debug("download thread data should not be null");
					return;
				}
				tdata.verifiedPercent = percent;
				updateMonitor(false);
			}

		};
		// Registered on the shared INSTANCE, so doneListening must remove this same listener
		// object.
		ResumableProgressEvents.INSTANCE.addListener(listener);

		options.addListener(this);
	}

	public synchronized void doneListening(final MultiArtifactOperationOptions options) {

		options.removeListener(this);
		ResumableProgressEvents.INSTANCE.removeListener(listener);

		monitor.done();
	}

	/**
	 * Only records with a known locator size are tracked; the thread's LastRates is reused or
	 * created and stored, then a new OngoingDownload replaces any earlier one for this thread.
	 */
	public synchronized void beforeProcessRecord(IArtifactOperationRecord record) {
		// We only care if we get network data for this:
		long size = getLocatorSize(record);
		if (size == Long.MIN_VALUE) {
			return;
		}

		LastRates lastRates = (LastRates) mapThreadRates.get(Thread.currentThread());
		if (lastRates == null) {
			lastRates = new LastRates(15);
			mapThreadRates.put(Thread.currentThread(), lastRates);
		}

		OngoingDownload tdata = new OngoingDownload(record, lastRates);
		mapThreadToOngoingDownload.put(Thread.currentThread(), tdata);
		updateMonitor(false);
	}

	/**
	 * Removes the current thread's download; a missing entry, as for records skipped in
	 * beforeProcessRecord, is logged and ignored. Only a successful record with a known artifact
	 * size reduces the overall and disk remaining sizes and advances the ticks.
	 */
	public synchronized void doneProcessRecord(IArtifactOperationRecord record, boolean successful) {
		OngoingDownload tdata = (OngoingDownload) mapThreadToOngoingDownload.remove(Thread.currentThread());
		if (tdata == null) {
			AddMultiThreadArtifacts.log.debug("thread data should not be null");
			return;
		}

		// Stores the rates back so the thread's next download continues the same history.
		mapThreadRates.put(Thread.currentThread(), tdata.lastRates);

		long size = getArtifactSize(record);
		if (successful && size != Long.MIN_VALUE) {
			totalAndRemaining.decrRemainingSize(size);

			if (diskInfo != null) {
				TotalAndRemaining tar = diskInfo.getTotalAndRemaining();
				if (tar != null) {
					tar.decrRemainingSize(size);
				}
			}
			worked(record, tdata);
		}
	}

	/**
	 * Holds the total and remaining byte estimates for one set of totals.
	 */
	private static class RemainingSizeEstimates {
		public long totalSize;
		public long confirmedSize; //no ongoing downloads deducted from this.
		public long currentSize; // initially the same as confirmedSize.  done and ongoingDownloadDone already deducted

		/**
		 * Snapshots the totals; calcProgressInfo then lowers currentSize by the bytes of downloads
		 * still in flight.
		 */
		public RemainingSizeEstimates(TotalAndRemaining tar) {
			totalSize = tar.getTotalSize();
			confirmedSize = tar.getRemainingSize();
			currentSize = confirmedSize;
		}
	}

	private static class ProgressInfo {
		/**
		 * Stays -1 when no ongoing download has a rate, which updateMonitor reads as nothing to
		 * show.
		 */
		public long ongoingBps = -1;
		public long ongoingVerifiedPercent = 0; // sum of the verified percents of ongoing downloads

		public RemainingSizeEstimates[] remaining;

		public ProgressInfo(RemainingSizeEstimates[] remaining) {
			this.remaining = remaining;
		}

	}

	/**
	 * Lowers each estimate's currentSize by in-flight bytes and sums the verification percents and
	 * rates of all ongoing downloads.
	 */
	public ProgressInfo calcProgressInfo(RemainingSizeEstimates[] remaining) {
		ProgressInfo info = new ProgressInfo(remaining);
		// Iterating a Collections.synchronizedMap requires holding the map's own lock; without it
		// a put or remove from a download thread could break the iteration.
		synchronized (mapThreadToOngoingDownload) {
			for (Iterator iterator = mapThreadToOngoingDownload.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				OngoingDownload tdata = (OngoingDownload) entry.getValue();

				for (RemainingSizeEstimates remain : info.remaining) {
					if (tdata.remainUnits != null) {
						// Converts transferred locator bytes into artifact bytes through the
						// download's own scale, so at scale 2.0 250 transferred bytes become 500.
						long size = tdata.remainUnits.useInternalUnits(tdata.transferedBytes);
						remain.currentSize -= size;
					}
				}

				info.ongoingVerifiedPercent += tdata.verifiedPercent;

				LastRates rates = tdata.lastRates;
				// Rates from different threads are added together into one combined figure; -1
				// from avgMaxData means no rate and is skipped.
				long bps = rates.avgMaxData();
				if (bps != -1) {
					if (info.ongoingBps == -1) {
						info.ongoingBps = bps;
					} else {
						info.ongoingBps += bps;
					}
				}
			}
		}
		return info;
	}

	/**
	 * force bypasses the one-second throttle; the all-done branch is not throttled either way.
	 */
	public synchronized void updateMonitor(boolean force) {
		RemainingSizeEstimates[] confirmedRemaining;
		// With a disk in use, index 0 holds that disk's totals and index 1 the overall totals; the
		// message reads only index 0, so it shows per-disk progress while a disk is active.
		if (diskInfo != null) {
			confirmedRemaining = new RemainingSizeEstimates[2];
			confirmedRemaining[0] = new RemainingSizeEstimates(diskInfo.totalAndRemaining);
			confirmedRemaining[1] = new RemainingSizeEstimates(totalAndRemaining);
		} else {
			confirmedRemaining = new RemainingSizeEstimates[1];
			confirmedRemaining[0] = new RemainingSizeEstimates(totalAndRemaining);
		}

		ProgressInfo info = calcProgressInfo(confirmedRemaining);
		RemainingSizeEstimates re = info.remaining[0];

		// rates are held back during the first seconds after starting
		justStarted = justStarted && System.currentTimeMillis() - startTime <= 10000;

		if (justStarted) {
			// The +1 keeps the division defined when the total is 0.
			if (100.0 * re.currentSize / (re.totalSize + 1) >= 10.0) {
				justStarted = false;
			}
		}

		boolean showRates = !justStarted && info.ongoingBps != -1;

		long currentTime = System.currentTimeMillis();
		// No bytes remain: show the verifying text if any ongoing download reported verification
		// progress, otherwise clear the subtask.
		if (re.currentSize == 0) {
			// all done
			if (info.ongoingVerifiedPercent > 0) {
				monitor.subTask(Messages.AddArtifactsProgress_verifying);
			} else {
				monitor.subTask(""); //$NON-NLS-1$
			}
			lastUpdateTime = currentTime;
			return;
		}

		if (!force && (currentTime - lastUpdateTime) < UPDATE_FREQUENCY_MS) {
			return;
		}
		lastUpdateTime = currentTime;

		long totalSize = re.totalSize;
		long doneSizeEstimate = re.totalSize - re.currentSize;

		if (doneSizeEstimate < 0) {
			// clamp a negative estimate
			doneSizeEstimate = 0;
		}

		String doneSizeFormatted = FormatUtil.formatBytesHuman(doneSizeEstimate);
		// Example: 500000 done of 2000000 gives 25.0 and so 25; 1999999 done gives 99.99995, which
		// rounds up to 100 and is held at 99 below.
		double percentDoneExact = (doneSizeEstimate * 100.0) / totalSize;
		long percentDone = (long) Math.ceil(percentDoneExact);
		// A percent of 100 is never shown while bytes remain. Overestimates from rounding up are
		// held at 99.
		if (percentDone >= 100)
			percentDone = 99;

		String msg = "";
		// Four message forms: with or without a disk number, each with or without the combined
		// rate.
		if (diskInfo == null) {
			if (!showRates) {
				msg = NLS.bind(Messages.AddArtifactsProgress_fetching, doneSizeFormatted, FormatUtil.formatBytesHuman(totalSize), percentDone);
			} else {
				msg = NLS.bind(Messages.AddArtifactsProgress_fetchingWithRate, new Object[] { doneSizeFormatted, FormatUtil.formatBytesHuman(totalSize), percentDone, FormatUtil.formatBytesPerSecond(info.ongoingBps) });
			}
		} else {
			if (!showRates) {
				msg = NLS.bind(Messages.AddArtifactsProgress_fetchingFromDisk, new Object[] { doneSizeFormatted, FormatUtil.formatBytesHuman(totalSize), percentDone, diskInfo.getDiskNum() });
			} else {
				msg = NLS.bind(Messages.AddArtifactsProgress_fetchingFromDiskWithRate, new Object[] { doneSizeFormatted, FormatUtil.formatBytesHuman(totalSize), percentDone, diskInfo.getDiskNum(), FormatUtil.formatBytesPerSecond(info.ongoingBps) });
			}
		}

		monitor.subTask(msg);
	}

}
