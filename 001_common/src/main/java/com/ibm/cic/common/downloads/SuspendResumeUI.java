/*
 * Keeps the UI that the shared SuspendResume state machine reports to, and lets callers install a
 * UI and later restore the previous one. Modal installs stack up: each takes effect at once and
 * records the UI it replaced. Async installs made while a modal install is outstanding are queued
 * and applied only when the last modal one is restored; otherwise they apply at once. A switch to
 * a different non-null UI runs a begin/checkWait/end cycle on SuspendResume.INSTANCE.
 */
package com.ibm.cic.common.downloads;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

public class SuspendResumeUI {

	/**
	 * Active when no UI is set; ignores every call and refuses interruption, so
	 * requestInterruptedState() in SuspendMultiResume returns false.
	 */
	public static final ISuspendResumeUI NullUI = new ISuspendResumeUI() {
		public void disableAction() {}
		public void setAction(int actionId, Runnable actionCallback) {}
		public void setState(int stateId, String text) {}
		public boolean requestInterruptedState() {
			return false;
		}
		public IHasIsCanceled getCancelMonitor() {
			return null;
		}
		public String toString() {
			return "NullSuspendResumeUI";
		}
	};
	
 	/**
 	 * A UI backed only by a cancel check: it accepts state 1 and action 1 and throws
 	 * UnsupportedOperationException for the suspended, retrying and interrupted states and for the
 	 * resume and retry actions.
 	 */
 	public static class CancelMonitorDownloadUI implements ISuspendResumeUI {
 		IHasIsCanceled cancelMonitor;
 		public CancelMonitorDownloadUI(IProgressMonitor monitor) {
 			this( new IHasIsCanceled() {
 				public boolean isCanceled() {
 					return monitor.isCanceled();
 				}
 			});
 		}
 		public CancelMonitorDownloadUI(IHasIsCanceled cancelMonitor) {
 			this.cancelMonitor = cancelMonitor;
 		}
		public void disableAction() {
		}

		public IHasIsCanceled getCancelMonitor() {
			// Returns a new wrapper on each call that delegates to the monitor given at
			// construction.
			return new IHasIsCanceled()  {
				public boolean isCanceled() {
					return cancelMonitor.isCanceled();
				}
			};
		}

		public boolean requestInterruptedState() {
			return false;
		}

		public void setAction(int actionId, Runnable actionCallback) {
			if (actionId == 1)
				return;
			throw new UnsupportedOperationException();
		}

		public void setState(int stateId, String text) {
			switch (stateId) {
			case 2:
			case 3:
			case 4:
				throw new UnsupportedOperationException();
			default:
				assert stateId == 1;
				return;
			}
		}

 	}
 	
 	/**
 	 * Installs a modal CancelMonitorDownloadUI and opens a begin(); restorePreviousDownloadUI()
 	 * closes both, calling end() before restoring so the Done state still goes to this UI.
 	 */
 	public static class SetRestoreCancelMonitorDownloadUI {
 		private IRestorePreviousUI	restoreUI;
 		public SetRestoreCancelMonitorDownloadUI(IProgressMonitor monitor) {
 			restoreUI = SuspendResumeUI.INSTANCE.setRestoreUIRequest(new CancelMonitorDownloadUI(monitor), false);
 			SuspendResume.INSTANCE.begin();
 		}
 		
 		public void restorePreviousDownloadUI() {
 			SuspendResume.INSTANCE.end();
 			restoreUI.restore();
 		}
 	}

 	private SuspendResumeUI() {
 		// Passing null selects NullUI and keeps internalSetUI() from calling
 		// SuspendResume.INSTANCE while this singleton is being built.
 		internalSetUI(null);
 	}

	public final	static		SuspendResumeUI							INSTANCE								= new SuspendResumeUI();

	public			synchronized
					ISuspendResumeUI								getUI() {
		return activeUI;
	}
	
	public			interface
					IRestorePreviousUI {
			public	void									restore();
	}

	/**
	 * One modal install: the UI put in and the UI to put back on restore; prevUI is rewritten when
	 * a request below it is restored first.
	 */
	static	class	SetRestoreRecord {
			private ISuspendResumeUI		activeUI;
			private ISuspendResumeUI		prevUI;
			public SetRestoreRecord(ISuspendResumeUI activeUI, ISuspendResumeUI prevUI) {
				this.activeUI = activeUI;
				this.prevUI = prevUI;
			}
			public ISuspendResumeUI getActiveUI() {
				return activeUI;
			}
			public ISuspendResumeUI getPrevUI() {
				return prevUI;
			}
	}
	
	private			ArrayList<SetRestoreRecord>		modalSetRestoreRequests					= new ArrayList<>(2);
	private			ArrayList<AsyncSetRestoreUIRequest>
													asyncSetRestoreRequests					= new ArrayList<>(1);
	private			ISuspendResumeUI				activeUI;

