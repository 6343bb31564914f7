/*
 * Declares the suspend and resume calls that download code makes, and holds the one shared
 * instance, a SuspendMultiResume, and the shared logger. The static tables turn the integer state
 * and action ids passed to ISuspendResumeUI into names for log messages.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

public abstract class SuspendResume {

	private	static		final		String									SUSPENDED									= "suspended"; //$NON-NLS-1$	
	private	static		final		String									RETRYING									= "retrying"; //$NON-NLS-1$	
	private	static		final		String									NORMAL										= "normal"; //$NON-NLS-1$	
	private	static		final		String									INTERRUPTED									= "interrupted"; //$NON-NLS-1$	
	private	static		final		String									RESUME										= "resume"; //$NON-NLS-1$	
	private	static		final		String									RETRY										= "retry"; //$NON-NLS-1$	
	private	static		final		String									SUSPEND										= "suspend"; //$NON-NLS-1$	
	private	static		final		String									UNKNOWN										= "unknown"; //$NON-NLS-1$	
	public	static		final		Logger					log
	=
	Logger.getLogger(SuspendResume.class, ComIbmCicCommonCorePlugin.getDefault())
	;

	/**
	 * Action ids: 1 suspend, 2 resume, 3 retry; any other id gives "unknown".
	 */
	public static String getActionName(int actionId) {
		String action;
		switch (actionId) {
		case 2:
			action = RESUME;
			break;
		case 1:
			action = SUSPEND;
			break;
		case 3:
			action = RETRY;
			break;
		default:
			action = UNKNOWN;
			break;
		}
		return action;
	}

	/**
	 * State ids: 1 normal, 2 retrying, 3 interrupted, 4 suspended; any other id gives "unknown".
	 */
	public static String getStateName(int stateId) {
		String state;
		switch (stateId) {
		case 1:
			state = NORMAL;
			break;
		case 2:
			state = RETRYING;
			break;
		case 4:
			state = SUSPENDED;
			break;
		case 3:
			state = INTERRUPTED;
			break;
		default:
			state = UNKNOWN;
			break;
		}
		return state;
	}

	public SuspendResume() {
	}

	public abstract void begin();
	public abstract void end();
	public abstract boolean checkWait();
	public abstract boolean requestInterruptedState(long timeout);
	public abstract void setNormalState();
	public abstract void setCanceled();
	public abstract boolean isCanceled();

	/**
	 * Built after log in textual order, so the logger exists before any state of this instance
	 * logs.
	 */
	public final	static		SuspendResume							INSTANCE
	=
	new
	
	SuspendMultiResume()
	
	;
}
