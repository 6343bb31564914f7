/*
 * A MultiStatus that also carries a message id, explanation, user action, and the unformatted
 * message with its arguments. The constructor formats the message through CicStatus.bindMessage,
 * adds the children, and then raises the severity to the requested one if that is higher.
 * mapErrorToWarning walks the tree and lowers errors to warnings.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * A multi-status with serviceability data (see {@link CicStatus}). Its severity is the highest of
 * the severity it is created with and the severities of its children.
 * 
 * @see AbstractStatuses#createMultiStatus(String, int, int, IStatus[], Throwable, String, Object...)
 */
public class CicMultiStatus extends org.eclipse.core.runtime.MultiStatus implements ICicStatus {

	private final String uid;
	private final String explanation;
	private final String userAction;
	private String origMessage;
	private Object[] messageArgs;

	public CicMultiStatus(String plugin, int severity, int code, String uid, String explanation, String userAction, IStatus[] children, Throwable exception, String msg, Object[] args) {
		// The super constructor takes no severity, so the requested severity is applied below,
		// after the children have been added.
		super(plugin, code, CicStatus.bindMessage(msg, args), exception);
		this.uid = uid;
		this.explanation = explanation;
		this.userAction = userAction;
		// The original message and the arguments are never null; an empty string and an empty
		// array take their place.
		this.origMessage = msg == null ? "" : msg; //$NON-NLS-1$
		this.messageArgs = args == null ? new Object[0] : args;
		if (children != null) {
			for (IStatus child : children) {
				add(child);
			}
		}
		// Severity only goes up: requested WARNING with an ERROR child stays ERROR, while
		// requested ERROR with only INFO children becomes ERROR.
		if (severity > getSeverity()) {
			setSeverity(severity);
		}
	}

	/**
	 * Replaces the message; the new text is also the original message, with no arguments.
	 */
	@Override
	public void setMessage(String message) {
		super.setMessage(message);
		this.origMessage = message == null ? "" : message; //$NON-NLS-1$
		// The arguments are cleared because the new message is already final text.
		this.messageArgs = new Object[0];
	}

	@Override
	public void setCode(int code) {
		super.setCode(code);
	}

	/**
	 * Sets the severity to CANCEL.
	 */
	public void setCanceled() {
		// Overwrites any current severity, ERROR included.
		setSeverity(IStatus.CANCEL);
	}

	/**
	 * Lowers ERROR to WARNING in this status and in the children built here (CicStatus and
	 * CicMultiStatus), so errors are reported as warnings.
	 */
	public void mapErrorToWarning() {
		for (IStatus child : getChildren()) {
			// Children of other status types keep their severity.
			if (child instanceof CicMultiStatus) {
				((CicMultiStatus) child).mapErrorToWarning();
			} else if (child instanceof CicStatus) {
				((CicStatus) child).mapErrorToWarning();
			}
		}
		// The children are handled first, and this status's own severity is then lowered directly;
		// for example, ERROR becomes WARNING, while CANCEL stays CANCEL.
		if (getSeverity() == IStatus.ERROR) {
			setSeverity(IStatus.WARNING);
		}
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
		// matches is true if the severity has any of the given bits, so either ERROR or CANCEL is
		// enough.
		return matches(IStatus.ERROR | IStatus.CANCEL);
	}

	public boolean isWarning() {
		return matches(IStatus.WARNING);
	}

	public boolean isInfo() {
		return matches(IStatus.INFO);
	}
}
