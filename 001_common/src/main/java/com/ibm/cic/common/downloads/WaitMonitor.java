package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A class that wraps (and captures) activities that cause this thread to wait.
 */
public class WaitMonitor {

	private static final Logger log = Logger.getLogger(WaitMonitor.class,
			ComIbmCicCommonCorePlugin.getDefault());

	private static final Logger logAE = Logger.getLoggerUsingDebug("com.ibm.cic.common.core/debug/WaitMonitor/activityEnd");

	/**
	 * Default filter that hides nothing; setFilter falls back to it on null so filter is never
	 * null.
	 */
	private static final IActivityFilter NULL_FILTER = new IActivityFilter() {
		public boolean skip(ActivityInfo ai) {
			return false;
		}		
	};
	
	public static class ActivityInfo {
		private final long startTime;
		private final String activityThreadName;
		Object activity;

		ActivityInfo(long startTime, Object activity) {
			this.startTime = startTime;
			this.activityThreadName = Thread.currentThread().getName();
			this.activity = activity;
		}

		public long getStartTime() {
			return startTime;
		}

		public Object getActivity() {
			return activity;
		}

		public String getActivityThreadName() {
			return activityThreadName;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("startTime=");
			sb.append(this.startTime);
			sb.append("activityThread="); //$NON-NLS-1$
			sb.append(this.activityThreadName); //$NON-NLS-1$
			// The start time is appended a second time here, right after the thread name.
			sb.append(this.startTime);
			sb.append(" activity="); //$NON-NLS-1$
			sb.append(this.activity);
			return sb.toString();
		}
	}

	private final LinkedList onGoingEvents; // of type ActivityInfo
	/**
	 * Synchronized set because setLogEndActivity adds to it without holding the monitor lock.
	 */
	private final Set logActivityEnd = Collections.synchronizedSet(new HashSet());
	private IActivityFilter filter;
	
	public WaitMonitor() {
		this.onGoingEvents = new LinkedList();
		this.filter = NULL_FILTER;
	}
	
	public void setFilter(IActivityFilter filter) {
		this.filter = filter!=null?filter:NULL_FILTER;
	}

	/**
	 * Called only from synchronized methods, so iterating the list here cannot race with start or
	 * end.
	 */
	private void logOnGoing() {
        long currentTime = System.currentTimeMillis();
		int size = this.onGoingEvents.size();
        if (size > 0) {
            if (log.isDebugLoggable()) {
            	// Sized on a guess of about 100 characters per activity to avoid regrowth.
            	StringBuffer sb = new StringBuffer(size*100);
                sb.append(size);
                Iterator iter = this.onGoingEvents.iterator();
                while (iter.hasNext()) {
                    ActivityInfo info = (ActivityInfo) iter.next();
                	long age = currentTime-info.getStartTime();
                	// Age split for display, e.g. 2345 ms becomes "2s 345ms".
                	long seconds = age/1000;
                	long ms = age%1000;
                	sb.append("\n"); //$NON-NLS-1$
                sb.append("activityThread=["); //$NON-NLS-1$
                sb.append(info.getActivityThreadName());
                sb.append("] "); //$NON-NLS-1$
                sb.append(info.getActivity());
                    sb.append(" age=");//$NON-NLS-1$
                sb.append(seconds);
                sb.append("s ");//$NON-NLS-1$
                sb.append(ms);
                sb.append("ms");//$NON-NLS-1$
                }
                log.debug("{0}", sb.toString());//$NON-NLS-1$
            }
        }
        else {
	        log.debug("no open activities");//$NON-NLS-1$
        }

    }

	public void setLogEndActivity(Object activity)	{
		// Only tracked when the end-of-activity logger is enabled, so the set stays empty
		// otherwise.
		if (logAE.isDebugLoggable()) {
			logActivityEnd.add(activity);
		}
	}
	public synchronized void startActivity(Object activity) {
		ActivityInfo ai = new ActivityInfo(System.currentTimeMillis(), activity);
		this.onGoingEvents.add(ai);
		logOnGoing();
	}

