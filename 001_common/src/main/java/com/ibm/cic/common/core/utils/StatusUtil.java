package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class StatusUtil {

    /**
     * check if status matches ERROR or CANCEL
     * @param status
     * @return Returns true if status matches ERROR or CANCEL
     */
	public static boolean isErrorOrCancel(IStatus status) {
		return isError(status) || isCancel(status);
	}
	
	/**
	 * Checks of status is ERROR or WARNING
	 * @param status
	 * @return Return true if status matches ERROR or WARNING
	 */
	public static boolean isErrorOrWarning(IStatus status) {
		return isError(status) || isWarning(status);
	}
	
	
	/**
	 * if status is ERROR or CANCEL, throws CoreException and gives status as input to Constructor
	 * @param status
	 * @throws CoreException 
	 */
	public static void throwIfError(IStatus status) throws CoreException {
		if (isErrorOrCancel(status)) {
			throw new CoreException(status);
		}
	}

	/**
	 * @param status
	 * @return Returns true, if status equals IStatus.CANCEL
	 */
	public static boolean isCancel(IStatus status) {
		return status.matches(IStatus.CANCEL);
	}
	
	/**
	 * @param status
	 * @return Returns true, if status equals IStatus.ERROR
	 */
	public static boolean isError(IStatus status) {
		return status.matches(IStatus.ERROR);
	}

	/**
	 * @param status
	 * @return Returns true, if status equals IStatus.WARNING
	 */
	public static boolean isWarning(IStatus status) {
		return status.matches(IStatus.WARNING);
	}
	
	
	public static String getUid(IStatus s) {
		return s instanceof ICicStatus ? ((ICicStatus) s).getUid() : null;
	}
	public static String getExplanation(IStatus s) {
		return s instanceof ICicStatus ? ((ICicStatus) s).getExplanation() : null;
	}
	public static String getUserAction(IStatus s) {
		return s instanceof ICicStatus ? ((ICicStatus) s).getUserAction() : null;
	}
	
	public static IStatus newStatusKeepOldChildren(IStatus oldStatus, IStatus newStatus) {
		// Returns newStatus itself when oldStatus has no children, so the result is a
		// CicMultiStatus only when old children exist to carry over.
		IStatus[] priorChildren = oldStatus.getChildren();
		IStatus[] children = null;

		if (priorChildren.length == 0) {
			return newStatus;
		}

		IStatus[] newChildren = newStatus.getChildren();
		if (newChildren.length == 0) {
			children = priorChildren;
		} else {
			// Old children come first, then new ones. For 2 old and 3 new children the result
			// holds 5, in that order, with no duplicate check.
			ArrayList all = new ArrayList(priorChildren.length + newChildren.length);
			all.addAll(Arrays.asList(priorChildren));
			all.addAll(Arrays.asList(newChildren));
			children = (IStatus[]) all.toArray(new IStatus[all.size()]);
		}

		// Only the children come from oldStatus. Plugin, severity, code, exception and message are
		// all taken from newStatus.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(newStatus.getPlugin(), newStatus.getSeverity(), newStatus.getCode(), children,
						newStatus.getException(), newStatus.getMessage());
		return ms;
	}
	
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public static IStatus getError(String msg) {
		return Statuses.ERROR.get(msg);
	}

	
	/**
	 * if status is a multiStatus, and has exactly one child, return that child
	 * @param status
	 * @return single Status
	 */
	public static IStatus toSingleStatus(IStatus status) {
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			if (children.length == 1) {
				return children[0];
			}
		}
		return status;
	}

	
	/**
	 * fix a MultiStatus with no message: a single child is returned instead,
	 * several children get a generic message matching the severity
	 * @param status
	 * @return the single child, the status with a message set, or status itself
	 */
	public static IStatus fixMultiStatusNoMsgProblem(IStatus status) {
		String message = status.getMessage();
		// Only a multi-status with a null or empty message is touched. Any status that already has
		// a message is returned unchanged.
		if (status.isMultiStatus() && (message == null || message.length() == 0)) {
			IStatus[] children = status.getChildren();
			if (children.length == 1) {
				return children[0];
			} else if (children.length > 1 && status instanceof CicMultiStatus) {
				CicMultiStatus return_status = (CicMultiStatus) status;
				// A CANCEL severity also gets the MultipleErrors text. An OK severity matches no
				// branch and keeps its empty message.
				if (StatusUtil.isErrorOrCancel(status)) {
					return_status.setMessage(Messages.MultipleErrors);
				} else if (status.matches(IStatus.WARNING)) {
					return_status.setMessage(Messages.MultipleWarnings);
				} else if (status.matches(IStatus.INFO)) {
					return_status.setMessage(Messages.MultipleInformations);
				}
				
				return return_status;
			}
		}
		return status;
	}

	/**
	 * converts status in a CicStatus. If status itself already is a CicStatus, 
	 * it will return status transparently, else it will create a new Status depending on the type of status 
	 * @param status
	 * @return a ICicStatus
	 */
	public static ICicStatus convertToCicStatus(IStatus status) {
		if (status instanceof ICicStatus) {
			return (ICicStatus) status;
		}
		// A plain multi-status goes through its own factory method, so that its children are not
		// lost in the conversion.
		if (status.isMultiStatus()) {
			return Statuses.ST.createMultiStatusFromStatus(status);
		} else {
			return Statuses.ST.createStatus(status, status.getMessage());
		}
	}

	/**
	 * translates a Severity-Level to a String
	 * @param severity
	 * @return String
	 */
	public static String severityToString(int severity) {
		switch (severity) {
			case IStatus.OK :
				return "OK"; //$NON-NLS-1$
			case IStatus.INFO :
				return "INFO"; //$NON-NLS-1$
			case IStatus.WARNING :
				return "WARNING"; //$NON-NLS-1$
			case IStatus.ERROR :
				return "ERROR"; //$NON-NLS-1$
			case IStatus.CANCEL :
				return "CANCEL"; //$NON-NLS-1$
		}
		// Any value outside the five known severities is still shown, with its number, e.g.
		// "severity=3".
		return "severity=" + severity; //$NON-NLS-1$
	}

	/**
	 * returns String-representation of a status 
	 * @param status
	 * @return String representation of status
	 */
	public static String toString(IStatus status) {
		StringBuilder sb = new StringBuilder(256);
		toString(sb, 0, status);
		return sb.toString();
	}
	
	private static void toString(StringBuilder sb, int indent, IStatus status) {
		// Only the top-level status starts without a newline. Each child starts on a new line,
		// indented one level deeper than its parent.
		if (sb.length() > 0) {
			appendNewline(sb, indent);
		}
		indent++;
		sb.append(severityToString(status.getSeverity())).append(':');
		
		String uid = null;
		String explanation = null;
		String userAction = null;
		if (status instanceof ICicStatus) {
			ICicStatus cicStatus = (ICicStatus) status;
			uid = cicStatus.getUid();
			explanation = cicStatus.getExplanation();
			userAction = cicStatus.getUserAction();
			if (uid != null) {
				sb.append(' ').append(uid);
			}
		}
		
		int code = status.getCode();
		// Codes 0, 1 and -1 are left out of the text. Any other code is written, e.g. " code=42".
		if (code != 0 && code != 1 && code != -1) {
			sb.append(" code=").append(code);
		}
		
		// The message has no label, so a one-line message follows the severity and uid on the same
		// line.
		appendMultiline(sb, indent, null, status.getMessage());
		appendMultiline(sb, indent, "exception", status.getException());
		appendMultiline(sb, indent, "explanation", explanation);
		appendMultiline(sb, indent, "userAction", userAction);
		
		for (IStatus child : status.getChildren()) {
			toString(sb, indent, child);
		}
	}
	
	private static StringBuilder appendMultiline(StringBuilder sb, int indent, String label, Object object) {
		if (object != null) {
			if (label != null) {
				appendNewline(sb, indent).append(label).append(':');
			}
			String string = object.toString();
			// Text with line breaks is split into indented lines. The split also removes the
			// carriage returns before each newline, so CRLF text gives no stray '\r'.
			if (string.indexOf('\n') >= 0) {
				String[] lines = string.split("\\r*\\n"); //$NON-NLS-1$
				for (String line : lines) {
					appendNewline(sb, indent + 1).append(line);
				}
			} else {
				sb.append(' ').append(string);
			}
		}
		return sb;
	}
	
	private static StringBuilder appendNewline(StringBuilder sb, int indent) {
		sb.append('\n');
		for (int i = 0; i < indent; i++) {
			sb.append("  "); //$NON-NLS-1$
		}
		return sb;
	}
	
	/**
	 * Both quote styles are accepted for href. The lazy groups keep several anchors in one label
	 * separate.
	 */
	final private static Pattern XMLAnchorPattern = Pattern.compile("<a\\b[^>]*\\bhref=['\"](.*?)['\"][^>]*>(.*?)</a\\s*>"); // matches only well-formed XML anchors //$NON-NLS-$ //$NON-NLS-$
	
	public static String combineAnchors(String label) {
		if (label == null || !hasAnchor(label)) {
			return label;
		}		
		
		Matcher regexMatcher = XMLAnchorPattern.matcher(label);
		// Each anchor becomes its text followed by its target in parentheses, e.g. <a
		// href='x'>see</a> becomes "see (x)".
		return regexMatcher.replaceAll("$2 ($1)"); //$NON-NLS-1$		
		
	}

	/**
	 * DOTALL lets the anchor text run over line breaks. An opening tag with no closing "</a>" is
	 * left in the text.
	 */
	private final static Pattern anchorPattern = Pattern.compile("<a[^>]*?>(.*?)</a>", Pattern.DOTALL); //$NON-NLS-1$
	public static String stripAnchors(String messageString) {
		if (messageString == null || !hasAnchor(messageString)) {
			return messageString;
		}
		
		StringBuffer resultBuffer = new StringBuffer(messageString.length());
		int lastPos = 0;
		Matcher regexMatcher = anchorPattern.matcher(messageString);
		while (regexMatcher.find()) {
			resultBuffer.append(messageString.substring(lastPos, regexMatcher.start()));
			resultBuffer.append(regexMatcher.group(1));
			lastPos = regexMatcher.end();
		}
		resultBuffer.append(messageString.substring(lastPos));
		return resultBuffer.toString();
	}

	public static boolean hasAnchor(String messageString) {
		// Only "<a " followed by a space counts as an anchor. "<a>" or "<a\thref" is not found, so
		// both anchor methods leave such text unchanged.
		if (messageString != null && messageString.indexOf("<a ") >= 0) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public static boolean hasAnchor(IStatus status) {
		// A multi-status is checked only through its children, and its own message is ignored. One
		// child with an anchor is enough.
		if (status.isMultiStatus()) {
			IStatus[] stati = status.getChildren();
			for (IStatus s : stati) {
				if (hasAnchor(s)) {
					return true;
				}
			}
			
			return false;
		}
		
		return hasAnchor(status.getMessage());
	}
	
}
