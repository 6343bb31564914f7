/*
 * Creates an OK CicMultiStatus of this plug-in with code 0 and an empty message, ready to collect
 * statuses through add.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * An empty OK multi-status of this plug-in, to which parse errors and other results are added;
 * the same as {@link AbstractStatuses#createMultiStatus()} of {@link Statuses#ST}.
 */
public class MultiStatus extends CicMultiStatus {

	public MultiStatus() {
		super(Statuses.pluginId, IStatus.OK, 0, null, null, null, null, null, "", new Object[0]); //$NON-NLS-1$
	}
}
