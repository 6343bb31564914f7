package com.ibm.cic.common.core.internal.utils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.Plugin;

/**
 * This class uses the {@link CicCommonCoreHeartBeat} facility to optionally
 * emit long pauses between trace statements.  It also emits a timestamp
 * with each trace statement.
 */
public class CicCommonCoreDateTrace extends CicCommonCoreTrace {
	
	private final CicCommonCoreHeartBeat heartBeat;

	/**
	 * @param plugin
	 * @param heartBeat optional
	 */
	public CicCommonCoreDateTrace(Plugin plugin, CicCommonCoreHeartBeat heartBeat) {
		super (plugin);
		this.heartBeat = heartBeat;
	}
	
	/**
	 * @param plugin
	 * @param heartBeat optional
	 * @param option
	 */
	public CicCommonCoreDateTrace(Plugin plugin, CicCommonCoreHeartBeat heartBeat, String option) {
		super (plugin, option);
		this.heartBeat = heartBeat;
	}

	/**
	 * A fresh formatter is made per call because SimpleDateFormat is not thread-safe; on failure
	 * the raw millisecond clock is used.
	 */
	protected String getTimeStamp() {
		try {
			DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS"); //$NON-NLS-1$
			return formatter.format(new Date());
		} catch ( Exception e ) {
			return Long.toString(System.currentTimeMillis());
		}		
	}
	
	/**
	 * Passes an empty message, so only a due heartbeat line is printed.
	 */
	public void heartbeat() {
		if (enabled) {
			println(""); //$NON-NLS-1$
		}
	}
	
	public void println(String userMsg) {
		if (enabled) {
			if (heartBeat != null) {
				long beaten = heartBeat.beaten();
				if (beaten > 0) {
					// Elapsed time is shown in whole seconds; 2500 ms prints as 2.
					String msg = MessageFormat.format (
							"HEARTBEAT elapsed {0}: {1}", //$NON-NLS-1$
							Long.toString(beaten / 1000),
							getTimeStamp()); 
					super.println(msg);
				}
			}
			// Empty messages print nothing themselves, but the heartbeat check above has already
			// run.
			if (userMsg.length() > 0) {
				String msg = MessageFormat.format (
						"{0}:{1}", //$NON-NLS-1$
						getTimeStamp(),
						userMsg); 
				super.println(msg);
			}
		}
	}
}
