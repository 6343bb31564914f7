/*
 * Base class for command operations that write to stdout and stderr through PrintWriters built
 * with the default encoding. Calling execute runs the subclass's doExecute and then reports the
 * result. That report is skipped for queries, and preview operations pass false to the shared
 * reporter.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.utils.Encodings;

import java.io.BufferedWriter;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

abstract public class ACmdOp implements ICmdOperation {

	protected final ACmdLine cl;
	protected final PrintWriter out;
	protected final PrintWriter err;

	public ACmdOp(ACmdLine cl) {
		this.cl = cl;

		// Autoflush is on, so each println reaches the console without an explicit flush.
		out = new PrintWriter(new BufferedWriter(
				Encodings.DEFAULT.writer(System.out)), true);
		err = new PrintWriter(new BufferedWriter(
				Encodings.DEFAULT.writer(System.err)), true);
	}

	/**
	 * A query command will returns data to the user, and won't do changes to
	 * the system.
	 */
	protected abstract boolean isQuery();

	protected abstract IStatus doExecute(IProgressMonitor pm);

	public boolean isPreview() {
		return false;
	}

	public IStatus execute(IProgressMonitor monitor) {
		IStatus result = doExecute(monitor);
		reportSuccessFailureToOutput(result, out);
		return result;
	}

	public boolean shouldPrompt() {
		return cl.containsCommand("-prompt");
	}

	/**
	 * Subclasses can wrap a result in done so that any non-OK status is printed before it is
	 * returned.
	 */
	protected IStatus done(IStatus result) {
		if (!result.isOK()) {
			CmdUtils.reportNotOKResult(result, out, err);
		}

		return result;
	}

	protected void reportSuccessFailureToOutput(IStatus result, PrintWriter outWriter) {
		if (isQuery()) {
			return;
		}
		CmdUtils.reportSuccessFailureToOutput(!isPreview(), result, outWriter);
	}
}
