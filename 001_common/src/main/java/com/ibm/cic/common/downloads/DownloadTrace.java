/*
 * Groups the download-related trace channels in one place. Each channel is a static field created
 * once at class initialization and bound to one debug option of the common core plugin. Code
 * elsewhere reaches these fields directly to emit trace output.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDateTrace;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreHeartBeat;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.logging.Logger;

public class DownloadTrace {
	
	public final static CicCommonCoreTrace traceIssues = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.DOWNLOAD_HANDLER_DOWNLOADS_ISSUES);
	/**
	 * The two date traces, happy-path and heart beat, are each built with their own heartbeat
	 * object. Both get the same 10000L argument, so neither shares a heartbeat instance with the
	 * other.
	 */
	public final static CicCommonCoreDateTrace traceHappy = new CicCommonCoreDateTrace(ComIbmCicCommonCorePlugin.getDefault(), new CicCommonCoreHeartBeat(10000L), CicCommonCoreDebugOptions.DOWNLOAD_HANDLER_DOWNLOADS_HAPPY);
	public final static CicCommonCoreTrace traceProxySettings = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.DOWNLOAD_HANDLER_DOWNLOADS_PROXY_SETTINGS);
	public final static CicCommonCoreTrace traceMcpLease = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.MCP_LEASE_RETURN);
	public final static CicCommonCoreTrace traceMcpConnect = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.MCP_CREATE_DISCONNECT);
	
	public final static CicCommonCoreDateTrace traceHeartBeat = new CicCommonCoreDateTrace(ComIbmCicCommonCorePlugin.getDefault(), new CicCommonCoreHeartBeat(10000L), CicCommonCoreDebugOptions.DOWNLOAD_HANDLER_HEART_BEAT);
	
    /**
     * Unlike the other fields, this is a plain Logger obtained through the threading debug option
     * rather than a trace wrapper.
     */
    public static final Logger traceThreads = Logger.getLoggerUsingDebug(CicCommonCoreDebugOptions.DOWNLOAD_THREADING); 
}
