/*
 * Holds the fixed options of a multi-record artifact operation together with a changeable list of
 * listeners. Operations read the error mode and the part flags, pass the per-record options on to
 * each record, and send events through one forwarding listener that loops over the list. The list
 * is copy-on-write, so listeners can be added or removed from other threads, or from inside a
 * callback, while events are being sent. A factory also picks the add operation from a connection
 * count.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.impl.AddOption;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.repository.IRepository;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Options of an operation on several artifact records: whether it goes on after an error, which
 * parts it does (flag 1: the files, flag 2: the table of contents), the options of each record,
 * and the listeners told as records are processed.
 */
public class MultiArtifactOperationOptions implements IArtifactOperation.IArtifactOperationOptions {

	/**
	 * The parts of an operation that are done.
	 */
	public static class OperationFlags {
		/** The files are added, removed or copied. */
		public static final int FILES = 1;
		/** The table of contents is updated. */
		public static final int TOC = 2;

		/**
		 * A bit set of FILES and TOC; other bits are kept and are seen only by masks that include
		 * them.
		 */
		private final int flags;

		public OperationFlags(int flags) {
			this.flags = flags;
		}

		/**
		 * @return true if one of the given flags is set
		 */
		public boolean matches(int mask) {
			// True if any bit of the mask is set, not all of them, e.g. flags 3 matches 1, 2 and
			// 3, while flags 1 does not match 2 but does match 3.
			return (flags & mask) != 0;
		}
	}

	/**
	 * Told as the records of an operation are processed.
	 */
	public static abstract class ProcessRecordListener {

		public void onBeforeRecord(MultiArtifactOperationOptions options, IArtifactOperation.IArtifactOperationRecord record) {
			// nothing by default
		}

		public void onProcessedRecord(MultiArtifactOperationOptions options, IMultiArtifactOperationArguments multiArgs,
				IArtifactOperation.IArtifactOperationRecord record, boolean processed) {
			// nothing by default
		}

		public void onBeforeUseDisk(IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allDisks, IMultiArtifactOperationArguments diskArgs) {
			// nothing by default
		}

		public void onUsedDisk(IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allDisks, IMultiArtifactOperationArguments diskArgs) {
			// nothing by default
		}
	}

	private final boolean continueOnError;
	private final OperationFlags operationFlags;
	private final SingleArtifactOperationOptions singleArtifactOptions;
	/**
	 * Each add or remove copies the list, and a loop already running keeps going over the list as
	 * it was when it began, so a listener removing itself during an event does not break the loop.
	 */
	private final CopyOnWriteArrayList<ProcessRecordListener> listeners = new CopyOnWriteArrayList<ProcessRecordListener>();

	/**
	 * Passes each event on to the listeners.
	 */
	private final ProcessRecordListener fireEvents = new ProcessRecordListener() {
		// Each forwarder calls the listeners in the order they were added.
		@Override
		public void onBeforeRecord(MultiArtifactOperationOptions options, IArtifactOperation.IArtifactOperationRecord record) {
			for (ProcessRecordListener l : listeners)
				l.onBeforeRecord(options, record);
		}

		@Override
		public void onProcessedRecord(MultiArtifactOperationOptions options, IMultiArtifactOperationArguments multiArgs,
				IArtifactOperation.IArtifactOperationRecord record, boolean processed) {
			for (ProcessRecordListener l : listeners)
				l.onProcessedRecord(options, multiArgs, record, processed);
		}

		@Override
		public void onBeforeUseDisk(IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allDisks, IMultiArtifactOperationArguments diskArgs) {
			for (ProcessRecordListener l : listeners)
				l.onBeforeUseDisk(repo, disk, allDisks, diskArgs);
		}

		@Override
		public void onUsedDisk(IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allDisks, IMultiArtifactOperationArguments diskArgs) {
			for (ProcessRecordListener l : listeners)
				l.onUsedDisk(repo, disk, allDisks, diskArgs);
		}
	};

	/**
	 * @param continueOnError whether the operation goes on with the other records after an error
	 * @param operationFlags the parts done ({@link OperationFlags#FILES}, {@link OperationFlags#TOC})
	 * @param singleArtifactOptions the options of each record
	 */
	public MultiArtifactOperationOptions(boolean continueOnError, int operationFlags,
			SingleArtifactOperationOptions singleArtifactOptions) {
		this.continueOnError = continueOnError;
		// The int flags are wrapped once, e.g. FILES | TOC gives 3.
		this.operationFlags = new OperationFlags(operationFlags);
		this.singleArtifactOptions = singleArtifactOptions;
	}

	/**
	 * @return options doing files and table of contents, going on after errors
	 */
	public static MultiArtifactOperationOptions newContinueOnErrorOptions() {
		// Both factories set flags 3, for files and table, and give a new AddOption as the
		// per-record options.
		return new MultiArtifactOperationOptions(true, OperationFlags.FILES | OperationFlags.TOC, new AddOption());
	}

	/**
	 * @return options doing files and table of contents, stopping at the first error
	 */
	public static MultiArtifactOperationOptions newBreakOnErrorOptions() {
		// Differs from the continue-on-error options only in the error flag.
		return new MultiArtifactOperationOptions(false, OperationFlags.FILES | OperationFlags.TOC, new AddOption());
	}

	/**
	 * @param connectionCount how many artifacts are added at once
	 * @return the operation adding artifacts: one after the other for one connection, else on as
	 *         many download threads
	 */
	public static AddArtifacts getAddOperation(int connectionCount) {
		// Zero and negative counts also get the shared one-after-the-other instance, while a count
		// of 4, for example, gets a new operation with 4 download threads.
		if (connectionCount <= 1) {
			return AddArtifacts.INSTANCE;
		}
		return new AddMultiThreadArtifacts(connectionCount);
	}

	public boolean getContinueOnError() {
		return continueOnError;
	}

	public OperationFlags getOperationFlags() {
		return operationFlags;
	}

	public SingleArtifactOperationOptions getSingleArtifactOptions() {
		return singleArtifactOptions;
	}

	/**
	 * @return a listener passing each event on to the listeners added
	 */
	public ProcessRecordListener getFireEvents() {
		// Always the same forwarding listener, so it also reaches listeners added after it was
		// fetched.
		return fireEvents;
	}

	public void addListener(ProcessRecordListener listener) {
		// Duplicates are kept, so a listener added twice is called twice per event.
		listeners.add(listener);
	}

	public void removeListener(ProcessRecordListener listener) {
		// Removes only the first occurrence, so a listener added twice stays in the list once.
		listeners.remove(listener);
	}
}
