/*
 * Wraps a progress monitor so cancellation is reported only while the web UI session is alive.
 */
package com.ibm.cic.common.core.internal;

import com.ibm.cic.common.core.utils.JettyDataKeeper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class WebUiSafeProgressMonitor extends ProgressMonitorWrapper {

	public WebUiSafeProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public boolean isCanceled() {
		if (super.isCanceled()) {
			// After the session is destroyed, a cancel request reads as not cancelled.
			if (!JettyDataKeeper.INSTANCE.isUISessionDestroyed()) {
				return true;
			} else
				return false;
		}
		return false;
	}
}
