/*
 * Turns download events into a display of waits on the network. WaitListener starts an activity in
 * its WaitMonitor when a request is sent or a stream read begins. It ends the activity on the
 * answer, a cancellation, a failure or the end of the reading. The Object returned by
 * setupWaitListeners is that WaitListener: removeWaitListeners and getWaitMonitor cast it back.
 * getWaitText and getArrivedText build the lines shown for each activity.
 */
package com.ibm.cic.common.downloads;

import org.eclipse.osgi.util.NLS;

/**
 * Reports downloads that wait on the network: requests sent without an answer yet and streams
 * being read, as the download handlers announce them on {@link DownloadEvents#INSTANCE}.
 */
public class SocketMonitor {

	private SocketMonitor() {
	}

	/**
	 * Shows, for several download threads at once, each request or read that waits longer than the
	 * minimum age, and when it ends.
	 */
	public static class SocketMTWaitToProgressMonitorRunnable extends WaitMonitor.MultithreadedWaitToProgressMonitorRunnable {

		/**
		 * @param waitFeedback where the texts are shown
		 * @param msRefreshFrequency how often the waits are looked at
		 * @param msMinimumAge how long a wait lasts before it is shown
		 */
		public SocketMTWaitToProgressMonitorRunnable(WaitMonitor.IWaitSetFeedbackArea waitFeedback,
				long msRefreshFrequency, long msMinimumAge) {
			super(waitFeedback, msRefreshFrequency, msMinimumAge);
		}

		/**
		 * Feeds a wait monitor from the download events: a request waits from its sending until its
		 * answer (or failure), a stream from the start to the end of its reading.
		 */
		private static class WaitListener extends AbstractDownloadListener {
			/**
			 * Each listener owns its own wait monitor, so two runnables never share waits.
			 */
			final WaitMonitor waitMonitor = new WaitMonitor();

			/**
			 * The Access object is the activity key, so the matching end event must pass the same
			 * Access to close the wait.
			 */
			public void beforeSendRequest(Access access) {
				waitMonitor.startActivity(access);
			}

			public void receivedResponse(Access access, Object response) {
				waitMonitor.endActivity(access);
			}

			public void sendRequestCanceled(Access access) {
				waitMonitor.endActivity(access);
			}

			/**
			 * Every way a request can finish ends its wait; without the cancel and failure cases,
			 * such a request would never be ended in the wait monitor.
			 */
			public void sendRequestException(Access access, Exception exception) {
				waitMonitor.endActivity(access);
			}

			public void startReadingStream(Access access) {
				waitMonitor.startActivity(access);
			}

			public void endReadingStream(Access access) {
				waitMonitor.endActivity(access);
			}
		}

		protected Object setupWaitListeners() {
			WaitListener listener = new WaitListener();
			DownloadEvents.INSTANCE.addListener(listener);
			return listener;
		}

		protected void removeWaitListeners(Object listener) {
			DownloadEvents.INSTANCE.removeListener((WaitListener) listener);
		}

		protected WaitMonitor getWaitMonitor(Object listener) {
			return ((WaitListener) listener).waitMonitor;
		}

		private static String describe(WaitMonitor.ActivityInfo ai) {
			Object activity = ai.getActivity();
			// A download access shows its localized request; any other activity falls back to its
			// string form, and a null activity prints as null.
			if (activity instanceof IDownloadListener.Access) {
				return ((IDownloadListener.Access) activity).getRequest().getLocalizedRequest();
			}
			return String.valueOf(activity);
		}

		protected String getWaitText(WaitMonitor.ActivityInfo ai) {
			// Whole seconds since the wait began, clamped at 0 in case the clock went back. For
			// example, a wait that started 75400 ms ago gives 75 seconds, which is then formatted
			// as a time span.
			long seconds = Math.max(0, System.currentTimeMillis() - ai.getStartTime()) / 1000;
			return NLS.bind(Messages.SocketMonitor_waiting, describe(ai), FormatUtil.formatTimeSpan(seconds));
		}

		protected String getArrivedText(WaitMonitor.ActivityInfo ai) {
			return NLS.bind(Messages.SocketMonitor_arrived, describe(ai));
		}
	}
}