	public synchronized void endActivity(Object activity) {
		Iterator iter = this.onGoingEvents.iterator();
		while (iter.hasNext()) {
			ActivityInfo ai = (ActivityInfo) iter.next();
			// Removes only the first match by equals; a second start of an equal activity stays
			// listed. Ending an unknown activity is a no-op.
			if (ai.activity.equals(activity)) {
				iter.remove();
				break;
			}
		}
		if (logAE.isDebugLoggable() && logActivityEnd.contains(activity)) {
			// The throwable is created only to record the stack of the thread ending the activity.
			Throwable t = new Throwable();
			logAE.debug("activity {0}: {1}", activity, t);//$NON-NLS-1$
			logActivityEnd.remove(activity);
		}
		logOnGoing();
	}

	public synchronized void forceCancel() {
		// Sockets are gathered first and closed afterwards, so nothing closes a socket while the
		// activity list is being walked.
		ArrayList socketsToClose = new ArrayList(this.onGoingEvents.size());
		Iterator iter = this.onGoingEvents.iterator();
		while (iter.hasNext()) {
			ActivityInfo ai = (ActivityInfo) iter.next();
			Socket socket = getSocket(ai);
			if (socket!=null) {
				socketsToClose.add(socket);
			}
		}
		iter = socketsToClose.iterator();
		while (iter.hasNext()) {
			Socket socket = (Socket) iter.next();
			try {
				// Closing the socket is what interrupts the blocked thread; its activity is
				// removed only when that thread calls endActivity.
				socket.close();
			} catch (IOException e) {
				log.debug(e);
			}			
		}
	}
	
	private static Socket getSocket(ActivityInfo ai) {
		Object activity = ai.getActivity();
		// Checked before the general interface, so a SocketToConnect is handled by its own
		// getSocket.
		if (activity instanceof SocketEvents.SocketToConnect) {
			SocketEvents.SocketToConnect stc = (SocketEvents.SocketToConnect) activity;
			return stc.getSocket();
		} else if (activity instanceof SocketEvents.IEventWithSocket) {
			SocketEvents.IEventWithSocket ews = (SocketEvents.IEventWithSocket) activity;
			return ews.getSocket();
		}
		return null;
	}

	/**
	 * Not synchronized: reads the list while other threads may change it, and retries on the
	 * resulting exceptions.
	 */
	public String toString() {
		try {
			long currentTime = System.currentTimeMillis();
			ActivityInfo[] activities = (ActivityInfo[]) this.onGoingEvents.toArray(new ActivityInfo[this.onGoingEvents.size()]);
			ArrayList array = new ArrayList(activities.length); 
			for (ActivityInfo info : activities) {
				StringBuffer sb = new StringBuffer();
				sb.append(info);
				sb.append(" age=");
				long age = currentTime - info.getStartTime();
				sb.append((age / 1000)); 
				sb.append("s ");
				sb.append((age % 1000));
				sb.append("ms");
				array.add(sb.toString());
			}
			return array.toString();
		} catch (ConcurrentModificationException cme) {
			// race condition, just invoke recursively
			return toString();
		} catch (NoSuchElementException nse) {
			// Retry recursion has no limit; constant concurrent changes could keep it retrying.
			return toString();
		} catch (Throwable t) {
			log.error(t);
			return t.toString();
		}
	}

	/**
	 * 
	 * @param msMinimumAge
	 *            only return items that are waiting at least this long
	 * @return the oldest ActivityInfo
	 */
	public ActivityInfo getOldest(long msMinimumAge) {
		long msCurrentTime = System.currentTimeMillis(); 
		// Activities started at or before this time qualify; e.g. now 10000 and minimum age 3000
		// give a cutoff of 3000 ms earlier, 7000.
		long msMinStartTime = msCurrentTime - msMinimumAge;
		return getOldest(msCurrentTime, msMinStartTime);
	}

