/*
 * Holds one process's id and application name, fixed at construction, so the pair can be passed
 * around and shown in messages unchanged.
 */
package com.ibm.cic.common.core.utils;

/**
 * A process found by a native query, for example one that holds a file open (see
 * {@link NativeUtils#getLockingProcesses(String)}).
 */
public class ProcessInfo {

	private final long procId;

	private final String name;

	/**
	 * @param procId the process id
	 * @param name the name of the process's application
	 */
	public ProcessInfo(long procId, String name) {
		this.procId = procId;
		this.name = name;
	}

	public long getProcId() {
		return procId;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Formats as the name, then the id in parentheses: name "app" with id 42 gives "app (42)";
		// a null name prints as "null".
		return name + " (" + procId + ')'; //$NON-NLS-1$
	}
}
