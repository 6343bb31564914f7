/*
 * Wraps a progress monitor and forwards everything except task names: beginTask keeps the total
 * work but uses an empty name, and setTaskName is dropped.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Passes progress on to the wrapped monitor, but not the task names, so the caller's task name
 * stays shown while a called operation reports its work.
 */
public class NoTaskNameProgressMonitor extends ProgressMonitorWrapper {

	public NoTaskNameProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public void beginTask(String name, int totalWork) {
		// The total work is still passed on, so the units reported to worked() keep their scale.
		super.beginTask("", totalWork); //$NON-NLS-1$
	}

	@Override
	public void setTaskName(String name) {
		// the task name is not passed on
	}
}
