/*
 * Looks up the download cancel monitor from the current SuspendResumeUI and answers cancel checks
 * from it, either directly or by wrapping an Eclipse progress monitor so that its isCanceled
 * consults that monitor.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.SuspendResumeUI;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class DownloadCancelMonitorUtil {
	private static final Logger log = Logger.getLogger(DownloadCancelMonitorUtil.class, ComIbmCicCommonCorePlugin.getDefault());

	public static IHasIsCanceled getDownloadCancelMonitor() {
		IHasIsCanceled cancelMonitor = SuspendResumeUI.INSTANCE.getUI().getCancelMonitor();
		return cancelMonitor;
	}

	public static IHasIsCanceled getDownloadCancelMonitorNotNull() {
		IHasIsCanceled cancelMonitor = getDownloadCancelMonitor();
		if (cancelMonitor == null) {
			// With no monitor installed, the shared null-object monitor is used, so callers can
			// call isCanceled without a null check.
			cancelMonitor = NullHasIsCanceledMonitor.INSTANCE;
		}
		return cancelMonitor;
	}

	public static boolean isDownloadCanceled() {
		IHasIsCanceled cancelMonitor = getDownloadCancelMonitorNotNull();
		return cancelMonitor.isCanceled();
	}

	public static IProgressMonitor wrapWithDownloadCancelMonitor(IProgressMonitor monitor) {
		IHasIsCanceled downloadCancelMonitor = getDownloadCancelMonitor();
		// The branch is chosen once, when wrapping, so installing or removing a monitor later does
		// not change which wrapper was returned.
		if (downloadCancelMonitor != null) {
			return new ProgressMonitorWrapper(monitor) {
				public boolean isCanceled() {
					// The wrapped monitor's own cancel flag is ignored here, and the download
					// monitor is fetched again on each call.
					boolean b = isDownloadCanceled();
					// The new Throwable only records the caller's stack in the debug log.
					log.debug("Checked download cancel monitor {0} isCanceled={1} from {2}.", getDownloadCancelMonitor(), Boolean.valueOf(b), new Throwable()); //$NON-NLS-1$
					return b;
				}
			};
		} else {
			return new ProgressMonitorWrapper(monitor) {
				public boolean isCanceled() {
					boolean b = super.isCanceled();
					log.debug("Checked monitor.isCanceled={0} from {1}.", Boolean.valueOf(b), new Throwable()); //$NON-NLS-1$
					return b;
				}
			};
		}

	}
}
