/*
 * Builds statuses of any severity through the shared Statuses.ST factory; getError is the shortcut
 * for error severity.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.core.runtime.IStatus;

/**
 * Builds statuses of this plug-in.
 */
public class StatusUtil {

	public static IStatus getError(int code, String msg, Throwable e) {
		return getStatus(IStatus.ERROR, code, msg, e);
	}

	public static IStatus getStatus(int severity, int code, String msg, Throwable e) {
		// The factory takes the exception before the message, the reverse of the parameter order
		// of these methods.
		return Statuses.ST.createStatus(severity, code, e, msg);
	}
}
