/*
 * Collects processes one at a time as addProcess is called, wraps each pair in a ProcessInfo, and
 * hands out the whole collection afterwards.
 */
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes returned by a native query; the native library creates this object and adds one
 * entry per process with {@link #addProcess(long, String)}.
 */
public class ProcessesInfo {

	/**
	 * Keeps insertion order and duplicates, so adding the same id twice gives two entries.
	 */
	private final List<ProcessInfo> processes = new ArrayList<ProcessInfo>();

	public ProcessesInfo() {
		// empty until the native query adds processes
	}

	/**
	 * Adds one process.
	 * 
	 * @param procId the process id
	 * @param name the name of the process's application
	 */
	public void addProcess(long procId, String name) {
		processes.add(new ProcessInfo(procId, name));
	}

	public List<ProcessInfo> getProcesses() {
		// Returns the list itself, not a copy, so callers see entries added later and can change
		// it.
		return processes;
	}
}
