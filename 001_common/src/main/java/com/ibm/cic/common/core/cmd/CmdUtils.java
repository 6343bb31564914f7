/*
 * Stateless static helpers: a comparator for sorting commands, and two writers that turn an
 * IStatus into console lines.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.StatusUtil;

import java.io.PrintWriter;

import org.eclipse.core.runtime.IStatus;

/**
 * Helpers shared by the command line classes: the order of commands in the help and the report of
 * the outcome of a command.
 */
public class CmdUtils {

	private static final String INDENT = "  "; //$NON-NLS-1$

	/**
	 * Orders commands by id, ignoring case first. Only the same command compares as 0, since two
	 * commands cannot be registered under the same id.
	 */
	public static int compareCommands(CmdCommand a_cmd1, CmdCommand a_cmd2) {
		// Example: "-Abc" and "-abc" tie when case is ignored. compareTo then puts "-Abc" first,
		// because uppercase letters have lower char values.
		int result = a_cmd1.id().compareToIgnoreCase(a_cmd2.id());
		if (result == 0) {
			result = a_cmd1.id().compareTo(a_cmd2.id());
		}
		return result;
	}

	/**
	 * Prints a status that is not OK: errors and cancellations go to err, other severities to out.
	 * Each status with a message is printed on its own line with its severity, and its children
	 * follow indented.
	 */
	public static void reportNotOKResult(IStatus a_status, PrintWriter a_out, PrintWriter a_err) {
		// Only the severity of the top status picks the writer; its children follow it even when
		// their severities differ.
		PrintWriter writer = StatusUtil.isErrorOrCancel(a_status) ? a_err : a_out;
		printStatus(writer, a_status, ""); //$NON-NLS-1$
		writer.flush();
	}

	/**
	 * Prints whether the command completed. Nothing is printed in preview mode, since nothing
	 * was changed then. A warning still counts as success.
	 * 
	 * @param a_notPreview
	 *            false in preview mode
	 */
	public static void reportSuccessFailureToOutput(boolean a_notPreview, IStatus a_status, PrintWriter a_out) {
		if (!a_notPreview) {
			return;
		}
		if (StatusUtil.isErrorOrCancel(a_status)) {
			a_out.println(Messages.CmdUtils_failedToComplete);
		} else {
			a_out.println(Messages.CmdUtils_completeSuccess);
		}
		a_out.flush();
	}

	private static void printStatus(PrintWriter a_writer, IStatus a_status, String a_indent) {
		String message = a_status.getMessage();
		String childIndent = a_indent;
		// A status without a message is not printed, and its children keep the current indent, so
		// a multi-status with no message shows its children at its own level. Example: an ERROR
		// "Failed" with a WARNING child "Slow" prints the error label and "Failed", then, two
		// spaces in, the warning label and "Slow".
		if (message != null && message.length() > 0) {
			a_writer.println(a_indent + getSeverityLabel(a_status.getSeverity()) + ": " + message); //$NON-NLS-1$
			childIndent = a_indent + INDENT;
		}
		for (IStatus child : a_status.getChildren()) {
			printStatus(a_writer, child, childIndent);
		}
	}

	private static String getSeverityLabel(int a_severity) {
		switch (a_severity) {
		case IStatus.ERROR:
			return Messages.CmdUtils_error;
		case IStatus.WARNING:
			return Messages.CmdUtils_warning;
		case IStatus.INFO:
			return Messages.CmdUtils_information;
		case IStatus.CANCEL:
			return Messages.CmdUtils_cancel;
		// OK and any severity value not listed above share the OK label.
		default:
			return Messages.CmdUtils_ok;
		}
	}
}
