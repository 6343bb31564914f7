/*
 * Tracks the suspend, resume and retry status of downloads as a small state machine on the shared
 * SuspendResume instance, and mirrors each state onto the UI currently installed in
 * SuspendResumeUI. begin() and end() nest by a counter; only the outermost pair switches to Normal
 * and to Done, and every transition is ignored while no begin is outstanding. Download threads
 * poll checkWait(), which hands the call to the current state; the sleeping states block there on
 * this object's monitor until another thread moves the machine out of them. The UI drives
 * transitions through a Runnable that, whenever run, asks the state current at that moment to
 * choose the next one.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.DownloadCancelMonitorUtil;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.osgi.util.NLS;

public class SuspendMultiResume extends SuspendResume {

	/**
	 * Nesting depth of begin() calls; setState() and checkWait() do nothing while it is 0.
	 */
	private int level = 0;

	/**
	 * Default hooks do nothing; checkWait() returning false tells the polling thread it did not
	 * block.
	 */
	abstract	static		class State {
		public void enter() {
		}
		public boolean checkWait() {
			return false;
		}
		public void leave() {
		}
		public void onSuspendResumeCallback() {
		}
        /**
         * Strips package and enclosing-class prefixes, so SuspendMultiResume$SuspendState logs as
         * SuspendState; an anonymous subclass shows only the part after its last '$'.
         */
        public String toString() {
            String clsName = getClass().getName(); 
            int i = clsName.lastIndexOf('.');
            String simpleName = i == -1 ? clsName : clsName.substring(i + 1);
            int j = simpleName.lastIndexOf('$');
            simpleName = j == -1 ? simpleName : simpleName.substring(j + 1);
            return simpleName;
        }
	}

	/**
	 * Held before the first begin() and used by setState() in place of a null state; its hooks
	 * only toggle the active flag.
	 */
	private	static			final		State						NULL_STATE								= new BasicState() {};

	SuspendMultiResume() {
	}

	/**
	 * Adds an active flag set by enter() and cleared by leave(); the sleeping states poll it to
	 * learn that they have been left.
	 */
	abstract	static		class BasicState extends State {
		boolean active = false;
		public void enter() {
			active = true;
		}
		public boolean checkWait() {
			return false;
		}
		public void leave() {
			active = false;
		}
		protected boolean isActive() {
			return active;
		}
        public void onSuspendResumeCallback() {
        }
        public String toString() {
            String clsName = getClass().getName(); 
            int i = clsName.lastIndexOf('.');
            String simpleName = i == -1 ? clsName : clsName.substring(i + 1);
            int j = simpleName.lastIndexOf('$');
            simpleName = j == -1 ? simpleName : simpleName.substring(j + 1);
            return simpleName;
        }
		
	}

	/**
	 * Each UI helper logs the call with the id turned into a name by SuspendResume, then forwards
	 * it to whatever UI SuspendResumeUI has installed at that moment.
	 */
	private static void setUiState(int state, String text) {
		getLog().debug("SuspendResumeUI: setState({0},{1})", getStateName(state), text);
		getUI().setState(state, text);
	}

	private static void setUiAction(int action, Runnable callback) {
		getLog().debug("SuspendResumeUI: setAction({0},{1})", getActionName(action), callback);
		getUI().setAction(action, callback);
	}
	
	private static void disableUiAction() {
		getLog().debug("SuspendResumeUI: disableAction()");
		getUI().disableAction();
	}

	
	/**
	 * Condition: Normal
	 * Actions: suspend
	 */
	 class NormalState extends BasicState {		
		/**
		 * A fresh normal phase restarts the count that getRetryState() increments, then shows
		 * state 1 (normal) with action 1 (suspend).
		 */
		public void enter() {
			super.enter();
			retryCount = 0;
			setUiState(1, null);
			setUiAction(1, getSuspendResumeCallback());
		}

		public void onSuspendResumeCallback() {
			setState(getSuspendState());
		}
	}
	
	
	 	/**
	 	 * While this state is current, checkWait() blocks the polling thread until the state is
	 	 * left or a cancel is seen.
	 	 */
	 	class SleepState extends BasicState {
		public boolean checkWait() {
			if (isCanceled()) {
				getLog().debug("Returning immediately because canceled was requested");
				return false;
			}
			// True only when the thread went through the wait and returned normally; false when
			// canceled up front or interrupted.
			boolean didWait = false;
			try {
				sleep();
				didWait = true;
			}
			catch (InterruptedException e) {
				ComIbmCicCommonCorePlugin.getTrace().catching(e);
			}
			return didWait;
		}
		protected boolean sleep() throws InterruptedException {
			// Runs inside the synchronized checkWait(), so wait() releases the monitor until
			// leave() of this state calls notifyAll(). Nothing notifies a cancel, so it is
			// checked every 800 ms.
			while (isActive() && !isCanceled()) {
				SuspendMultiResume.this.wait(800);
			}
			return true;
		}
		/**
		 * The flag is cleared before notifyAll(), so woken threads see isActive() false and
		 * return; setState() holds the monitor here, as notifyAll() requires.
		 */
		public void leave() {
			super.leave();
			SuspendMultiResume.this.notifyAll();
		}
	}
	/**
	 * Condition: Suspended
	 * Actions: resume
	 */
	 class SuspendState extends SleepState {
		public void enter() {
			// Shows state 4 (suspended) and offers action 2 (resume).
			super.enter();
			setUiState(4, null);
			setUiAction(2, getSuspendResumeCallback());
		}
		public void onSuspendResumeCallback() {
			// Leaving this state wakes the blocked thread; the new NormalState also resets
			// retryCount.
			setState(getNormalState());
		}
	}

	/**
	 * Condition: Interrupted
	 * Waits until the retry timeout has expired, then switches to retrying.
	 * Actions: retry
	 */
	 class InterruptedState extends SleepState {
	 	/**
	 	 * Last whole-second count shown; it starts at 0, so a timeout under one second never sets
	 	 * the countdown text.
	 	 */
	 	long lastReportedRemainingSeconds;
	 	final long endTime;
		InterruptedState(long retryTimeout) {
			endTime = System.currentTimeMillis() + retryTimeout;
		}
		private synchronized void reportRemainingSeconds() {
			// Integer division truncates, e.g. 29400 ms left gives 29; the text is rebuilt only
			// when this number changes, not on every 800 ms poll.
			long remainingSeconds = getRemaining() / 1000;
			if (remainingSeconds == lastReportedRemainingSeconds) {
				return;
			}
			String remainingMsg = FormatUtil.formatTimeSpan(remainingSeconds);
			String msg = NLS.bind(Messages.SuspendResume_retry, remainingMsg);
			setUiState(3, msg);
			lastReportedRemainingSeconds = remainingSeconds;
		}
			
		private long getRemaining() {
			return endTime - System.currentTimeMillis();
		}
		public void enter() {
			super.enter();
			setUiAction(3, getSuspendResumeCallback());
			reportRemainingSeconds();
		}
		/**
		 * After each 800 ms wait: left by another thread gives true; a cancel moves to CancelState
		 * and gives false; a passed deadline switches this state to RetryState and gives true;
		 * otherwise the countdown is refreshed.
		 */
		protected boolean sleep() throws InterruptedException {
			while (true) {
				SuspendMultiResume.this.wait(800);
				if (!isActive()) {
					return true;
				}
				if (isCanceled()) {
					getLog().debug("Returning immediately because canceled was requested");
                    cancel();
                    return false;
				}
				if (getRemaining() <= 0) {
					if (isActive()) {
						setState(getRetryState());
					}
					return true;
				}
				reportRemainingSeconds();
			}
		}
		/**
		 * The retry action skips the rest of the wait.
		 */
		public void onSuspendResumeCallback() {
			setState(getRetryState());
		}
	}
		
	/**
	 * Condition: Retrying
	 * Actions: suspend
	 */
	 class RetryState extends State {
		public void enter() {
			super.enter();
			setUiState(2, null);
			setUiAction(1, getSuspendResumeCallback());
		}
		public void onSuspendResumeCallback() {
			setState(getSuspendState());
		}

	}

	/**
	 * Base of the terminal states
	 * no wait allowed
	 */
	static class EndState extends State {
	}

	/**
	 * Condition: DONE
	 * no wait allowed
	 */
	 static class DoneState extends EndState {
		/**
		 * Shows the normal state and withdraws the action; the inherited callback does nothing.
		 */
		public void enter() {
			super.enter();
			setUiState(1, null);
			disableUiAction();
		}
	}

	/**
	 * Condition: Canceled
	 * no wait allowed
	 */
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
		// Each entry into retrying is counted; NormalState.enter() resets the count.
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
	 * Starts as NULL_STATE so the first setState() has a state to leave.
	 */
	private State state = NULL_STATE;

	private static ISuspendResumeUI getUI() {
		return SuspendResumeUI.INSTANCE.getUI();
	}

	/**
	 * The old state is left before the new one is entered: a sleeping state's leave() wakes
	 * waiting threads, which resume only after this method releases the monitor and then find the
	 * new state installed.
	 */
	private synchronized void setState(State newState) {
		if (level == 0) {
			getLog().debug("Ignoring SuspendMultiResume.setState(): {0}", this);
			return;
		}
		getLog().debug("Enter SuspendMultiResume.setState(): {0}", this);
		if (newState == null)
			newState = NULL_STATE;
		state.leave();
		state = newState;
		state.enter();
		getLog().debug("Leave SuspendMultiResume.setState(): {0}", this);
	}

	private void runSuspendResumeCallback() {
		// Dispatches to the state current at run time, not to the one that handed the callback to
		// the UI.
		state.onSuspendResumeCallback();
	}

	private void setInterruptedWithTimeout(long timeout) {
		getLog().debug("Enter SuspendMultiResume.setInterruptedWithTimeout({0}): {1}", new Long(timeout), this);
		setState(getInterruptedState(timeout));
	}

	private long retryCount = 0;

	private boolean canceled;

	/**
	 * Only the outermost call enters Normal; nested calls just deepen the count. The canceled flag
	 * is cleared after the state change.
	 */
	public synchronized void begin() {
		level++;
		if (level == 1) {
			getLog().debug("Enter SuspendMultiResume.begin(): {0}", this);
			setState(getNormalState());
			canceled = false;
		}
		else if (level > 1) {
			getLog().debug("Ignoring SuspendMultiResume.begin(): {0}", this);
		}
		
	}

	/**
	 * Done is entered while level is still 1, because setState() ignores calls at level 0; the
	 * decrement comes last.
	 */
	public synchronized void end() {
		if (level <= 0) {
			getLog().error("SuspendMultiResume.end(): no matching begin call");
		}
		if (level == 1) {
			getLog().debug("Enter SuspendMultiResume.end(): {0}: setting Done state.", this);
			setState(getDoneState());
			canceled = false;
		}
		else {
			getLog().debug("Ignoring SuspendMultiResume.end(): {0}.", this);
		}
		level--;
	}

	public void setNormalState() {
		
	}

	/**
	 * Last checkWait debug line, kept so identical repeats can be folded.
	 */
	private		static		String							lastCheckWaitLogKey						= null;
	private		static		String							lastCheckWaitLogThis					= null;
	private		static		int								checkWaitNotLoggedCount					= 0;

	/**
	 * A line whose key and this-string both match the last one is counted instead of logged, e.g.
	 * five checkWait() calls at level 0 with an unchanged state log once and leave a count of 4;
	 * alternating Enter and Leaving keys never fold.
	 */
	private static void checkWaitLog(String key, Object o) {
		if (!log.isDebugLoggable()) {
			return;
		}
		if (key.equals(lastCheckWaitLogKey)) {
			String thisString = o.toString();
			if (thisString.equals(lastCheckWaitLogThis)) {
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
	 * Every other log call goes through here: it first reports how many lines were folded, then
	 * forgets the last line so the next checkWait() line is logged again.
	 */
	private static Logger getLog() {
		if (log.isDebugLoggable() && checkWaitNotLoggedCount > 0) {
			log.debug("{0} duplicate check wait log messages not displayed", new Integer(checkWaitNotLoggedCount));
		}
		checkWaitNotLoggedCount = 0;
		lastCheckWaitLogKey = null;
		lastCheckWaitLogThis = null;
		return log;
	}

	public synchronized boolean checkWait() {
		if (level == 0) {
			checkWaitLog("Ignoring SuspendMultiResume.checkWait(): {0}", this);
			return false;
		}
		checkWaitLog("Enter SuspendMultiResume.checkWait(): {0}", this);
		boolean didWait = state.checkWait();
		checkWaitLog("Leaving SuspendMultiResume.checkWait(): {0}", this);
		return didWait;
	}
	
	/**
	 * An existing interruption keeps its original deadline. Otherwise the UI must agree; NullUI
	 * and CancelMonitorDownloadUI refuse, giving false. At level 0 the state change is ignored but
	 * true is still returned.
	 */
	public synchronized boolean requestInterruptedState(long timeout) {
		if (state instanceof InterruptedState)
			return true;

		if (!getUI().requestInterruptedState()) {
			return false;
		}
		
		setInterruptedWithTimeout(timeout);
		return true;
	}

	/**
	 * Repeated calls keep the first CancelState. This changes the state only; the flag that
	 * isCanceled() reads is set by setCanceled().
	 */
	public synchronized void cancel() {
		if (state instanceof CancelState)
			return;
		setState(getCenacelState());
	}

	/**
	 * A new Runnable is handed out on each state entry; each one calls runSuspendResumeCallback().
	 */
	private Runnable getSuspendResumeCallback() {
		return new Runnable() {
			public void run() {
				runSuspendResumeCallback();
			}
		};
	}
	
	/**
	 * Also compared by checkWaitLog() to detect repeated lines.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("state=");
		sb.append(state != null ? state.toString() : "null");
		sb.append(" level=");
		sb.append(level);
		sb.append(" isCanceled()=");
		sb.append(isCanceled());
		sb.append(" retryCount=");
		sb.append(retryCount);
		return sb.toString();
	}

	public boolean isCanceled() {
		// True if setCanceled() was called since the last outermost begin() or end(), or if
		// DownloadCancelMonitorUtil reports a cancel.
		if (canceled)
			return true;
		return DownloadCancelMonitorUtil.isDownloadCanceled();
	}
	
	public void setCanceled() {
		canceled = true;
	}

}