	private ActivityInfo getOldest(long msCurrentTime, long msMinStartTime) {
		try {
			return getOldestUnsynchronized(msCurrentTime, msMinStartTime);
		} catch (ConcurrentModificationException cme) {
			// race condition, just invoke recursively
			log.debug(cme);
			// The same cutoff is reused on retry so the age threshold does not drift while
			// retrying.
			return getOldest(msCurrentTime, msMinStartTime);
		} catch (NoSuchElementException nse) {
			log.debug(nse);
			return getOldest(msCurrentTime, msMinStartTime);
		}
	}

	/**
	 * Returns the first qualifying entry; entries are appended in start order, so that is the
	 * oldest not hidden by the filter.
	 */
	private ActivityInfo getOldestUnsynchronized(long msCurrentTime, long msMinStartTime) {
		Iterator iter = this.onGoingEvents.iterator();
		while (iter.hasNext()) {
			ActivityInfo info = (ActivityInfo) iter.next();
			// Guards against null entries an unsynchronized read may see mid-update.
			if (info!=null) {
				if (info.getStartTime()<=msMinStartTime) { // old enough
					if (!filter.skip(info)) {
						return info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param msMinimumAge
	 *            only return items that are waiting at least this long
	 * @return a collection of ActivityInfo objects for current activities, not
	 *         null
	 */
	public Collection getAll(long msMinimumAge) {
		long msCurrentTime = System.currentTimeMillis(); 
		long msMinStartTime = msCurrentTime - msMinimumAge;
		return getAll(msCurrentTime, msMinStartTime);
	}

	private Collection getAll(long msCurrentTime, long msMinStartTime) {
		try {
			return getAllUnsynchronized(msCurrentTime, msMinStartTime);
		} catch (ConcurrentModificationException cme) {
			// race condition, just invoke recursively
			log.debug(cme);
			return getAll(msCurrentTime, msMinStartTime);
		} catch (NoSuchElementException nse) {
			log.debug(nse);
			return getAll(msCurrentTime, msMinStartTime);
		}
	}

	private Collection getAllUnsynchronized(long msCurrentTime, long msMinStartTime) {
		// A new list is returned, so callers may iterate it without meeting later changes to the
		// live list.
		ArrayList list = new ArrayList(this.onGoingEvents.size());
		Iterator iter = this.onGoingEvents.iterator();
		while (iter.hasNext()) {
			ActivityInfo info = (ActivityInfo) iter.next();
			if (info!=null) {
				if (info.getStartTime() <= msMinStartTime) { // old enough
					if (!filter.skip(info)) {
						list.add(info); 
					}
				}
			}
		}
		return list;
	}

	/**
	 * Compares by ActivityInfo equals, which is identity here, so only the same record reported
	 * earlier matches.
	 */
	public boolean isPendingActivity(ActivityInfo aInfo, long msMinimumAge) {
		long msCurrentTime = System.currentTimeMillis();
		long msMinStartTime = msCurrentTime - msMinimumAge;
		return isPendingActivity(aInfo, msCurrentTime, msMinStartTime);
	}

	/**
	 * @return true if the above activity is still pending, 
	 * and long enough to be a candidate in MT
	 */
	private boolean isPendingActivity(ActivityInfo aInfo, long msCurrentTime, long msMinStartTime) {
		try {
			return isPendingActivityUnsynchronized(aInfo, msCurrentTime, msMinStartTime);
		} catch (ConcurrentModificationException cme) {
			// race condition, just invoke recursively
			log.debug(cme);
			return isPendingActivity(aInfo, msCurrentTime, msMinStartTime);
		} catch (NoSuchElementException nse) {
			log.debug(nse);
			return isPendingActivity(aInfo, msCurrentTime, msMinStartTime);
		}
	}

	private boolean isPendingActivityUnsynchronized(ActivityInfo aInfo, long msCurrentTime, long msMinStartTime) {
		Iterator iter = this.onGoingEvents.iterator();
		while (iter.hasNext()) {
			ActivityInfo info = (ActivityInfo) iter.next();
			// An activity that ended, is too young or is filtered out all count as not pending.
			if (info!=null && info.equals(aInfo)) { 
				if (info.getStartTime()<=msMinStartTime) { // old enough
					if (!filter.skip(info)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static interface IActivityFilter {
		/**
		 * 
		 * @param ai
		 * @return true to hide this activity, otherwise
		 * return false;
		 */
		boolean skip(ActivityInfo ai);
	}

	public static interface IWaitFeedbackArea {
		public void setText(String txt);

		/**
		 * Restore the label's text to what it was as of a previous
		 * call to setText.
		 * 
		 * @param expectText if non-null, only restore it if the
		 *         current text is still not different than this.
		 */
		public void restoreText(String expectText);
	}

	public static interface IWaitSetFeedbackArea {
		/**
		 * Set the text that appears in the feedback area
		 * @param txt
		 */
		public void setText(String txt);
	}

	/**
	 * Stuff that's common to other Progress Monitor things for waiting.
	 *
	 * Typical usage is:
	 * <ol>
	 * <li>get an ExecutorService (java.util.concurrent.Executors.newCachedThreadPool())
	 * <li>create an xxxxWaitToProgressMonitorRunnable
	 * <li>add as a task to the executor service
	 * <li>add an async blocking call to the progress monitor
	 * <li>when the async call returns, mark the xxxxWaitToProgressMonitorRunnable as done
	 * <li>Shutdown the ExecutorService, or wait for completion
	 * 
	 * @see WaitMonitor.OldestWaitToProgressMonitorRunnable
	 * @see WaitMonitor.MultithreadedWaitToProgressMonitorRunnable
	 */
	public static abstract class AbstractWaitToProgressMonitorRunnable implements Runnable {

		private final IHasIsCanceled cancelMonitor;

		/** refresh the progress monitor; tunable */
		protected long msRefreshFrequency;

		/**
		 * Only refresh progress monitor if action takes this long to
		 * finish; tunable
		 */
		protected long msMinimumAge;

		/**
		 * Not volatile; other threads read isListening and set done without synchronization.
		 */
		protected boolean isListening;
		protected boolean done;

		public AbstractWaitToProgressMonitorRunnable(IHasIsCanceled cancelMonitor, long msRefreshFrequency, long msMinimumAge) {
			this.cancelMonitor = cancelMonitor;
			this.isListening = false;
			this.done = false;
			this.msRefreshFrequency = msRefreshFrequency;
			this.msMinimumAge = msMinimumAge;
		}

		/**
		 * @return true if still listening
		 */
		public boolean isListening() {
			return this.isListening;
		}

		/**
		 * Called by run to set up the event listener(s).
		 * 
		 * @return some listener to be used internally by the provided 
		 *        {@link #getWaitMonitor(Object) getWaitMonitor} and 
		 *        {@link #removeWaitListeners(Object) removeWaitListeners} methods.
		 */
		protected abstract Object setupWaitListeners();

		/**
		 * Called by run when the processing loop ends
		 * to unregister the event listener(s).
		 * 
		 * @param listener the same listener returned by setupWaitListeners()
		 */
		protected abstract void removeWaitListeners(Object listener);

		/**
		 * Called by run to get the wait monitor from the
		 * listening/notification source.
		 * 
		 * @param listener the same listener returned by setupWaitListeners()
		 * @return a WaitMonitor object derived from the passed in listener object
		 */
		protected abstract WaitMonitor getWaitMonitor(Object listener);

		/**
		 * Invoked by the processing loop to determine if the wait is canceled.
		 * 
		 * @return iff the provided monitor to the progress dialog is canceled 
		 */
		protected boolean isCanceled() {
			if (this.cancelMonitor!=null) {
				return this.cancelMonitor.isCanceled();
			}
			return false;
		}

		/**
		 * Get the text for the progress label
		 * 
		 * @param ai the object that has caused this thread to be suspended
		 * @return the formatted message
		 */
		protected abstract String getWaitText(ActivityInfo ai);

		/**
		 * Stub (no-op) heartbeat. Override in subclass to do something useful.
		 */
		protected void heartbeat() {	}

	}



	/**
	 * Handler for progress where user has indicated there are times when they
	 * want to see the action of the oldest "long enough" OnGoing() event and
	 * its stats.
	 */
	public static abstract class OldestWaitToProgressMonitorRunnable extends AbstractWaitToProgressMonitorRunnable implements Runnable {
		private final IWaitFeedbackArea waitFeedback;
		private String myText;

		/**
		 * @param waitFeedback is where results are displayed
		 * @param cancelMonitor will indicate whether the blocking call should be interrupted
		 * @param msRefreshFrequency refresh the progress monitor; tunable
		 * @param msMinimumAge only refresh progress monitor if action takes this
		 *            long to finish; tunable
		 * 
		 * @see AbstractWaitToProgressMonitorRunnable#AbstractWaitToProgressMonitorRunnable(IHasIsCanceled, long, long)
		 */
		public OldestWaitToProgressMonitorRunnable(IWaitFeedbackArea waitFeedback, IHasIsCanceled cancelMonitor,
				long msRefreshFrequency, long msMinimumAge) {
			super(cancelMonitor, msRefreshFrequency, msMinimumAge);
			this.waitFeedback = waitFeedback;
		}

		/**
		 * @param waitFeedback is where results are displayed
		 * @param msRefreshFrequency refresh the progress monitor; tunable
		 * @param msMinimumAge only refresh progress monitor if action takes this
		 *            long to finish; tunable
		 * 
		 * @see AbstractWaitToProgressMonitorRunnable#AbstractWaitToProgressMonitorRunnable(IHasIsCanceled, long, long)
		 */
		public OldestWaitToProgressMonitorRunnable(IWaitFeedbackArea waitFeedback, long msRefreshFrequency, long msMinimumAge) {
			this(waitFeedback, null, msRefreshFrequency, msMinimumAge);
		}

		/**
		 * Keep waiting (blocking) for (possibly) long running events, until one
		 * of the following conditions happens.
		 * <ol>
		 * <li>the progress dialog is marked done by setting {@code done}.
		 * <li>Something throws an interrupt exception on this thread
		 * </ol>
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			Object listener = setupWaitListeners();
			// Set only after listeners exist, so isListening true means events are being captured.
			this.isListening = true;
			WaitMonitor waitMonitor = getWaitMonitor(listener);
			try {
				while (!this.done) {
					if (isCanceled()) {
						// Cancel is checked each pass; closing sockets makes blocked calls fail
						// and end their activities.
						waitMonitor.forceCancel();
					}
					ActivityInfo ai = waitMonitor.getOldest(this.msMinimumAge);
					if (ai != null) {
						this.myText = getWaitText(ai);
						this.waitFeedback.setText(this.myText);
						log.debug("WAIT FOR {0}", ai);//$NON-NLS-1$
						// Asks for a stack trace when this activity ends, for debugging long
						// waits.
						waitMonitor.setLogEndActivity(ai.getActivity());
					}
					else {
						// Restore the text that was there... but only if it
						// hasn't changed (since our setText above) by any other
						// process.
						if (this.myText != null) {
							// restoreText puts back the earlier label only if nobody changed it
							// since our setText.
							this.waitFeedback.restoreText(this.myText);
						}
						this.myText = null;
					}
					try {
						heartbeat();
						Thread.sleep(this.msRefreshFrequency);
					} catch (InterruptedException e) {
						log.debug(e);
						// Interruption ends the loop; the finally block still removes the
						// listeners.
						this.done = true;
					}
				}
			} finally {
				removeWaitListeners(listener);
				this.isListening = false;
			}
		}
	}

	/**
	 * Handler for progress where user has indicated there are times when they
	 * want to see the actions of All of the OnGoing events.
	 */
	public static abstract class MultithreadedWaitToProgressMonitorRunnable extends AbstractWaitToProgressMonitorRunnable implements Runnable {
		private final IWaitSetFeedbackArea waitFeedback;
		/**
		 * Activities already shown as waiting, kept until they are seen to have finished.
		 */
		private final ArrayList reportedWaits;
		private Iterator iterPendingWaits;
		private Iterator iterReportedWaits;
		
		/**
		 * @param waitFeedback is where results are displayed
		 * @param cancelMonitor will indicate whether the blocking call should be interrupted
		 * @param msRefreshFrequency refresh the progress monitor; tunable
		 * @param msMinimumAge only refresh progress monitor if action takes this
		 *            long to finish; tunable
		 * 
		 * @see AbstractWaitToProgressMonitorRunnable#AbstractWaitToProgressMonitorRunnable(IHasIsCanceled, long, long)
		 */
		public MultithreadedWaitToProgressMonitorRunnable(IWaitSetFeedbackArea waitFeedback, IHasIsCanceled cancelMonitor, long msRefreshFrequency, long msMinimumAge) {
			super(cancelMonitor, msRefreshFrequency, msMinimumAge);
			this.reportedWaits = new ArrayList();
			this.iterPendingWaits = null;
			this.waitFeedback = waitFeedback;
		}

		/**
		 * @param waitFeedback is where results are displayed
		 * @param msRefreshFrequency refresh the progress monitor; tunable
		 * @param msMinimumAge only refresh progress monitor if action takes this
		 *            long to finish; tunable
		 * 
		 * @see AbstractWaitToProgressMonitorRunnable#AbstractWaitToProgressMonitorRunnable(IHasIsCanceled, long, long)
		 */
		public MultithreadedWaitToProgressMonitorRunnable(IWaitSetFeedbackArea waitFeedback, long msRefreshFrequency, long msMinimumAge) {
			this(waitFeedback, null, msRefreshFrequency, msMinimumAge);
		}

		/**
		 * Enhancement hook for displaying the completion of an activity for
		 * which a start was reported.
		 * 
		 * @param ai The activity that has finished
		 * @return null to not output the text; otherwise further output the
		 *         text to the progressMonitor
		 */
		protected abstract String getArrivedText(ActivityInfo ai);

		/**
		 * Keep reporting pending and arrived waits until one of the
		 * following conditions happens.
		 * <ol>
		 * <li>the progress dialog is marked done by setting {@code done}.
		 * <li>Something throws an interrupt exception on this thread
		 * </ol>
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			Object listener = setupWaitListeners();
			WaitMonitor waitMonitor = getWaitMonitor(listener);
			this.isListening = true;
			try {
				while (!this.done) {
					// Returns one pending wait at a time from the snapshot, so each pass shows at
					// most one new wait before checking again.
					ActivityInfo nextWaitInfo = getNextWaitInfo(waitMonitor);
					if (nextWaitInfo != null) {
						String waitText = getWaitText(nextWaitInfo);
						this.waitFeedback.setText(waitText);
						log.debug("WAIT FOR {0}", nextWaitInfo);
						// Remembered so its completion can be reported later through
						// getArrivedText.
						this.reportedWaits.add(nextWaitInfo);
						waitMonitor.setLogEndActivity(nextWaitInfo.getActivity());
					}
					else {
						// all currently pending waits have been reported
						do {
							try {
								// Restart iteration over the most current
								// pending waits; retry on concurrent changes.
								this.iterPendingWaits = waitMonitor.getAll(this.msMinimumAge).iterator();
								// Breaks out only once a fresh snapshot is obtained; on exception
								// the loop retries immediately.
								break;
							} catch (ConcurrentModificationException cme) {
								log.debug(cme);
							} catch (NoSuchElementException cme) {
								log.debug(cme);
							}
						} while(true);

						// A null iterator means a previous retry reset it; it is rebuilt over the
						// reported list.
						if (this.iterReportedWaits == null) {
							// Reset iteration over all the reported waits.
							this.iterReportedWaits = this.reportedWaits.iterator();
						}

						// Determine what (if any) waits have arrived, and can
						// be report as such.
						ActivityInfo nextReportedArrived = getNextReportedWaitArrived(waitMonitor);
						// Drains every finished reported wait before sleeping, removing each from
						// reportedWaits.
						while (nextReportedArrived != null) {
							String arrivedText = getArrivedText(nextReportedArrived);
							if (arrivedText != null) {
								this.waitFeedback.setText(arrivedText);
							}
							nextReportedArrived = getNextReportedWaitArrived(waitMonitor);
						}
						try {
							// this method may ultimately block, timeout, throw
							// an exception, etc.
							heartbeat();
							Thread.sleep(this.msRefreshFrequency);
						} catch (InterruptedException e) {
							log.debug(e);
							this.done = true;
						}
					}
				}
			} finally {
				removeWaitListeners(listener);
				this.isListening = false;
			}
		}

		/**
		 * @param waitMonitor
		 * @return the next arrived ActivityInfo (if any) among those that have
		 *         been reported; null if none are available or iteration has
		 *         reached the end of this list.
		 */
		private ActivityInfo getNextReportedWaitArrived(WaitMonitor waitMonitor) {
			try {
				// Restarts from the beginning once the end is reached, so each call scans all
				// reported waits.
				if (this.iterReportedWaits == null || !this.iterReportedWaits.hasNext()) {
					this.iterReportedWaits = this.reportedWaits.iterator();
				}
				ActivityInfo nextReportedArrived = null;
				while (this.iterReportedWaits.hasNext()) {
					ActivityInfo ai = (ActivityInfo) this.iterReportedWaits.next();
					// Still pending (or filtered out of pending) activities stay in the list and
					// are skipped for now.
					if (waitMonitor.isPendingActivity(ai, this.msMinimumAge)) {
						continue;
					}
					nextReportedArrived = ai;
					// Removed through the iterator so the ArrayList is not changed under it.
					this.iterReportedWaits.remove();
					break;
				}
				return nextReportedArrived;
			} catch (ConcurrentModificationException cme) {
				// try again if someone else jumps in this time.
				log.debug(cme);
				// Drops the failed iterator so the retry restarts the scan from the start.
				this.iterReportedWaits = null;
				return getNextReportedWaitArrived(waitMonitor);
			} catch (NoSuchElementException nse) {
				// try again if someone else jumps in this time.
				log.debug(nse);
				this.iterReportedWaits = null;
				return getNextReportedWaitArrived(waitMonitor);
			}
		}

		/**
		 * Will only return those active wait events that have been active
		 * longer than ms.
		 * 
		 * @param waitMonitor will supply the {@link WaitMonitor.ActivityInfo}
		 *            information that will be used in the search
		 * @return the {@link WaitMonitor.ActivityInfo} matching the criteria;
		 *         or null if not available
		 */
		private ActivityInfo getNextWaitInfo(WaitMonitor waitMonitor) {
			try {
				ActivityInfo retVal = null;
				// A null iterator means no snapshot yet; the method then returns null, which
				// triggers taking one.
				while (this.iterPendingWaits != null && this.iterPendingWaits.hasNext()) {
					ActivityInfo ai = (ActivityInfo) this.iterPendingWaits.next();
					// Rechecked against the live list, since the snapshot may hold activities that
					// have ended since.
					if (!this.reportedWaits.contains(ai) && waitMonitor.isPendingActivity(ai, this.msMinimumAge)) {
						retVal = ai;
						break;
					}
				}
				return retVal;
			} catch (ConcurrentModificationException cme) {
				// try again if someone else jumps in this time.
				log.debug(cme);
				// After an error the snapshot is discarded, so this retry returns null and a new
				// snapshot is taken on the next pass.
				this.iterPendingWaits = null;
				return getNextWaitInfo(waitMonitor);
			} catch (NoSuchElementException nse) {
				// try again if someone else jumps in this time.
				log.debug(nse);
				this.iterPendingWaits = null;
				return getNextWaitInfo(waitMonitor);
			}
		}
	}
}
