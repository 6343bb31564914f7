/*
 * Defines this plugin's debug-option keys as strings, each made by appending a slash path to the
 * plugin id so it can be looked up as an Eclipse debug option. What each switch does is decided
 * wherever the key is read.
 */
package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

/**
 * Constants for the debug options of this plugin.
 */
public interface CicCommonCoreDebugOptions {
	/**
	 * Interface fields are implicitly public, static and final, so this one is public too. It is
	 * computed once, when the interface is first initialized, from getPluginId.
	 */
	static final String PLUGIN_ID = ComIbmCicCommonCorePlugin.getPluginId();
	public static final String DEBUG = PLUGIN_ID + "/debug"; //$NON-NLS-1$
	/**
	 * The method and exception suffixes here match those that CicCommonCorePluginTrace appends to
	 * a bundle's symbolic name, so for this plugin they name the same options.
	 */
	public static final String EXCEPTIONS_CATCHING = PLUGIN_ID + "/debug/exceptions/catching"; //$NON-NLS-1$
	public static final String EXCEPTIONS_THROWING = PLUGIN_ID + "/debug/exceptions/throwing"; //$NON-NLS-1$
	public static final String METHODS_ENTERING = PLUGIN_ID + "/debug/methods/entering"; //$NON-NLS-1$
	public static final String METHODS_EXITING = PLUGIN_ID + "/debug/methods/exiting"; //$NON-NLS-1$
	
	
	public static final String DOWNLOAD_HANDLER_MANAGEMENT = PLUGIN_ID + "/debug/downloadHandler/management"; //$NON-NLS-1$
	public static final String DOWNLOAD_HANDLER_DOWNLOADS_HAPPY = PLUGIN_ID + "/debug/downloads/happy"; //$NON-NLS-1$
	public static final String DOWNLOAD_HANDLER_DOWNLOADS_PROXY_SETTINGS = PLUGIN_ID + "/debug/downloads/proxySettings"; //$NON-NLS-1$
	/**
	 * This key is the parent path of the happy, proxySettings, heartbeat and threads download
	 * keys.
	 */
	public static final String DOWNLOAD_HANDLER_DOWNLOADS_ISSUES = PLUGIN_ID + "/debug/downloads"; //$NON-NLS-1$
	public static final String MCP_LEASE_RETURN = PLUGIN_ID + "/debug/managedConnectionPool/leaseReturn"; //$NON-NLS-1$
	public static final String MCP_CREATE_DISCONNECT = PLUGIN_ID + "/debug/managedConnectionPool/createDisconnect";

	public static final String DOWNLOAD_HANDLER_HEART_BEAT = PLUGIN_ID + "/debug/downloads/heartbeat"; //$NON-NLS-1$
	public static final String DOWNLOAD_THREADING = PLUGIN_ID + "/debug/downloads/threads"; //$NON-NLS-1$

	public static final String REPOSITORY_EVENT_SEND = PLUGIN_ID + "/debug/RepositoryEvents/send";
	public static final String REPOSITORY_EVENT_RECEIVE = PLUGIN_ID + "/debug/RepositoryEvents/receive";
	public static final String REPOSITORY_DUPLICATE_GET_ARTIFACT_FILES = PLUGIN_ID + "/debug/Repository/duplicateGetArtifactFiles";

	public static final String VOLUME_REPOSITORY_ASSUME_DISKS_AVAILABLE = PLUGIN_ID + "/debug/VolumeRepository/assumeAllDisksAvailable";

	public static final String DEBUG_PROGRESS_VERIFICATION = PLUGIN_ID + "/debug/progress/verification";
	public static final String DEBUG_PROGRESS_DOWNLOAD = PLUGIN_ID + "/debug/progress/download";
	public static final String DEBUG_SUSPEND_RESUME = PLUGIN_ID + "/debug/suspendResume";
}
