/*
 * Presents another status under a new message. Every other IStatus getter forwards to the wrapped
 * status, so severity, code, children, plug-in and exception always match it.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.utils.IWrappedStatus;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that shows another status under its own message: everything but the message is that
 * of the wrapped status.
 */
public abstract class AbstractWrappedStatus implements IWrappedStatus {

	private final IStatus wrapped;
	private final String message;

	public AbstractWrappedStatus(IStatus wrapped, String message) {
		this.wrapped = wrapped;
		this.message = message;
	}

	public IStatus getWrappedStatus() {
		return wrapped;
	}

	public IStatus[] getChildren() {
		return wrapped.getChildren();
	}

	public int getCode() {
		return wrapped.getCode();
	}

	public Throwable getException() {
		return wrapped.getException();
	}

	public String getMessage() {
		return message;
	}

	public String getPlugin() {
		return wrapped.getPlugin();
	}

	public int getSeverity() {
		return wrapped.getSeverity();
	}

	public boolean isMultiStatus() {
		return wrapped.isMultiStatus();
	}

	/**
	 * Both checks go through getSeverity, so a subclass that overrides it changes them too.
	 */
	public boolean isOK() {
		return getSeverity() == IStatus.OK;
	}

	/**
	 * severityMask is a bit set; for example, IStatus.WARNING | IStatus.ERROR matches either
	 * severity.
	 */
	public boolean matches(int severityMask) {
		return (getSeverity() & severityMask) != 0;
	}
}
