/*
 * Wraps a progress monitor and drops every progress report, so only the calls it does not
 * override, such as cancellation checks, reach the wrapped monitor.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Passes only cancellation on to the wrapped monitor: the work of one record is not shown, since
 * the progress of the whole operation is reported elsewhere.
 */
public class CancelOnlyMonitor extends ProgressMonitorWrapper {

	public CancelOnlyMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	/**
	 * Dropping beginTask and done together leaves the wrapped monitor's task as it was.
	 */
	@Override
	public void beginTask(String name, int totalWork) {
		// not shown
	}

	@Override
	public void done() {
		// not shown
	}

	@Override
	public void internalWorked(double work) {
		// not shown
	}

	@Override
	public void setTaskName(String name) {
		// not shown
	}

	@Override
	public void subTask(String name) {
		// not shown
	}

	@Override
	public void worked(int work) {
		// not shown
	}
}
