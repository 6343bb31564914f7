/*
 * Renders a page title after the header marker, then a blank line.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.utils.OutputFormatter;

/**
 * The title line of a page, for example "=====&gt; Install&gt; Licenses", followed by an empty line.
 */
public class ConViewHeader extends ConViewText {

	/* marker before the title, matching the page footer "-----> " */
	private static final String HEADER = "=====> "; //$NON-NLS-1$

	public ConViewHeader(String a_text) {
		super(a_text);
	}

	@Override
	public void present(OutputFormatter a_output) {
		// appendTnl ends the title line and nl adds the blank line that separates the header from
		// the page body; this override ignores the trailing line-break count of the base class.
		a_output.appendTnl(HEADER + getText());
		a_output.nl();
	}
}
