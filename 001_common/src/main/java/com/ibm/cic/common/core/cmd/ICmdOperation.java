package com.ibm.cic.common.core.cmd;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An operation run for a command given on the command line.
 */
public interface ICmdOperation {

	/**
	 * Runs the operation and reports its outcome.
	 */
	IStatus execute(IProgressMonitor monitor);

	/**
	 * @return true if the operation only shows what it would do
	 */
	boolean isPreview();

	/**
	 * @return true if the user is to be prompted before changes are made
	 */
	boolean shouldPrompt();
}
