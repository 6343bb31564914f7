/*
 * Declares a factory of statuses of one severity, with overloads that add a code, a cause or
 * children; every overload takes the NLS message and its arguments last, and returns an ICicStatus
 * or a CicMultiStatus.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * Creates statuses of one fixed severity. The message is an NLS message field; its uid,
 * explanation and user action are filled in from the messages class it was registered with.
 * 
 * @see AbstractStatuses
 */
public interface IStatusFactory {

	/**
	 * Takes only the message and its arguments; the code, cause and children are left to the
	 * factory.
	 */
	public ICicStatus get(String msg, Object... args);

	public ICicStatus get(int code, String msg, Object... args);

	public ICicStatus get(Throwable exception, String msg, Object... args);

	public ICicStatus get(int code, Throwable exception, String msg, Object... args);

	/**
	 * A multi-status with code 0, no children and an empty message.
	 */
	public CicMultiStatus getMultiStatus();

	public CicMultiStatus getMultiStatus(String msg, Object... args);

	public CicMultiStatus getMultiStatus(IStatus[] children, String msg, Object... args);

	public CicMultiStatus getMultiStatus(int code, IStatus[] children, String msg, Object... args);

	/**
	 * Takes every part a multi-status can be given: code, children, cause, message and its
	 * arguments.
	 */
	public CicMultiStatus getMultiStatus(int code, IStatus[] children, Throwable exception, String msg, Object... args);
}
