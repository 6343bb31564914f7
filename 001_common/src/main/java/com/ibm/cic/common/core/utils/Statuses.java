/*
 * Holds one Statuses instance bound to this plugin's id and exposes its five severity factories as
 * constants for shared use.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

/**
 * @see org.eclipse.core.runtime.IStatus
 */
public class Statuses extends AbstractStatuses {
	/**
	 * plugin-id 
	 */
	public static final String pluginId = ComIbmCicCommonCorePlugin.getPluginId();

	
	/**
	 * Must stay below pluginId, because static fields initialize in text order and ST reads
	 * pluginId.
	 */
	public static final Statuses ST = new Statuses(pluginId);
	public static final IStatusFactory OK = ST.OK_STATUS;
	public static final IStatusFactory INFO = ST.INFO_STATUS;
	public static final IStatusFactory CANCEL = ST.CANCEL_STATUS;
	public static final IStatusFactory WARNING = ST.WARNING_STATUS;
	public static final IStatusFactory ERROR = ST.ERROR_STATUS;

	private Statuses(String pluginId) {
		super(pluginId);
	}
}
