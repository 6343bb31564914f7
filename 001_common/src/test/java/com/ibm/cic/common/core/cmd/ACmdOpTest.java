/*
 * Checks what ACmdOp.execute prints around a command's result by sending System.out and System.err
 * to in-memory buffers for each test. The nested Op returns a fixed status through done and
 * reports a fixed query flag. With it one test runs a non-query success, a non-query failure and a
 * query in turn, clearing the output buffer between them.
 */
package com.ibm.cic.common.core.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.cic.common.core.internal.Messages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A command reports its result: a success or failure line on the output for commands that
 * change something, nothing for queries, and the problems of a failed status on the error output.
 */
public class ACmdOpTest {

	/**
	 * Saved in captureConsole and put back in restoreConsole, so later tests print to the real
	 * console again.
	 */
	private PrintStream oldOut, oldErr;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void captureConsole() {
		oldOut = System.out;
		oldErr = System.err;
		// Autoflush is on, so each printed line reaches the buffer before an assertion reads it.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	private static class Op extends ACmdOp {
		private final IStatus result;
		private final boolean query;

		Op(IStatus result, boolean query) {
			super(new TestCmdLine());
			this.result = result;
			this.query = query;
		}

		@Override
		protected boolean isQuery() {
			return query;
		}

		@Override
		protected IStatus doExecute(IProgressMonitor pm) {
			// done receives the configured status, and the test checks that execute returns that
			// same object.
			return done(result);
		}
	}

	@Test
	public void reportsSuccessAndFailure() {
		IStatus ok = Status.OK_STATUS;
		assertSame(ok, new Op(ok, false).execute(new NullProgressMonitor()));
		assertEquals(Messages.CmdUtils_completeSuccess + System.getProperty("line.separator"), out.toString()); //$NON-NLS-1$
		assertEquals("", err.toString()); //$NON-NLS-1$

		// Only out is cleared here; err is still empty after the success case, so the error line
		// can be compared exactly after the failure.
		out.reset();
		IStatus failed = new Status(IStatus.ERROR, "test", "Disk full"); //$NON-NLS-1$ //$NON-NLS-2$
		new Op(failed, false).execute(new NullProgressMonitor());
		assertEquals(Messages.CmdUtils_failedToComplete + System.getProperty("line.separator"), out.toString()); //$NON-NLS-1$
		// The failed status's message is written to err after the error label, a colon and a
		// space: "Disk full" becomes the label + ": Disk full" + line separator.
		assertEquals(Messages.CmdUtils_error + ": Disk full" + System.getProperty("line.separator"), err.toString()); //$NON-NLS-1$ //$NON-NLS-2$

		out.reset();
		// A query prints no completion line, even on success; err is not checked for this case.
		new Op(ok, true).execute(new NullProgressMonitor());
		assertEquals("", out.toString()); //$NON-NLS-1$
	}
}
