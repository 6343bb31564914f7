/*
 * Formats a status tree as text for detail views, and matches offerings or fixes by id and
 * optional version. populateDetailArea writes the lines of one status. It then recurses into a
 * nested CoreException's status and into the children, one indent level deeper.
 */
package com.ibm.cic.common.core.sharedUI;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.utils.OutputFormatter;
import com.ibm.cic.common.core.utils.StatusUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

/**
 * Helpers shared by the user interfaces for showing statuses.
 */
public class CommonSharedUIUtils {

	/**
	 * Writes the details of a status: its message, message id, explanation and user action, its
	 * exception, then the status of a CoreException and the children, each one level deeper.
	 */
	public static void populateDetailArea(IStatus a_status, OutputFormatter a_output) {
		String message = a_status.getMessage();
		if (message != null && message.length() > 0) {
			a_output.appendTnl(message);
		}
		// Each labeled line is left out when its value is null.
		appendLabeled(a_output, Messages.ErrorDlg_MessageID, StatusUtil.getUid(a_status));
		appendLabeled(a_output, Messages.ErrorDlg_Explanation, StatusUtil.getExplanation(a_status));
		appendLabeled(a_output, Messages.ErrorDlg_UserAction, StatusUtil.getUserAction(a_status));

		Throwable t = a_status.getException();
		if (t != null) {
			a_output.appendTnl(t.toString());
		}

		// The indent is raised once for all nested statuses and lowered afterward, so each depth
		// is indented one step and the caller's level is restored.
		a_output.incTab();
		if (t instanceof CoreException) {
			// A CoreException's status is printed before the children of this status.
			populateDetailArea(((CoreException) t).getStatus(), a_output);
		}
		for (IStatus child : a_status.getChildren()) {
			populateDetailArea(child, a_output);
		}
		a_output.decTab();
	}

	/**
	 * @return true if the status carries a message id
	 */
	public static boolean hasUID(IStatus a_status) {
		return StatusUtil.getUid(a_status) != null;
	}

	private static void appendLabeled(OutputFormatter a_output, String a_label, String a_value) {
		if (a_value != null) {
			a_output.appendTnl(a_label + ' ' + a_value);
		}
	}

	/**
	 * Tells whether an offering or fix has the given id and, when a version is given, that version.
	 */
	public static boolean offeringOrFixMatches(IOfferingOrFix offeringOrFix, String id, String version) {
		// The id must match exactly; a null id never matches, since equals(null) is false.
		if (!offeringOrFix.getIdentity().getId().equals(id))
			return false;
		// The version text is parsed by the OSGi Version class, so "1.0" equals "1.0.0", and
		// malformed text throws IllegalArgumentException.
		return version == null || offeringOrFix.getVersion().equals(new Version(version));
	}
}
