/*
 * Wraps an Eclipse Status with a uid, an explanation and a user action. It keeps the raw message
 * and its arguments next to the bound text that Status holds. Construction binds the message once;
 * the getters then return what was stored, and the is* tests delegate to Status.matches. The
 * static report walks a status tree through StatusUtil and an OutputFormatter, and it never reads
 * the extra fields directly.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.internal.NLS;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A status with serviceability data: the uid, explanation and user action of its message. The
 * original message (the NLS message field) and its arguments are kept, so the status can be
 * rebuilt or translated again; {@link #getMessage()} gives the message with the arguments bound.
 * 
 * @see AbstractStatuses
 */
public class CicStatus extends Status implements ICicStatus {

	/**
	 * These three serviceability fields are stored as given, null included; nothing in this class
	 * checks or fills them in.
	 */
	private final String uid;
	private final String explanation;
	private final String userAction;
	private final String origMessage;
	private final Object[] messageArgs;

	public CicStatus(String pluginId, int severity, int code, String uid, String explanation, String userAction, Throwable exception, String msg, Object... args) {
		// bindMessage is static because it has to run before the super constructor. Status
		// therefore holds the bound text, while origMessage keeps the pattern.
		super(severity, pluginId, code, bindMessage(msg, args), exception);
		this.uid = uid;
		this.explanation = explanation;
		this.userAction = userAction;
		// Null message and null args are normalised so these getters never return null. The args
		// array is stored as passed, not copied.
		this.origMessage = msg == null ? "" : msg; //$NON-NLS-1$
		this.messageArgs = args == null ? new Object[0] : args;
	}

	/**
	 * Binds the arguments into the message. A message without arguments is used as it is, so
	 * texts that are not NLS patterns (exception messages, file names) stay unchanged.
	 */
	static String bindMessage(String msg, Object[] args) {
		if (msg == null) {
			return ""; //$NON-NLS-1$
		}
		// Without arguments the text is not run through NLS, so a message such as "cannot read
		// {0}" keeps its braces literally.
		if (args == null || args.length == 0) {
			return msg;
		}
		return NLS.bind(msg, args);
	}

	public String getUid() {
		return this.uid;
	}

	public String getExplanation() {
		return this.explanation;
	}

	public String getUserAction() {
		return this.userAction;
	}

	public String getOrigMessage() {
		return this.origMessage;
	}

	public Object[] getMessageArgs() {
		return this.messageArgs;
	}

	public boolean isCancel() {
		return matches(IStatus.CANCEL);
	}

	public boolean isError() {
		return matches(IStatus.ERROR);
	}

	public boolean isErrorOrCancel() {
		// Status.matches tests the severity against the mask bitwise, so this is true for either
		// ERROR or CANCEL.
		return matches(IStatus.ERROR | IStatus.CANCEL);
	}

	public boolean isWarning() {
		return matches(IStatus.WARNING);
	}

	public boolean isInfo() {
		return matches(IStatus.INFO);
	}

	/**
	 * Lowers an ERROR severity to WARNING.
	 */
	void mapErrorToWarning() {
		// Only ERROR is changed; CANCEL, INFO and OK keep their severity.
		if (getSeverity() == IStatus.ERROR) {
			setSeverity(IStatus.WARNING);
		}
	}

	/**
	 * Appends a report of the children of the status, one line per child with its severity, uid
	 * and message, followed by its exception; the children of each child are indented one level
	 * deeper. A child with no message and no exception (a multi-status that only groups others)
	 * gets no line: its children are reported in its place.
	 * 
	 * @param of
	 *            the formatter to append to
	 * @param status
	 *            the status whose children are reported
	 * @return the formatter
	 */
	public static OutputFormatter getStatusChildrenReport(OutputFormatter of, IStatus status) {
		for (IStatus child : status.getChildren()) {
			// A pure grouping node is skipped, but it still recurses, so its children appear at
			// the current indent level rather than one deeper.
			if (child.getMessage().length() == 0 && child.getException() == null) {
				getStatusChildrenReport(of, child);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// Example line: "ERROR: ID1 copy failed", or "ERROR: copy failed" when StatusUtil
			// finds no uid.
			line.append(StatusUtil.severityToString(child.getSeverity())).append(':');
			String uid = StatusUtil.getUid(child);
			if (uid != null) {
				line.append(' ').append(uid);
			}
			line.append(' ').append(child.getMessage());
			of.appendTnl(line.toString());
			// The exception line and the child's own children are written one tab in; decTab
			// restores the level for the next sibling.
			of.incTab();
			if (child.getException() != null) {
				of.appendTnl(child.getException().toString());
			}
			getStatusChildrenReport(of, child);
			of.decTab();
		}
		return of;
	}
}
