package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.SocketEvents;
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
import java.util.Set;

/**
 * Tracks socket events in progress and generates feedback on the activity by
 * writing info to a log and updating status text on a feedback area.
 */
public class WaitMonitor {

	private static final Logger log = Logger.getLogger(WaitMonitor.class, ComIbmCicCommonCorePlugin.getDefault());

	private static final Logger logAE = Logger.getLoggerUsingDebug("com.ibm.cic.common.core/debug/WaitMonitor/activityEnd") //$NON-NLS-1$
	;

	/**
	 * Contains info about the activity that we are tracking.
	 */
	public static class ActivityInfo {

		private long startTime;

		private String activityThreadName;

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
			sb.append("startTime="); //$NON-NLS-1$
			sb.append(startTime);
			sb.append("activityThread="); //$NON-NLS-1$
			sb.append(activityThreadName);
			// startTime is appended twice, so the thread name is followed directly by the start
			// time in the output.
			sb.append(startTime);
			sb.append(" activity="); //$NON-NLS-1$
			sb.append(activity);
			return sb.toString();
		}
	}

	private LinkedList onGoingEvents;

	private Set logActivityEnd = Collections.synchronizedSet(new HashSet());

	private IActivityFilter filter;

	private static final IActivityFilter NULL_FILTER = new IActivityFilter() {
		public boolean skip(WaitMonitor.ActivityInfo ai) {
			return false;
		}
	};

	/**
	 * Event filter
	 * <ul>
	 * 	<li>call setFilter() to establish an event filter.
	 * 	<li>skip() will be called on every event, then...
	 *  <ul>
	 *  	<li>If it returns true, the event is ignored.
	 *      <li>If it return false, the event is used.
	 *  </ul>
	 * </ul>
	 */
	public interface IActivityFilter {
		boolean skip(ActivityInfo ai);
	}

	/**
	 * Used when reporting the wait status to the user.
	 */
	public interface IWaitFeedbackArea {

		public void setText(String text);

		public void restoreText(String appName);
	}

	/**
	 * Used when reporting the wait status to the user.
	 */
	public interface IWaitSetFeedbackArea {

		public void setText(String text);
	}

	/**
	 * Runnable impl for reporting on only the oldest wait going.
	 */
	public static abstract class OldestWaitToProgressMonitorRunnable extends AbstractWaitToProgressMonitorRunnable implements Runnable {

		private IWaitFeedbackArea waitFeedback;

		private String myText;

		/**
		 * @param waitFeedback where the wait status is displayed
		 * @param cancelMonitor cancel monitor for determining if user hit the cancel button
		 * (pass null if not interested in that type of cancel)
		 * @param msRefreshFrequency - number of ms between display updates
		 * @param msMinimumAge - don't start reporting on an activity until we've waited at least this long
		 */
		public OldestWaitToProgressMonitorRunnable(IWaitFeedbackArea waitFeedback, IHasIsCanceled cancelMonitor, long msRefreshFrequency, long msMinimumAge) {
			super(cancelMonitor, msRefreshFrequency, msMinimumAge);
			this.waitFeedback = waitFeedback;
		}

		/**
		 * @param waitFeedback where the wait status is displayed
		 * @param msRefreshFrequency number of ms between display updates
		 * @param msMinimumAge - don't start reporting on an activity until we've waited at least this long
		 */
		public OldestWaitToProgressMonitorRunnable(IWaitFeedbackArea waitFeedback, long msRefreshFrequency, long msMinimumAge) {
			this(waitFeedback, null, msRefreshFrequency, msMinimumAge);
		}

		/**
		 * Updates the feedback area until done or interrupted; forces hung activities to cancel when canceled.
		 */
		public void run() {

			Object listener = setupWaitListeners();
			isListening = true;
			WaitMonitor minstance = getWaitMonitor(listener);

			try {
				while (!done) {

					if (isCanceled()) {

						// forceCancel runs on every refresh while cancel is reported, not just
						// once, so sockets opened after the first close are also closed.
						minstance.forceCancel();
					}

					// The oldest qualifying activity is reported again on every refresh, so the
					// text keeps showing a wait until that activity ends or a newer check finds
					// none.
					ActivityInfo ai = minstance.getOldest(msMinimumAge);
					if (ai != null) {

						myText = getWaitText(ai);
						waitFeedback.setText(myText);
						log.debug("WAIT FOR {0}", ai); //$NON-NLS-1$
						// This records the activity so that, with debug logging on, its end is
						// logged once by endActivity.
						minstance.setLogEndActivity(ai.getActivity());
					} else {

						// The previous wait text is passed back once, on the first pass with no
						// qualifying wait; later idle passes see myText as null and skip the call.
						if (myText != null) {
							waitFeedback.restoreText(myText);
						}
						myText = null;
					}

					try {
						heartbeat();
						Thread.sleep(msRefreshFrequency);
					} catch (InterruptedException e) {

						// We've been interrupted.  That means we're done.
						log.debug(e);
						done = true;
					}
				}
			} finally {

				removeWaitListeners(listener);
				isListening = false;
			}
		}
	}

	/**
	 * Abstract class used by concrete class to monitor multiple waits with multiple threads.
	 */
	public static abstract class MultithreadedWaitToProgressMonitorRunnable extends AbstractWaitToProgressMonitorRunnable implements Runnable {

		private IWaitSetFeedbackArea waitFeedback;

		private ArrayList reportedWaits;

		private Iterator iterPendingWaits;

		private Iterator iterReportedWaits;

		/**
		 * @param waitFeedback the display
		 * @param cancelMonitor how we know we were cancelled (null means we never will be)
		 * @param msRefreshFrequency update frequency for the display
		 * @param msMinimumAge minimum age of a started wait before we bother reporting on it
		 */
		public MultithreadedWaitToProgressMonitorRunnable(IWaitSetFeedbackArea waitFeedback, IHasIsCanceled cancelMonitor, long msRefreshFrequency, long msMinimumAge) {

			super(cancelMonitor, msRefreshFrequency, msMinimumAge);
			this.reportedWaits = new ArrayList();			// remembers the waits that we reported already (needed to show 'arrival of data' info)
			this.iterPendingWaits = null;
			this.iterReportedWaits = null;
			this.waitFeedback = waitFeedback;
		}

		/**
		 * @param waitFeedback the display
		 * @param msRefreshFrequency update frequency for the display
		 * @param msMinimumAge minimum age of a started wait before we bother reporting on it
		 */
		public MultithreadedWaitToProgressMonitorRunnable(IWaitSetFeedbackArea waitFeedback, long msRefreshFrequency, long msMinimumAge) {

			this(waitFeedback, null, msRefreshFrequency, msMinimumAge);
		}

		protected abstract String getArrivedText(ActivityInfo ai);

		public void run() {
			
			Object listener = setupWaitListeners();
			WaitMonitor minstance = getWaitMonitor(listener);
			isListening = true;

			try {

				while (!done) {

					// The pending iterator is consumed one entry per refresh-less pass: a wait is
					// shown and the loop continues at once without sleeping, so several pending
					// waits are reported in quick succession.
					ActivityInfo nextWaitInfo = getNextWaitInfo(minstance);			// gets the next 'pending' info, if any
					if (nextWaitInfo != null) {

						String waitText = getWaitText(nextWaitInfo);
						waitFeedback.setText(waitText);
						log.debug("WAIT FOR {0}", nextWaitInfo); //$NON-NLS-1$
						// Only waits that were actually shown are remembered, so 'arrived' text is
						// produced only for something the user saw as waiting.
						reportedWaits.add(nextWaitInfo);
						minstance.setLogEndActivity(nextWaitInfo.getActivity());
					} else {

						// no pending waits to report (right now)

						while (true) {

							try {
								// The snapshot is a fresh ArrayList built by getAll, so iterating
								// it later cannot collide with the monitor's list. Each entry is
								// re-checked with isPendingActivity before it is shown.
								iterPendingWaits = minstance.getAll(msMinimumAge).iterator();
								break;
							} catch (ConcurrentModificationException cme) {
								log.debug(cme);
							}
						}

						if (iterReportedWaits == null) {

							iterReportedWaits = reportedWaits.iterator();
						}

						ActivityInfo nextReportedArrived = getNextReportedWaitArrived(minstance);
						while (nextReportedArrived != null) {

							// 'arrived' processing - check to make sure it is not pending before reporting it

							String arrivedText = getArrivedText(nextReportedArrived);
							// A null text from getArrivedText means nothing is shown for that
							// arrival. The entry has still been removed from reportedWaits.
							if (arrivedText != null) {
								waitFeedback.setText(arrivedText);
							}
							nextReportedArrived = getNextReportedWaitArrived(minstance);
						}

						try {

							heartbeat();
							Thread.sleep(msRefreshFrequency);
						} catch (InterruptedException e) {

							// We've been interrupted.  That means we're done.
							log.debug(e);
							done = true;
						}
					}
				}
			} finally {
				
				removeWaitListeners(listener);
				isListening = false;
			}
		}

		/**
		 * An entry is removed once it is found not pending, so each reported wait produces at most
		 * one 'arrived' message. When the iterator is exhausted, the next call starts again from
		 * the head of the list.
		 */
		private ActivityInfo getNextReportedWaitArrived(WaitMonitor minstance) {

			while (true) {

				try {
					if (iterReportedWaits == null || !iterReportedWaits.hasNext()) {

						iterReportedWaits = reportedWaits.iterator();
					}

					ActivityInfo nextReportedArrived = null;
					while (iterReportedWaits.hasNext()) {

						ActivityInfo ai = ((ActivityInfo) iterReportedWaits.next());
						if (!minstance.isPendingActivity(ai, msMinimumAge)) {

							nextReportedArrived = ai;
							iterReportedWaits.remove();
							break;
						}
					}
					return nextReportedArrived;
				} catch (ConcurrentModificationException cme) {

					// Dropping the iterator makes the next attempt restart from the beginning of
					// reportedWaits.
					iterReportedWaits = null;
					log.debug(cme);
				}
			}
		}

		private ActivityInfo getNextWaitInfo(WaitMonitor minstance) {

			while (true) {

				try {
					ActivityInfo nextWaitInfo = null;
					// A null iterator means no snapshot has been taken yet, or it was dropped
					// after a conflict; either way the result is null until the next snapshot.
					while (iterPendingWaits != null && iterPendingWaits.hasNext()) {

						ActivityInfo ai = ((ActivityInfo) iterPendingWaits.next());
						if (!reportedWaits.contains(ai) && minstance.isPendingActivity(ai, msMinimumAge)) {

							nextWaitInfo = ai;
							break;
						}
					}
					return nextWaitInfo;
				} catch (ConcurrentModificationException cme) {

					iterPendingWaits = null;
					log.debug(cme);
				}
			}
		}
	}

	/**
	 * Abstract class common for both display-oldest-only and display-all threads.
	 */
	public static abstract class AbstractWaitToProgressMonitorRunnable implements Runnable {

		private IHasIsCanceled cancelMonitor;

		/** refresh rate (in ms) for updating the screen */
		protected long msRefreshFrequency;

		/** don't report on a wait unless it's been going for at least this long, in ms */
		protected long msMinimumAge;

		/** true while the listener for the waits is running */
		protected boolean isListening;

		/** true if we're done */
		protected boolean done;

		/**
		 * @param cancelMonitor how to know if the user canceled the wait
		 * @param msRefreshFrequency how often we update the display
		 * @param msMinimumAge don't report on a wait unless it's been going for at least this long
		 */
		public AbstractWaitToProgressMonitorRunnable(IHasIsCanceled cancelMonitor, long msRefreshFrequency, long msMinimumAge) {

			this.cancelMonitor = cancelMonitor;
			isListening = false;
			done = false;

			this.msRefreshFrequency = msRefreshFrequency;
			this.msMinimumAge = msMinimumAge;
		}

		public boolean isListening() {
			return isListening;
		}

		/**
		 * Does any setup that must be done before the waits can be listened to.
		 */
		protected abstract Object/*listener*/ setupWaitListeners();

		/**
		 * Removes any listeners that were setup.
		 */
		protected abstract void removeWaitListeners(Object listener);
		/**
		 * Gets a ref to the WaitMonitor being watched so we can query waits, cancel waits, filter events, etc.
		 * @param listener as returned from setupWaitListeners()
		 * @return the monitor
		 */
		protected abstract WaitMonitor getWaitMonitor(Object listener);

		/**
		 * @return true if the user cancelled the wait
		 */
		protected boolean isCanceled() {

			// With no cancel monitor the runnable can never be canceled and stops only when
			// interrupted.
			if (cancelMonitor != null) {
				return cancelMonitor.isCanceled();
			}

			return false;
		}

		/**
		 * Called once per refresh just before sleeping; subclasses may override it to signal
		 * liveness, and it does nothing here.
		 */
		protected void heartbeat() {

		}

		/**
		 * Gets the text to be displayed while we're waiting.
		 */
		protected abstract String getWaitText(ActivityInfo ai);
	}

	public WaitMonitor() { 

		onGoingEvents = new LinkedList();
		filter = NULL_FILTER;
	}

	/**
	 * Sets the event filter that will filter out events that should not be counted.
	 * Pass in null for no filter.
	 */
	public void setFilter(IActivityFilter filter) {

		// Null is replaced by the filter that skips nothing, so the query methods never check
		// filter for null.
		this.filter = filter != null ? filter : NULL_FILTER;
	}

	/**
	 * Log the activities in progress.
	 */
	private void logOnGoing() {

		long currentTime = System.currentTimeMillis();

		int size = onGoingEvents.size();
		if (size > 0) {
			// The buffer is presized at about 100 characters per activity; it grows if more is
			// needed.
			StringBuffer sb = new StringBuffer(size * 100);
			sb.append(size);
			Iterator iter = onGoingEvents.iterator();
			while (iter.hasNext()) {

				ActivityInfo info = (ActivityInfo) iter.next();
				long age = (currentTime - info.getStartTime());
				final long seconds = age / 1000;
				final long ms = age % 1000;

				sb.append("\n");
				sb.append("activityThread=[");
				sb.append(info.getActivityThreadName());
				sb.append("] ");
				sb.append(info.getActivity());

				sb.append(" age="); //$NON-NLS-1$
				sb.append(seconds);
				sb.append("s "); //$NON-NLS-1$
				sb.append(ms);
				sb.append("ms"); //$NON-NLS-1$
			}
			log.debug("{0}", sb.toString()); //$NON-NLS-1$
		} else {

			log.debug("no open activities"); //$NON-NLS-1$
		}
	}

	/**
	 * Record this activity so we can report when its end has occurred. Send activity end notification
	 * for activity only if logging is set to debug level and if we recorded start event.
	 * @param activity object used to describe the activity for logging/debugging purposes
	 */
	public void setLogEndActivity(Object activity) {

		// The set is filled only while debug is enabled, so it stays empty and costs nothing in
		// normal runs.
		if (logAE.isDebugLoggable()) {

			logActivityEnd.add(activity);
		}
	}

	/** 
	 * Starts tracking the activity.
	 * @param activity object used to describe the activity for logging/debugging purposes
	 */
	public synchronized void startActivity(Object activity) {

		ActivityInfo ai = new ActivityInfo(System.currentTimeMillis(), activity);

		onGoingEvents.add(ai);
		logOnGoing();
	}

	/**
	 * Stops tracking the activity.  Removes the first tracked activity equal to
	 * the one given.
	 * @param activity object used to describe the activity for logging/debugging purposes
	 */
	public synchronized void endActivity(Object activity) {

		ActivityInfo ai;

		Iterator iter = onGoingEvents.iterator();
		while (iter.hasNext()) {

			ai = (ActivityInfo) iter.next();
			// The match uses the activity's equals, so among equal activities only the earliest
			// started is removed. A null argument matches nothing here, but the stored activity
			// must not be null or this call throws.
			if (ai.activity.equals(activity)) {

				iter.remove();
				break;
			}
		}

		// The end is logged only for activities that setLogEndActivity recorded, which happens
		// only while debug logging is on for this logger. Removing the entry afterwards means a
		// later, equal activity object is not reported unless it is recorded again.
		if (logAE.isDebugLoggable() && logActivityEnd.contains(activity)) {

			// The Throwable is never thrown; it is built only so the log line carries the stack of
			// the thread that ended the activity.
			Throwable t = new Throwable();
			logAE.debug("activity {0}: {1}", activity, t); //$NON-NLS-1$

			// remove from logActivityEnd so we will not report future operations using the same Object
			logActivityEnd.remove(activity);
		}
		logOnGoing();
	}

	/**
	 * Forces hung activities to cancel.
	 */
	public synchronized void forceCancel() {

		// gather all of the sockets associated with currently open events
		final ArrayList socketsToClose = new ArrayList(onGoingEvents.size());
		Iterator iter = onGoingEvents.iterator();
		while (iter.hasNext()) {

			ActivityInfo ai = (ActivityInfo) iter.next();
			Socket socket = getSocket(ai);
			if (socket != null) {
				socketsToClose.add(socket);
			}
		}

		// close those sockets
		iter = socketsToClose.iterator();
		while (iter.hasNext()) {
			Socket socket = (Socket) iter.next();
			try {

				socket.close();
			}
			catch (IOException e) {

				log.debug(e);
			}
		}
	}

	/**
	 * Returns null for activity types that carry no socket; forceCancel leaves those activities
	 * alone.
	 */
	private static Socket getSocket(ActivityInfo ai) {

		Socket socket = null;
		Object activity = ai.getActivity();
		if (activity instanceof SocketEvents.SocketToConnect) {

			SocketEvents.SocketToConnect stc = (SocketEvents.SocketToConnect) activity;
			socket = stc.getSocket();
		} else if (activity instanceof SocketEvents.IEventWithSocket) {

			SocketEvents.IEventWithSocket ews = (SocketEvents.IEventWithSocket) activity;
			socket = ews.getSocket();
		}
		return socket;
	}

	/**
	 * Lists the activities in progress with their ages.
	 */
	public String toString() {

		try {

			long currentTime = System.currentTimeMillis();
			// toArray takes a snapshot, but copying without the lock can still collide with a
			// writer. The recursive retry below handles that, and any other failure is turned into
			// its message instead of breaking the caller's string building.
			ActivityInfo[] activities = (ActivityInfo[]) onGoingEvents.toArray(new ActivityInfo[onGoingEvents.size()]);
			ArrayList array = new ArrayList(activities.length);
			for (int i=0; i<activities.length; i++) {
	
				StringBuffer sb = new StringBuffer();
	
				ActivityInfo info = activities[i];
				sb.append(info);
	
				sb.append(" age="); //$NON-NLS-1$
				long age = (currentTime - info.getStartTime());
				sb.append(age/1000);
				sb.append("s "); //$NON-NLS-1$
				sb.append(age%1000);
				sb.append("ms"); //$NON-NLS-1$
	
				array.add(sb.toString());
			}
			return array.toString();

		} catch (ConcurrentModificationException cme) {

			// the list changed out from under us - try again
			return toString();
		} catch (Throwable t) {

			return t.toString();
		}
	}

	/**
	 * Returns the oldest ongoing wait event (of at least 'ms' milliseconds) or null if there is none waiting
	 * that long.
	 * @param msMinimumAge look for an activity that has been going on for at least this many milliseconds
	 * @return the event found (or null)
	 */
	public ActivityInfo getOldest(long msMinimumAge) {

		long msCurrentTime = System.currentTimeMillis();
		// The cutoff is a start time, not an age. With a current time of 10000 and msMinimumAge
		// 3000, only activities started at 7000 or earlier qualify. A minimum age of zero admits
		// every activity.
		long msMinStartTime = msCurrentTime - msMinimumAge;

		return getOldest(msCurrentTime, msMinStartTime);
	}

	private ActivityInfo getOldest(long msCurrentTime, long msMinStartTime) {

		try {

			return getOldestUnsynchronized(msCurrentTime, msMinStartTime);
		} catch (ConcurrentModificationException cme) {
		
			// the list changed out from under us - try again
			log.debug(cme);
			// The retry is recursive and unbounded: each collision adds a stack frame, so a list
			// that keeps changing on every pass deepens the stack until one pass completes.
			return getOldest(msCurrentTime, msMinStartTime);
		}
	}

	private ActivityInfo getOldestUnsynchronized(long msCurrentTime, long msMinStartTime) {

		ActivityInfo ai;

		// The iteration runs without the monitor lock, so startActivity or endActivity may change
		// the list mid-walk; the ConcurrentModificationException that results is caught by
		// getOldest, which retries with the same reference times so the age cutoff does not drift
		// between attempts.
		Iterator iter = onGoingEvents.iterator();	// not synchronized; the caller retries on concurrent modification
		while (iter.hasNext()) {

			ai = (ActivityInfo) iter.next();
			// The list is kept in start order because startActivity appends, so the first match
			// that passes the filter is also the oldest one that passes.
			if (ai != null && ai.getStartTime() <= msMinStartTime) {

				if (filter.skip(ai)) {

					// ignore this event - the filter told us to
				} else {

					return ai;
				}
			}
		}

		return null;
	}

	/**
	 * Returns all ongoing wait events (of at least 'ms' milliseconds) or empty if there is none waiting
	 * that long.
	 * @param msMinimumAge look for activities that have been going on for at least this many milliseconds
	 * @return the events found (possibly empty)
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
		
			// the list changed out from under us - try again
			log.debug(cme);
			return getAll(msCurrentTime, msMinStartTime);
		}
	}

	private Collection getAllUnsynchronized(long msCurrentTime, long msMinStartTime) {

		ArrayList list = new ArrayList(onGoingEvents.size());

		ActivityInfo ai;

		Iterator iter = onGoingEvents.iterator();	// not synchronized; the caller retries on concurrent modification
		while (iter.hasNext()) {

			ai = (ActivityInfo) iter.next();
			if (ai != null && ai.getStartTime() <= msMinStartTime) {

				if (filter.skip(ai)) {

					// ignore this event - the filter told us to
				} else {

					list.add(ai);
				}
			}
		}

		return list;
	}

	/**
	 * Returns true if the input event is still pending or false
	 * if it has already finished.
	 * @param activity the activity to look for
	 * @param msMinimumAge only count the activity if it has been going on for at least this many milliseconds
	 * @return true if the activity is still pending
	 */
	public boolean isPendingActivity(ActivityInfo activity, long msMinimumAge) {

		long msCurrentTime = System.currentTimeMillis();
		long msMinStartTime = msCurrentTime - msMinimumAge;

		return isPendingActivity(activity, msCurrentTime, msMinStartTime);
	}

	private boolean isPendingActivity(ActivityInfo activity, long msCurrentTime, long msMinStartTime) {

		try {

			return isPendingActivityUnsynchronized(activity, msCurrentTime, msMinStartTime);
		} catch (ConcurrentModificationException cme) {
		
			// the list changed out from under us - try again
			log.debug(cme);
			return isPendingActivity(activity, msCurrentTime, msMinStartTime);
		}
	}

	private boolean isPendingActivityUnsynchronized(ActivityInfo activity, long msCurrentTime, long msMinStartTime) {

		ActivityInfo ai;

		Iterator iter = onGoingEvents.iterator();	// not synchronized; the caller retries on concurrent modification
		while (iter.hasNext()) {

			ai = (ActivityInfo) iter.next();
			// ActivityInfo does not override equals, so this is an identity match against an entry
			// taken from this monitor. An activity that ended and was started again gets a new
			// ActivityInfo and no longer counts as pending.
			if (ai != null && ai.equals(activity)) {

				// An entry that is still present but younger than the cutoff, or that the filter
				// skips, is reported as not pending. Callers then treat it the same as a finished
				// one.
				if (ai.getStartTime() <= msMinStartTime && (!filter.skip(ai))) {

					return true;
				}
			}
		}

		return false;
	}

}
