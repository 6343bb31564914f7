/*
 * Watches download traffic for requests and stream reads that have not yet finished, so that
 * stalled servers can be shown in a progress display. DownloadStalledMonitor registers a listener
 * with the shared DownloadEvents when it is constructed. It records each request or read as an
 * activity in a WaitMonitor, from its start event until the matching end event, and done must be
 * called to unregister it. The two runnables create such a monitor in setupWaitListeners and
 * dispose of it in removeWaitListeners. They turn activities into messages naming the receiver's
 * URL through the static text helpers.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.downloads.DownloadEvents;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.WaitMonitor;

import java.util.Collection;

import org.eclipse.osgi.util.NLS;

public class DownloadMonitor {

	public static class DownloadStalledMonitor {

		/**
		 * Holds the activities in progress, each tracked by the Access object passed to the
		 * events.
		 */
		WaitMonitor monitor = new WaitMonitor();
		private IDownloadListener listener = new IDownloadListener() {
			// A request counts as active from before it is sent until a response, cancellation or
			// exception ends it.
			public void beforeSendRequest(IDownloadListener.Access access) {
				monitor.startActivity(access);
				// A nonzero delay holds each request that many milliseconds after it is recorded,
				// so a stall can be simulated; an interrupt is swallowed and only ends the sleep
				// early.
				if (msSleepToSimulateRequestWaits != 0) {
					try {
						Thread.sleep(msSleepToSimulateRequestWaits);
					} catch (InterruptedException e) {
					}
				}
			}

			public void receivedResponse(Access access, Object received) {
				monitor.endActivity(access);
			}

			public void sendRequestCanceled(Access access) {
				monitor.endActivity(access);
			}

			public void sendRequestException(Access access, Exception e) {
				monitor.endActivity(access);
			}

			// These events leave the tracked activities unchanged.
			public void openReadingStream(Access access) {
			}

			public void receivedUnauthorizedResponse(Access access) {
			}

			public void closeReadingStream(Access access) {
			}

			public void enter(DownloadHandlerRequest request) {
			}

			public void exit(DownloadHandlerRequest request,
					Object returnedObject) {
			}

			// Reading is a separate activity from startReadingStream to endReadingStream, with its
			// own optional simulated delay.
			public void startReadingStream(Access access) {
				monitor.startActivity(access);
				if (msSleepToSimulateReadWaits != 0) {
					try {
						Thread.sleep(msSleepToSimulateReadWaits);
					} catch (InterruptedException e) {
					}
				}
			}

			public void endReadingStream(Access access) {
				monitor.endActivity(access);
			}

		};

		/**
		 * Both delays start at zero, so no sleeping happens unless code in this package sets them.
		 */
		static long msSleepToSimulateRequestWaits = 0;
		static long msSleepToSimulateReadWaits = 0;

		/**
		 * Registration happens in the constructor, so each instance keeps receiving events until
		 * done is called.
		 */
		public DownloadStalledMonitor() {
			DownloadEvents.INSTANCE.addListener(listener);
		}

		public void done() {
			DownloadEvents.INSTANCE.removeListener(listener);
		}

		/**
		 * msMinimumAge is passed unchanged to the WaitMonitor query.
		 */
		public WaitMonitor.ActivityInfo getOldest(long msMinimumAge) {
			return monitor.getOldest(msMinimumAge);
		}

		public Collection getAll(long msMinimumAge) {
			return monitor.getAll(msMinimumAge);
		}

		public WaitMonitor getWaitMonitor() {
			return monitor;
		}
	}

	/**
	 * The activity must hold an IDownloadListener.Access, as every activity recorded by
	 * DownloadStalledMonitor does. The receiver's URL string is bound into the localized stall
	 * message.
	 */
	public static String getDownloadStallWaitText(WaitMonitor.ActivityInfo activity) {
		IDownloadListener.Access access;
		access = (IDownloadListener.Access) activity.getActivity();
		String text;
		text = NLS.bind(Messages.DownloadMonitor_server_stalls, access
				.getReceiver().getURLString());
		return text;
	}

	/**
	 * Same cast and URL binding as the stall text, but with the responded message.
	 */
	public static String getDownloadRespondedText(WaitMonitor.ActivityInfo activity) {
		IDownloadListener.Access access;
		access = (IDownloadListener.Access) activity.getActivity();
		String text;
		text = NLS.bind(Messages.DownloadMonitor_server_responded, access
				.getReceiver().getURLString());
		return text;
	}

	/**
	 * Connects the download listener to the superclass's oldest-wait reporting. The Object
	 * returned by setupWaitListeners is the one later passed to getWaitMonitor and
	 * removeWaitListeners, so both cast it back to DownloadStalledMonitor.
	 */
	public static class DownloadStallToProgressMonitorRunnable extends
			WaitMonitor.OldestWaitToProgressMonitorRunnable {

		public DownloadStallToProgressMonitorRunnable(
				WaitMonitor.IWaitFeedbackArea waitFeedback, long msRefreshFrequency,
				long msMinimumAge) {
			super(waitFeedback, msRefreshFrequency, msMinimumAge);
		}

		protected Object setupWaitListeners() {
			return new DownloadStalledMonitor();
		}

		protected void removeWaitListeners(Object obj) {
			((DownloadStalledMonitor) obj).done();
		}

		protected WaitMonitor getWaitMonitor(Object listener) {
			return ((DownloadStalledMonitor) listener).getWaitMonitor();
		}

		protected String getWaitText(WaitMonitor.ActivityInfo activity) {
			return getDownloadStallWaitText(activity);
		}

	}

	/**
	 * Multithreaded counterpart that reports to a set feedback area and also supplies arrival
	 * text, built from the responded message.
	 */
	public static class MTDownloadStallToProgressMonitorRunnable extends
			WaitMonitor.MultithreadedWaitToProgressMonitorRunnable {

		public MTDownloadStallToProgressMonitorRunnable(
				WaitMonitor.IWaitSetFeedbackArea waitFeedback, long msRefreshFrequency,
				long msMinimumAge) {
			super(waitFeedback, msRefreshFrequency, msMinimumAge);
		}

		protected Object setupWaitListeners() {
			return new DownloadStalledMonitor();
		}

		protected void removeWaitListeners(Object obj) {
			((DownloadStalledMonitor) obj).done();
		}

		protected WaitMonitor getWaitMonitor(Object listener) {
			return ((DownloadStalledMonitor) listener).getWaitMonitor();
		}

		protected String getWaitText(WaitMonitor.ActivityInfo activity) {
			return getDownloadStallWaitText(activity);
		}

		protected String getArrivedText(WaitMonitor.ActivityInfo activity) {
			return getDownloadRespondedText(activity);
		}
	}
}
