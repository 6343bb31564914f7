/*
 * Collects console text in one StringBuilder. incTab and decTab move an indentation level, and
 * appendT turns that level into level times tab size spaces before the text. The level counts only
 * when a T method is called, so the caller decides where lines start. toString returns everything
 * so far; the buffer is never cleared.
 */
package com.ibm.cic.common.core.utils;

/**
 * Builds indented text for the console. The "T" methods start the text at the current
 * indentation, the "NT" methods append it without indentation (to continue a line), and the
 * "nl" variants end the line.
 */
public class OutputFormatter {

	/**
	 * Always a line feed, whatever the platform's line separator is.
	 */
	private static final String NL = "\n"; //$NON-NLS-1$

	/**
	 * Number of spaces of one indentation level when none is given.
	 */
	private static final int DEFAULT_TAB_SIZE = 3;

	private final StringBuilder m_buffer = new StringBuilder();
	private final int m_tabSize;
	/**
	 * Stays at zero or above, because decTab stops at zero and decTab(true) resets it to zero;
	 * incTab has no upper bound.
	 */
	private int m_tabs = 0;

	public OutputFormatter() {
		this(DEFAULT_TAB_SIZE);
	}

	/**
	 * @param tabSize
	 *            number of spaces of one indentation level
	 */
	public OutputFormatter(int tabSize) {
		// The size is not checked; zero or a negative size makes appendT indent nothing.
		m_tabSize = tabSize;
	}

	/**
	 * Indents the following lines one level more.
	 */
	public void incTab() {
		m_tabs++;
	}

	/**
	 * Indents the following lines one level less; the indentation never goes below zero.
	 */
	public void decTab() {
		decTab(false);
	}

	/**
	 * @param all
	 *            <code>true</code> to remove all indentation, <code>false</code> to remove one
	 *            level
	 */
	public void decTab(boolean all) {
		if (all) {
			m_tabs = 0;
		} else if (m_tabs > 0) {
			m_tabs--;
		}
	}

	/**
	 * Appends the text at the current indentation.
	 */
	public void appendT(String s) {
		// With the default tab size of 3 and two levels, six spaces are written.
		for (int i = m_tabs * m_tabSize; i > 0; i--) {
			m_buffer.append(' ');
		}
		m_buffer.append(s);
	}

	/**
	 * Appends the text with no indentation.
	 */
	public void appendNT(String s) {
		m_buffer.append(s);
	}

	/**
	 * Appends the text at the current indentation and ends the line.
	 */
	public void appendTnl(String s) {
		appendT(s);
		nl();
	}

	/**
	 * Appends the text with no indentation and ends the line.
	 */
	public void appendNTnl(String s) {
		appendNT(s);
		nl();
	}

	/**
	 * Ends the line.
	 */
	public void nl() {
		m_buffer.append(NL);
	}

	/**
	 * @return the text built so far
	 */
	@Override
	public String toString() {
		return m_buffer.toString();
	}
}
