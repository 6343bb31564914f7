/*
 * Keeps one cursor over the argument array that only consumeCurrentArg moves forward.
 */
package com.ibm.cic.common.core.cmd;

/**
 * Walks over the command line arguments. Commands and parameters read the current argument and
 * consume it once it is used, so the next element starts with the following argument.
 */
public class CmdIterator {

	private final String[] m_args;
	private int m_index = 0;

	public CmdIterator(String[] a_args) {
		m_args = a_args;
	}

	public boolean hasMoreArgs() {
		return m_index < m_args.length;
	}

	/**
	 * Callers must check hasMoreArgs first; past the end, the array access throws.
	 */
	public String getCurrentArg() {
		return m_args[m_index];
	}

	public void consumeCurrentArg() {
		m_index++;
	}
}
