/*
 * Renders key/value pairs as an aligned two-column table: the common header text, then a header
 * row and a blank line only when both column headers are set, then one indented row per property
 * in insertion order. Returns no action and no key, so it is display-only.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple view to display a property set.
 */
public class ConViewProperties extends AConView {

	private class Prop {
		String m_key;
		String m_val;

		public Prop(String a_key, String a_val) {
			m_key = a_key;
			m_val = a_val;
		}
	}

	private ConViewText m_commonHeader;
	private String m_keyHeader;
	private String m_valueHeader;
	private List<Prop> m_properties = new ArrayList<Prop>();
	/**
	 * Left-aligns the key in 27 characters, so ("Name", "x") gives "Name" followed by 23 spaces
	 * and ":  x"; a replacement set by a subclass is also applied to two arguments per row.
	 */
	private String m_formatString = "%-27s:  %s";

	public ConViewProperties(String a_commonHeader, String a_keyHeader, String a_valueHeader) {
		m_commonHeader = new ConViewText(a_commonHeader, true);
		m_keyHeader = a_keyHeader;
		m_valueHeader = a_valueHeader;
	}

	public ConViewProperties() {
		this(null, null, null);
	}

	public void addProperty(String a_key, String a_value) {
		m_properties.add(new Prop(a_key, a_value));
	}

	protected void setFormatString(String a_formatString) {
		m_formatString = a_formatString;
	}

	@Override
	public String findKey(IConLineMatcher a_matcher) {
		return null;
	}

	@Override
	public IConAction getAction(IConIO a_input) {
		return null;
	}

	@Override
	public void present(OutputFormatter a_output) {
		m_commonHeader.present(a_output);
		a_output.incTab();
		if (m_keyHeader != null && m_valueHeader != null) {
			a_output.appendTnl(String.format(m_formatString, m_keyHeader, m_valueHeader));
			a_output.nl();
		}

		for (Prop pr : m_properties) {
			a_output.appendTnl(String.format(m_formatString, pr.m_key, pr.m_val));
		}
		a_output.decTab();
	}

}
