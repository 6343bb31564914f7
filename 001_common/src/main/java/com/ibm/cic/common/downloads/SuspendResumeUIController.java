package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Logic for suspend, resume, and retry.
 */
public class SuspendResumeUIController {

	private final ISuspendResumeControllerUI abstractUI;

	/**
	 * Connects the ISuspendResumeUI interface to an internal controller.
	 */
	public static class SuspendResumeUIConnector implements ISuspendResumeUI {
		private final SuspendResumeUIController controller;

		/**
		 * @param uiCallback
		 * 
		 */
		public SuspendResumeUIConnector(final ISuspendResumeControllerUI uiCallback) {
			this.controller = new SuspendResumeUIController(uiCallback);
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#begin()
		 */
		public void begin() {
			controller.begin();
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#end()
		 */
		public void end() {
			controller.end();
		}

		public boolean isCanceled() {
			return controller.isCanceled();
		}

		public void cancel() {
			controller.setCanceled(true);
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#requestInterruptedState(long)
		 */
		public boolean requestInterruptedState(long retryDelay) {
			return controller.requestInterruptedState(retryDelay);
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#waitUntilResumeOrRetry()
		 */
		public boolean waitUntilResumeOrRetry() {
			return controller.checkWait();
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#autoRetryOnTimeoutOnly()
		 */
		public boolean autoRetryOnTimeoutOnly() {
			// Always false for this connector.
			return false;
		}
	}

	/**
	 * Log
	 */
	public static final Logger log = Logger.getLogger(SuspendResumeUIController.class, ComIbmCicCommonCorePlugin.getDefault());

	/**
	 * @param actionId
	 * @return name
	 */
	public static String getActionName(int actionId) {
		String action;
		switch (actionId) {
			case 1:
				action = "suspend"; //$NON-NLS-1$
				break;
			case 2:
				action = "resume"; //$NON-NLS-1$
				break;
			case 3:
				action = "retry"; //$NON-NLS-1$
				break;
			default:
				action = "unknown"; //$NON-NLS-1$
		}
		return action;
	}

	private static final String SUSPENDED = "suspended"; //$NON-NLS-1$
	private static final String RETRYING = "retrying"; //$NON-NLS-1$
	private static final String NORMAL = "normal"; //$NON-NLS-1$
	private static final String INTERRUPTED = "interrupted"; //$NON-NLS-1$
	private static final String RESUME = "resume"; //$NON-NLS-1$
	private static final String RETRY = "retry"; //$NON-NLS-1$
	private static final String SUSPEND = "suspend"; //$NON-NLS-1$
	private static final String UNKNOWN = "unknown"; //$NON-NLS-1$

	/**
	 * @param stateId
	 * @return name
	 */
	public static String getStateName(int stateId) {
		String state;
		switch (stateId) {
			case 1:
				state = NORMAL;
				break;
			case 2:
				state = RETRYING;
				break;
			case 3:
				state = INTERRUPTED;
				break;
			case 4:
				state = SUSPENDED;
				break;
			default:
				state = UNKNOWN;
		}
		return state;
	}

	/**
	 * Nesting depth of begin/end calls; zero means inactive.
	 */
	private int level = 0; // begin/end depth

	/**
	 * A base class whose hooks do nothing; subclasses override only the transitions they need.
	 */
	static abstract class State {

		public void enter() {
		}

		/**
		 * Executed to wait. Another thread could call getAbstractUI().xxx.
		 * 
		 * @return true if waited
		 */
		public boolean checkWait() {
			return false;
		}

		public void leave() {
		}

		public void onSuspendResumeCallback() {
		}

		public String toString() {
			String clsName = getClass().getName();
			int i = clsName.lastIndexOf('.');
			String simpleName = (i == -1) ? clsName : clsName.substring(i + 1);
			int j = simpleName.lastIndexOf('$');
			simpleName = (j == -1) ? simpleName : simpleName.substring(j + 1);
			return simpleName;
		}
	}

	private static final State NULL_STATE = new BasicState() {

	};

	private State state = NULL_STATE;

	private long retryCount = 0;

	static abstract class BasicState extends State {
		boolean active = false;

		public void enter() {
			this.active = true;
		}

		public boolean checkWait() {
			return false;
		}

		public void leave() {
			this.active = false;
		}

		protected boolean isActive() {
			return active;
		}

		public void onSuspendResumeCallback() {
		}

		public String toString() {
			String clsName = getClass().getName();
			int i = clsName.lastIndexOf('.');
			String simpleName = (i == -1) ? clsName : clsName.substring(i + 1);
			int j = simpleName.lastIndexOf('$');
			simpleName = (j == -1) ? simpleName : simpleName.substring(j + 1);
			return simpleName;
		}
	}

	private void setUiState(int state, String text) {
		getLog().debug("SuspendResumeUI: setState({0},{1})", getStateName(state), text); //$NON-NLS-1$
		ISuspendResumeControllerUI aui = getAbstractUI();
		if (aui != null) {
			aui.setState(state, text);
		}
	}

	private void setUiAction(int action, Runnable callback) {
		getLog().debug("SuspendResumeUI: setAction({0},{1})", getActionName(action), callback); //$NON-NLS-1$
		ISuspendResumeControllerUI aui = getAbstractUI();
		if (aui != null) {
			aui.setAction(action, callback);
		}
	}

	private void disableUiAction() {
		getLog().debug("SuspendResumeUI: disableAction()"); //$NON-NLS-1$
		ISuspendResumeControllerUI aui = getAbstractUI();
		if (aui != null) {
			aui.disableAction();
		}
	}

	class NormalState extends BasicState {
		public void enter() {
			super.enter();
			retryCount = 0;
			// state normal, action suspend
			setUiState(1, null);
			setUiAction(1, getSuspendResumeCallback());
		}

		public void onSuspendResumeCallback() {
			setState(getSuspendState());
		}
	}

	class SleepState extends BasicState {
		private boolean didWait = false;

		/**
		 * Executed to wait. Another thread could call getAbstractUI().xxx.
		 * 
		 * @return true if waited
		 */
		public boolean checkWait() {
			synchronized (SuspendResumeUIController.this) {
				if (isCanceled()) {
					getLog().debug("Returning immediately because canceled was requested"); //$NON-NLS-1$
					return false;
				}
				didWait = false;
				try {
					didWait = sleep();
				} catch (InterruptedException e) {
					ComIbmCicCommonCorePlugin.getTrace().catching(e);
				}
				// After an interrupt, didWait may still be false, so false is returned as if no
				// wait happened.
				return didWait;
			}
		}

		/**
		 * @return true unless canceled
		 */
		protected boolean sleep() throws InterruptedException {
			while (!didWait) {
				// Loops until leave() sets didWait or cancel is seen, so spurious wakeups keep
				// waiting. The monitor is the outer controller, the same lock setState holds.
				SuspendResumeUIController.this.wait(800);
				if (!didWait && isCanceled()) {
					getLog().debug("Returning immediately because canceled was requested"); //$NON-NLS-1$
					return false;
				}
			}
			return true;
		}

		public void leave() {
			super.leave();
			// Sets the flag and wakes every thread blocked in checkWait or sleep, so that they see
			// the state has been left.
			synchronized (SuspendResumeUIController.this) {
				didWait = true;
				SuspendResumeUIController.this.notifyAll();
			}
		}
	}

	class SuspendState extends SleepState {

		public void enter() {
			super.enter();
			// state suspended, action resume
			setUiState(4, null);
			setUiAction(2, getSuspendResumeCallback());
		}

		public void onSuspendResumeCallback() {
			setState(getNormalState());
		}

	}

	class InterruptedState extends SleepState {
		long lastReportedRemainingSeconds;
		final long endTime;

		InterruptedState(long retryTimeout) {
			// Absolute deadline in milliseconds, so time already spent waiting counts against the
			// retry timeout.
			this.endTime = System.currentTimeMillis() + retryTimeout;
		}

		private synchronized void reportRemainingSeconds() {
			long remainingSeconds = getRemaining() / 1000;
			// Reports only when the whole-second count changes, e.g. 5999 ms and 5001 ms both give
			// 5, so the UI is set once.
			if (remainingSeconds == lastReportedRemainingSeconds)
				return;
			String remainingMsg = FormatUtil.formatTimeSpan(remainingSeconds);
			String msg = NLS.bind(Messages.SuspendResume_retry, remainingMsg);
			// state interrupted
			setUiState(3, msg);
			lastReportedRemainingSeconds = remainingSeconds;
		}

		private long getRemaining() {
			return endTime - System.currentTimeMillis();
		}

		public void enter() {
			super.enter();
			// can retry immediately
			setUiAction(3, getSuspendResumeCallback());
			reportRemainingSeconds();
		}

		/*(non-Javadoc)
		 * @return true unless canceled
		 */
		protected boolean sleep() throws InterruptedException {
			do {
				// Wakes at least every 800 ms to refresh the countdown and check cancel and
				// timeout. wait releases the controller lock so other threads can change state
				// meanwhile.
				SuspendResumeUIController.this.wait(800);
				if (!isActive()) {
					// state was left while waiting
					return true;
				}
				if (isCanceled()) {
					getLog().debug("Returning immediately because canceled was requested"); //$NON-NLS-1$
					cancel(); // squelch future similar requests
					return false;
				}
				if (getRemaining() <= 0) {
					// timed out
					if (isActive()) {
						setState(getRetryState());
					}
					return true;
				}
				reportRemainingSeconds();
			} while (true); // until something happens
		}

		public void onSuspendResumeCallback() {
			// time is active -- front end wants early retry
			setState(getRetryState());
		}
	}

	class RetryState extends State {
		public void enter() {
			super.enter();
			// state retrying, action suspend
			setUiState(2, null);
			setUiAction(1, getSuspendResumeCallback());
		}

		public void onSuspendResumeCallback() {
			setState(getSuspendState());
		}
	}

	static class EndState extends State {
	}

	class DoneState extends EndState {
		public void enter() {
			super.enter();
			// state normal
			setUiState(1, null);
			disableUiAction();
		}
	}

	static class CancelState extends EndState {
	}

	private State getNormalState() {
		return new NormalState();
	}

	private State getSuspendState() {
		return new SuspendState();
	}

	private State getInterruptedState(long retryTimeout) {
		return new InterruptedState(retryTimeout);
	}

	private State getRetryState() {
		// Each retry state created counts as one retry. NormalState.enter resets the count to
		// zero.
		retryCount++;
		return new RetryState();
	}

	private State getDoneState() {
		return new DoneState();
	}

	private State getCenacelState() {
		return new CancelState();
	}

	/**
	 * @param abstractUI
	 */
	public SuspendResumeUIController(final ISuspendResumeControllerUI abstractUI) {
		assert abstractUI != null;
		this.abstractUI = abstractUI;
	}

	private ISuspendResumeControllerUI getAbstractUI() {
		return abstractUI;
	}

	/**
	 * Set the state and inform the UI.
	 * 
	 * @param newState
	 */
	private synchronized void setState(State newState) {
		// Outside a begin/end pair every transition is dropped, including callback-driven ones.
		if (level == 0) {
			// interface violation, likely late running download thread
			getLog().debug("Ignoring SuspendMultiResume.setState(): {0}", this); //$NON-NLS-1$
			return;
		}
		getLog().debug("Enter SuspendMultiResume.setState(): {0}", this); //$NON-NLS-1$
		if (newState == null) {
			newState = NULL_STATE;
		}
		// The old state must be left before the new one is entered, so that a sleeping state
		// releases its waiters first.
		state.leave();
		state = newState;
		state.enter();
		getLog().debug("Leave SuspendMultiResume.setState(): {0}", this); //$NON-NLS-1$
	}

	private void runSuspendResumeCallback() {
		state.onSuspendResumeCallback();
	}

	/**
	 * Put controller in interrupted state. This simply sets the wait and relies
	 * on the transport to call {@link #checkWait()} periodically.
	 * 
	 * @param timeout
	 * 
	 */
	private void setInterruptedWithTimeout(long timeout) {
		getLog().debug("Enter SuspendMultiResume.setInterruptedWithTimeout({0}): {1}", new Long(timeout), this); //$NON-NLS-1$
		setState(getInterruptedState(timeout));
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#begin()
	 */
	public synchronized void begin() {
		// Only the outermost begin resets to Normal and clears the canceled flag. Nested calls
		// only raise the depth.
		++level;
		if (level == 1) {
			getLog().debug("Enter SuspendMultiResume.begin(): {0}", this); //$NON-NLS-1$
			setState(getNormalState());
			setCanceled(false);
		} else if (level > 1) {
			getLog().debug("Ignoring SuspendMultiResume.begin(): {0}", this); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.downloads.ISuspendResumeUI#end()
	 */
	public synchronized void end() {
		// An unmatched end is logged but still decrements, so level can go negative and later
		// begin calls will not reach 1.
		if (level <= 0) {
			getLog().error("SuspendMultiResume.end(): no matching begin call"); //$NON-NLS-1$
		}
		// Only the outermost end moves to Done. This runs before the decrement so that setState
		// still sees level above zero.
		if (level == 1) {
			getLog().debug("Enter SuspendMultiResume.end(): {0}: setting Done state.", this); //$NON-NLS-1$
			setState(getDoneState());
			setCanceled(false);
		} else {
			getLog().debug("Ignoring SuspendMultiResume.end(): {0}.", this); //$NON-NLS-1$
		}
		--level;
	}

	private static String lastCheckWaitLogKey = null;
	private static String lastCheckWaitLogThis = null;
	private static int checkWaitNotLoggedCount = 0;

	/**
	 * Collapses consecutive identical messages into one counter. The state is static and
	 * unsynchronized, so it is shared by all controllers.
	 */
	private static void checkWaitLog(String key, Object o) {
		if (!log.isDebugLoggable())
			return;
		// only log runs of same message to reduce log spam
		if (key.equals(lastCheckWaitLogKey)) {
			String thisString = o.toString();
			if (thisString.equals(lastCheckWaitLogThis)) {
				// same as previous one
				checkWaitNotLoggedCount++;
				return;
			}
		}
		log.debug(key, o);
		lastCheckWaitLogKey = key;
		lastCheckWaitLogThis = o.toString();
		checkWaitNotLoggedCount = 0;
	}

	/**
	 * Every non-checkWait log call first flushes the count of suppressed duplicates and resets the
	 * run.
	 */
	private static Logger getLog() {
		if (log.isDebugLoggable() && checkWaitNotLoggedCount > 0)
			log.debug("{0} duplicate check wait log messages not displayed", new Integer(checkWaitNotLoggedCount)); //$NON-NLS-1$
		checkWaitNotLoggedCount = 0;
		lastCheckWaitLogKey = null;
		lastCheckWaitLogThis = null;
		return log;
	}

	/**
	 * Should be called in a download loop to suspend or handle retry timeout.
	 * Call if {@link ISuspendResumeUI#requestInterruptedState(long)} returned
	 * true.
	 * 
	 * @return true if waited and need to retry
	 */
	public synchronized boolean checkWait() {
		if (level == 0) {
			// interface violation, likely late running download thread
			checkWaitLog("Ignoring SuspendMultiResume.checkWait(): {0}", this); //$NON-NLS-1$
			return false;
		}
		checkWaitLog("Enter SuspendMultiResume.checkWait(): {0}", this); //$NON-NLS-1$
		boolean didWait = state.checkWait();
		checkWaitLog("Leaving SuspendMultiResume.checkWait(): {0}", this); //$NON-NLS-1$
		return didWait;
	}

	/**
	 * Request interrupted state with timeout. Calls to checkWait will suspend
	 * download until timeout or resume. This is merely a request and may be
	 * refused.
	 * 
	 * @param timeout
	 * @return true if allowed, false if not allowed right now
	 */
	public synchronized boolean requestInterruptedState(long timeout) {
		// A repeated request while already interrupted is accepted without asking the UI or
		// restarting the deadline.
		if (state instanceof InterruptedState) {
			return true;
		}
		ISuspendResumeControllerUI aui = getAbstractUI();
		if (aui == null) {
			return false;
		}
		if (!aui.requestInterruptedState()) {
			return false;
		}
		setInterruptedWithTimeout(timeout);
		return true;
	}

	/**
	 * Cancel the suspend/resume/retry state.
	 * <p>
	 * This is NOT how you tell downloads running in threads to cancel.
	 */
	public synchronized void cancel() {
		if (state instanceof CancelState) {
			return;
		}
		setState(getCenacelState());
	}

	/**
	 * The Runnable dispatches to whatever state is current when it runs, not to the state that
	 * registered it.
	 */
	private Runnable getSuspendResumeCallback() {
		return new Runnable() {

			public void run() {
				runSuspendResumeCallback();
			}
		};
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("state="); //$NON-NLS-1$
		sb.append(state != null ? state.toString() : "null"); //$NON-NLS-1$
		sb.append(" level="); //$NON-NLS-1$
		sb.append(level);
		sb.append(" isCanceled()="); //$NON-NLS-1$
		sb.append(isCanceled());
		sb.append(" retryCount="); //$NON-NLS-1$
		sb.append(retryCount);
		return sb.toString();
	}

	private boolean canceled = false;
	private final Object canceledLock = new Object();

	/**
	 * @return true if canceled locally or by the front end
	 */
	public boolean isCanceled() {
		// can mark locally for efficiency, prevent further calls
		synchronized (canceledLock) {
			if (canceled)
				return true;
		}
		// rely on front end callback for immediate cancel
		return abstractUI.isCanceled();
	}

	public void setCanceled(boolean b) {
		synchronized (canceledLock) {
			canceled = b;
		}
	}

}
