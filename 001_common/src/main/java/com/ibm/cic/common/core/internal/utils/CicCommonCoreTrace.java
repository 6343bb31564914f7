/*
 * Sends trace lines to a Logger chosen by a debug option name and decides once, at construction,
 * whether tracing is on. Every constructor ends in the two-argument one, which takes the option as
 * given; the others build it from a plug-in's symbolic name plus /debug. println writes only when
 * enabled is set, and the variable-argument form formats the message only in that case.
 */
package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;

/**
 * Trace switched on by a debug option, e.g. <code>com.ibm.cic.common.core/debug/downloads</code>
 * in the <code>.options</code> of the platform, or by the same name set to <code>true</code> in
 * <code>log.properties</code>. The lines go to the debug log of the logger named after the
 * option.
 */
public class CicCommonCoreTrace {

	private static final String DEBUG_OPTION = "/debug"; //$NON-NLS-1$

	/** True if the option is on; test it before building trace text. */
	public final boolean enabled;

	/** Logger named after the option. */
	protected final Logger log;

	/**
	 * Trace for the option <code>&lt;plugin id&gt;/debug</code>.
	 * 
	 * @param plugin may be null, then this plug-in's id is used
	 */
	public CicCommonCoreTrace(Plugin plugin) {
		// With a null plugin, the id comes from ComIbmCicCommonCorePlugin; e.g. symbolic name x
		// gives the option x/debug.
		this(plugin, getPluginId(plugin) + DEBUG_OPTION);
	}

	/**
	 * Trace for the given option.
	 * 
	 * @param plugin may be null (plug-in not started)
	 * @param option full name of the debug option
	 */
	public CicCommonCoreTrace(Plugin plugin, String option) {
		log = Logger.getLoggerUsingDebug(option);
		// enabled is final, so a change to the logger's debug level after construction does not
		// switch this trace on or off.
		enabled = log.isDebugLoggable();
	}

	/**
	 * Trace for the option <code>&lt;symbolic name&gt;/debug</code>.
	 */
	public CicCommonCoreTrace(String pluginSymbolicName) {
		this(null, pluginSymbolicName + DEBUG_OPTION);
	}

	private static String getPluginId(Plugin plugin) {
		return plugin != null ? plugin.getBundle().getSymbolicName() : ComIbmCicCommonCorePlugin.getPluginId();
	}

	/**
	 * @return the logger the trace writes to
	 */
	public Logger getLog() {
		return log;
	}

	/**
	 * Write a trace line if the trace is enabled.
	 */
	public void println(String msg) {
		if (enabled) {
			log.debug(msg);
		}
	}

	/**
	 * Write a trace line, the arguments bound into the message as by
	 * {@link NLS#bind(String, Object[])}, if the trace is enabled.
	 */
	public void println(String msg, Object... args) {
		if (enabled) {
			// NLS.bind runs only when tracing is on, so a disabled trace costs no formatting.
			println(NLS.bind(msg, args));
		}
	}
}
