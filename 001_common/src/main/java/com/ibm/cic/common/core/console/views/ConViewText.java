/*
 * Prints static text followed by a set number of line breaks. getAction and findKey always return
 * null, so this view only displays.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.utils.OutputFormatter;

/**
 * Shows a text followed by a number of line breaks. A null text shows nothing at all.
 */
public class ConViewText extends AConView {

	/**
	 * An empty line.
	 */
	public static final ConViewText NEW_LINE = new ConViewText(""); //$NON-NLS-1$

	private String m_text;
	private int m_trailingNewLineNr;

	/**
	 * @param a_text
	 *            the text, or null
	 * @param a_newLine
	 *            true to end the text with a line break
	 */
	public ConViewText(String a_text, boolean a_newLine) {
		m_text = a_text;
		// The count can be changed later with setTrailingNewLineNr; zero or a negative count
		// prints the text with no break.
		m_trailingNewLineNr = a_newLine ? 1 : 0;
	}

	/**
	 * A text ended with a line break.
	 */
	public ConViewText(String a_text) {
		this(a_text, true);
	}

	public String getText() {
		return m_text;
	}

	public void setText(String a_text) {
		m_text = a_text;
	}

	/**
	 * Sets the number of line breaks shown after the text.
	 */
	public void setTrailingNewLineNr(int a_trailingNewLineNr) {
		m_trailingNewLineNr = a_trailingNewLineNr;
	}

	@Override
	public void present(OutputFormatter a_output) {
		// A null text skips the breaks as well, so setText(null) hides the view completely.
		if (m_text != null) {
			a_output.appendT(m_text);
			for (int i = 0; i < m_trailingNewLineNr; i++) {
				a_output.nl();
			}
		}
	}

	@Override
	public IConAction getAction(IConIO a_input) {
		return null;
	}

	@Override
	public String findKey(IConLineMatcher a_matcher) {
		return null;
	}
}
