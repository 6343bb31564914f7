/*
 * Adds a batch of artifact records to a repository by running the per-record work on several
 * threads that all draw from one shared record iterator. For the whole run it installs a filtering
 * credential prompter, so threads from the download list stop being asked to log in once downloads
 * are canceled. doExecute checks the context and runs the before-hook. It may then append a marker
 * record for a table-of-contents update, and calls addFiles, which starts a socket-stall reporter
 * before the download threads and joins them all. Finally it restores the previous prompter,
 * updates the TOC from the records that isSuccessRecord accepts, and always runs the after-hook
 * and monitor.done.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactTocUpdate;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.DownloadUI;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.IDownloadUI;
import com.ibm.cic.common.downloads.SocketMonitor;
import com.ibm.cic.common.downloads.WaitMonitor;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class AddMultiThreadArtifacts extends AddArtifacts {

	static final Logger log = Logger.getLogger(AddMultiThreadArtifacts.class,
			ComIbmCicCommonCorePlugin.getDefault());

	/**
	 * Requested number of download threads; doExecute caps it at the record count.
	 */
	private final int fConnectionCount;

	AddMultiThreadArtifacts(int connectionCount) {
		fConnectionCount = connectionCount;
	}

	@Override
	protected void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			IMultiArtifactOperationArguments multiArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {

		if (!(target instanceof AbstractModifyArtifactsAndUpdateToc.Context)) {
			throw new IllegalArgumentException();
		}
		AbstractModifyArtifactsAndUpdateToc.Context context = (AbstractModifyArtifactsAndUpdateToc.Context) target;
		IReadArtifactRepo repo = context.getRepo();
		if (repo == null) {
			throw new IllegalArgumentException();
		}

		int nInitial = multiArgs.getRecordCount();
		// The count is taken before any TOC marker record is appended: 4 connections with 2
		// records start 2 threads, and 0 records start none.
		final int downloadThreadCount = Math.min(fConnectionCount, nInitial);

		// the downloadThreadList should only be read and updated while
		// synchronized on itself to ensure happen-before
		final List<Thread> downloadThreadList = new Vector<Thread>(downloadThreadCount);
		// The calling thread is listed so its own prompts are filtered too; startThreads and
		// waitForThreadsDone skip it because it is already running.
		downloadThreadList.add(Thread.currentThread());

		// Kept so the filter can delegate to it and the finally block can put it back.
		ICredentialPrompter previousPrompter = CredentialPrompter.INSTANCE.getPrompter();

		// filtering prompter -- cancels prompts coming from the download
		// threads once the downloads are canceled.
		ICredentialPrompter checkCancelPrompter = new ICredentialPrompter() {

			// Once a request is canceled, later prompts for the same request from listed threads
			// return CANCEL without asking the user again.
			Set<CredentialRequested> canceledRequests = new LinkedHashSet<CredentialRequested>();

			@Override
			public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage,
					CredentialRequested requested, CredentialInfo previous, CredentialInfo[] ret) {

				// Only threads in downloadThreadList observe cancellation; prompts from any other
				// thread go straight to the previous prompter.
				boolean observeCancel = false;
				synchronized (downloadThreadList) {
					Thread curThread = Thread.currentThread();
					if (downloadThreadList.contains(curThread)) {
						observeCancel = true;
					}
				}

				IDownloadUI ui = DownloadUI.INSTANCE.getUI();
				if (observeCancel) {
					if (canceledRequests.contains(requested) || DownloadUI.isCanceled(ui)) {
						canceledRequests.add(requested);
						return Status.CANCEL_STATUS;
					}
				}
				if (previousPrompter == null) {
					return null;
				}
				IStatus status = previousPrompter.askUserIdAndPassword(validator, connectMessage, requested, previous,
						ret);
				// A user cancel in one thread cancels downloads through DownloadUI, so prompts
				// from the other threads then see DownloadUI.isCanceled and return CANCEL.
				if (status.matches(IStatus.CANCEL)) {
					canceledRequests.add(requested);
					DownloadUI.cancelDownloads(ui);
				}
				return status;
			}
		};

		// Installed before onBeforeExecute so the whole run is covered; the outer finally restores
		// the previous prompter on every exit path.
		CredentialPrompter.INSTANCE.setPrompter(checkCancelPrompter);

		// Becomes true only after the marker record is appended, so the finally block can rely on
		// the last record being that marker.
		boolean needsTocUpdate = false;
		Object onBeforeObj = null;
		try {
			try {
				// If the before-hook fails, its status is recorded and the method returns; the
				// finally block still calls onAfterExecute with a null onBeforeObj.
				onBeforeObj = onBeforeExecute(session, repo, options);
			} catch (CoreException e) {
				multiArgs.setFailedOperationStatus(e.getStatus());
				return;
			}

			// The TOC step runs only when the operation flags match 2 and the repository already
			// has a TOC; file copying needs a match on 1.
			if (options.getOperationFlags().matches(2)) {
				try {
					if (repo.hasArtifactToc(session, new SubProgressMonitor(monitor, 0))) {
						multiArgs.addInput(new AbstractModifyArtifactsAndUpdateToc.MarkUpdateTocInput());
						// The adapter is checked here so the finally block can use it without a
						// null check.
						IArtifactTocUpdate tocUpdate = repo.getAdapter(IArtifactTocUpdate.class);
						if (tocUpdate == null) {
							throw new AssertionError();
						}
						needsTocUpdate = true;
					}
				} catch (CoreException e) {
					multiArgs.setFailedOperationStatus(e.getStatus());
					return;
				}
			}

			if (options.getOperationFlags().matches(1)) {
				addFiles(context, session, multiArgs, options, repo, downloadThreadCount, downloadThreadList, monitor);
			}

		} finally {
			// Restored first, so the TOC update and the after-hook prompt through the usual
			// prompter.
			CredentialPrompter.INSTANCE.setPrompter(previousPrompter);
			// prompting goes back to the usual prompter

			try {
				if (needsTocUpdate) {
					// Records 0 to n-2 are the artifact records, and record n-1 is the marker
					// appended earlier.
					int n = multiArgs.getRecordCount();
					IArtifactOperation.IArtifactOperationRecord opRecord = multiArgs.getRecord(n - 1);
					if (!(opRecord.getInput() instanceof AbstractModifyArtifactsAndUpdateToc.MarkUpdateTocInput)) {
						throw new AssertionError();
					}
					List<IArtifact> listArtifacts = new ArrayList<IArtifact>(n);
					IArtifactTocUpdate tocUpdate = repo.getAdapter(IArtifactTocUpdate.class);
					for (int i = 0; i < n - 1; i++) {
						IArtifactOperation.IArtifactOperationRecord record = multiArgs.getRecord(i);
						// NOTE: toc is updated even if
						// continueOnError==false
						if (isSuccessRecord(record)) {
							// Records for which getArtifactForToc returns null are left out of the
							// TOC update.
							IArtifact artifact = getArtifactForToc(record);
							if (artifact != null) {
								listArtifacts.add(artifact);
							}
						}
					}
					IArtifact[] artifacts = listArtifacts.toArray(new IArtifact[listArtifacts.size()]);
					// The TOC result is stored in the marker record's history instead of being
					// thrown.
					IStatus status = doUpdateToc(tocUpdate, session, artifacts, new SubProgressMonitor(monitor, 0, 4));
					opRecord.getHistory().setHistoryStatus(session, status);
				}
			} finally {
				// Runs even if the TOC update throws.
				onAfterExecute(session, repo, options, onBeforeObj);
				monitor.done();
			}
		}
	}

	/**
	 * Each download thread pops records from the shared iterator until the records run out, the
	 * batch is canceled, or the stop flag is cleared.
	 */
	private void addFiles(final AbstractModifyArtifactsAndUpdateToc.Context context, final IArtifactSession session,
			final IMultiArtifactOperationArguments multiArgs, final MultiArtifactOperationOptions options,
			final IReadArtifactRepo repo, final int downloadThreadCount, final List<Thread> downloadThreadList,
			final IProgressMonitor monitor) {

		final IDownloadUI ui = DownloadUI.INSTANCE.getUI();

		Runnable downloadRunnable = new Runnable() {

			// Shared stop flag for all download threads; it is cleared after an error when
			// continueOnError is false, or after any Throwable.
			boolean fKeepCopying = true;

			// One iterator serves all threads; pop is synchronized, so each record goes to exactly
			// one thread.
			Iterator<IArtifactOperation.IArtifactOperationRecord> it = multiArgs.getRecords().iterator();

			@Override
			public void run() {
				try {
					IArtifactOperation.IArtifactOperationRecord dlRecord;
					while ((dlRecord = pop()) != null) {
						IStatus status = dlRecord.getLastStatus();
						// Only records still at the requested status are processed; any other
						// record is skipped.
						if (status != IArtifactOperation.STATUS_OK_REQUESTED) {
							continue;
						}
						// Cancellation is checked before each record; the thread that sees it
						// cancels downloads through the UI and exits.
						if (isCanceled()) {
							DownloadUI.cancelDownloads(ui);
							return;
						}

						if (!keepCopying()) {
							return;
						}

						MultiArtifactOperationOptions.ProcessRecordListener fireRecordProcessing = options.getFireEvents();
						fireRecordProcessing.onBeforeRecord(options, dlRecord);

						// Each record gets a zero-tick sub-monitor, so parallel threads use none
						// of the parent monitor's work units.
						boolean performed = doSingleRecord(context, repo, session, options.getSingleArtifactOptions(),
								dlRecord, new CancelOnlyMonitor(new SubProgressMonitor(monitor, 0)));

						fireRecordProcessing.onProcessedRecord(options, multiArgs, dlRecord, performed);

						if (!performed) {
							continue;
						}

						IStatus dlStatus = dlRecord.getLastStatus();
						// A CANCEL result marks the whole batch canceled, and the isCanceled check
						// on the next record ends this thread.
						if (dlStatus.getSeverity() == IStatus.CANCEL) {
							cancel();
							continue;
						}
						boolean isError = dlStatus.matches(IStatus.ERROR);
						// With continueOnError false, the first error stops every thread at its
						// next record, while records already in progress still finish.
						if (!options.getContinueOnError() && isError) {
							setKeepCopying(false);
						}
					}
				} catch (Throwable t) {
					// An unexpected Throwable is logged and clears the stop flag, so the other
					// threads also stop.
					log.error(t);
					setKeepCopying(false);
				}
			}

			synchronized boolean keepCopying() {
				return fKeepCopying;
			}

			synchronized void setKeepCopying(boolean b) {
				fKeepCopying = b;
			}

			synchronized boolean isCanceled() {
				return multiArgs.isCanceled();
			}

			synchronized void cancel() {
				multiArgs.setCanceled();
			}

			synchronized IArtifactOperation.IArtifactOperationRecord pop() {
				return it.hasNext() ? it.next() : null;
			}
		};

		// The threads are named "Download Thread 0", "Download Thread 1" and so on, and are added
		// after the calling thread.
		for (int i = 0; i < downloadThreadCount; i++) {
			Thread thread = new Thread(downloadRunnable, "Download Thread " + i); //$NON-NLS-1$
			downloadThreadList.add(thread);
		}

		final List<Thread> otherThreadList = new Vector<Thread>(1);

		// Sends socket connect and stall messages to the monitor's subTask, using 6000 ms for both
		// timing arguments.
		final SocketMonitor.SocketMTWaitToProgressMonitorRunnable socketWaitReporterRunnable = new SocketMonitor.SocketMTWaitToProgressMonitorRunnable(
				new WaitMonitor.IWaitSetFeedbackArea() {
					@Override
					public void setText(String text) {
						monitor.subTask(text);
					}
				}, 6000L, 6000L); // 6 seconds

		Thread socketWaitThread = new Thread(socketWaitReporterRunnable, "SocketConnect/Stalls Reporter"); //$NON-NLS-1$

		otherThreadList.add(socketWaitThread);

		// Make sure the wait reporter is listening before any download
		// thread is started.
		startThreads(otherThreadList);
		// Polls every 20 ms; an interrupt is logged and polling continues until the reporter is
		// listening.
		while (!socketWaitReporterRunnable.isListening()) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				log.debug(e);
			}
		}

		startThreads(downloadThreadList);

		// Blocks until every download thread ends; only then is the reporter interrupted and
		// joined.
		waitForThreadsDone(downloadThreadList);

		socketWaitThread.interrupt();

		waitForThreadsDone(otherThreadList);
	}

	@Override
	public IArtifact getArtifact(IArtifactOperation.IArtifactOperationRecord record) {
		return getAddInputArtifact(record);
	}

	/**
	 * Runs threadCount threads named threadName plus an index, all on the same runnable, and
	 * blocks until they finish; a threadCount of 0 returns at once.
	 */
	public static void syncThreadsExec(int threadCount, String threadName, Runnable runnable) {
		List<Thread> threadList = new ArrayList<Thread>();
		for (int i = 0; i < threadCount; i++) {
			Thread thread = new Thread(runnable, threadName + i);
			threadList.add(thread);
		}
		syncThreadsExec(threadList);
	}

	private static void startThreads(List<Thread> threadList) {
		for (Thread thread : threadList) {
			if (thread.equals(Thread.currentThread())) {
				// skip
				continue;
			}
			thread.start();
		}
	}

	private static void waitForThreadsDone(List<Thread> threadList) {
		for (Thread thread : threadList) {
			if (thread.equals(Thread.currentThread())) {
				// skip
				continue;
			}
			// An interrupt is swallowed and the join is retried while the thread is alive, so the
			// wait cannot be cut short, and the interrupt flag is lost.
			while (thread.isAlive()) {
				try {
					thread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Starts the given threads, blocking the current thread until they are
	 * done.
	 * 
	 * @param threads
	 */
	private static void syncThreadsExec(List<Thread> threads) {

		startThreads(threads);
		waitForThreadsDone(threads);
	}

}