	/**
	 * Lets a restore handle be returned before its request is applied; onRestoredModalRequest()
	 * sets the target once the request is applied.
	 */
	private static class PtrToIRestorePreviousUI implements IRestorePreviousUI {
		private		IRestorePreviousUI		ptr;
		
		public PtrToIRestorePreviousUI(IRestorePreviousUI ptr) {
			this.ptr = ptr;
		}
		public void setPtr(IRestorePreviousUI ptr) {
			this.ptr = ptr;
		}
		public void restore() {
			ptr.restore();
		}
	}

	private static class AsyncSetRestoreUIRequest {
		private			ISuspendResumeUI			ui;
		private			PtrToIRestorePreviousUI		callback;
		public AsyncSetRestoreUIRequest(ISuspendResumeUI ui) {
			this.ui = ui;
			this.callback = new PtrToIRestorePreviousUI(null);
		}
		public ISuspendResumeUI getUI() {
			return ui;
		}
		public PtrToIRestorePreviousUI getCallback() {
			return callback;
		}
	}
	
	public			synchronized
					IRestorePreviousUI						setRestoreUIRequest(final ISuspendResumeUI ui, boolean async) {
		final ISuspendResumeUI prevUI = getUI();
		assert ui != null; // a null UI is not accepted
		if (async) {
			// An async request waits while any modal request is outstanding.
			if (!modalSetRestoreRequests.isEmpty()) {
				final AsyncSetRestoreUIRequest asyncRequest = new AsyncSetRestoreUIRequest(ui);
				asyncSetRestoreRequests.add(asyncRequest);
				return new IRestorePreviousUI(){
					public void restore() {
						synchronized (SuspendResumeUI.this) {
							// Still queued, so it was never applied; dropping it is enough.
							if (asyncSetRestoreRequests.remove(asyncRequest))
								return;
							// No longer queued means it was applied, so onRestoredModalRequest()
							// has already set the target.
							asyncRequest.getCallback().restore();
						}
					}
				};
			}
			// Applied at once; restoring puts back whatever was active when the request was made.
			internalSetUI(ui);
			return new IRestorePreviousUI(){
				public void restore() {
					SuspendResumeUI.this.internalSetUI(prevUI);
				}
			};
		}
		// A modal request is pushed and applied immediately.
		final SetRestoreRecord	srr	=	new SetRestoreRecord(ui, prevUI);
		modalSetRestoreRequests.add(srr);
		internalSetUI(ui);
		return new IRestorePreviousUI(){
			public void restore() {
				// Restores the UI that was active when this request was made; a request that is
				// not on top hands that UI to the request above it instead.
				synchronized (SuspendResumeUI.this) {
					// E.g. A installed over N, then B over A: restoring A first finds it below the
					// top, so B's record now holds N; restoring B then reinstates N.
					int i = modalSetRestoreRequests.indexOf(srr);
					if (i == modalSetRestoreRequests.size() - 1)
						SuspendResumeUI.this.internalSetUI(srr.getPrevUI());
					else if (i >= 0)
						modalSetRestoreRequests.get(i + 1).prevUI = srr.getPrevUI();
					SuspendResumeUI.this.modalSetRestoreRequests.remove(srr);
					onRestoredModalRequest();
				}
			}
		};
	}

	/**
	 * Acts only once the modal stack is empty: applies queued async UIs in queue order, so the
	 * last one stays active, and points each one's restore at the UI active just before them.
	 */
	private synchronized void onRestoredModalRequest() {
		if (!modalSetRestoreRequests.isEmpty()) {
			return;
		}
		final ISuspendResumeUI prevUI = getUI();
		IRestorePreviousUI	prevCallback = new IRestorePreviousUI() {
			public void restore() {
				internalSetUI(prevUI);
			}
		};
		for (Iterator iterator = asyncSetRestoreRequests.iterator(); iterator.hasNext(); ) {
			AsyncSetRestoreUIRequest asyncSR = (AsyncSetRestoreUIRequest) iterator.next();
			internalSetUI(asyncSR.getUI());
			asyncSR.getCallback().setPtr(prevCallback);
		}
		asyncSetRestoreRequests.clear();
	}
	
	private			void									internalSetUI(ISuspendResumeUI ui) {
		ISuspendResumeUI prevUI = activeUI;
		if (ui == null)
			activeUI = NullUI;
		else
			activeUI = ui;
		// Only a change to a real UI triggers the cycle. With no begin outstanding, begin() shows
		// Normal on the new UI and end() shows Done with the action withdrawn; with one
		// outstanding, both only nest and checkWait() acts on the current state, blocking while
		// that is a sleeping state.
		if (prevUI != activeUI && ui != null && ui != NullUI) {
			SuspendResume.INSTANCE.begin();
			SuspendResume.INSTANCE.checkWait();
			SuspendResume.INSTANCE.end();
		}
	}

} //eof class
