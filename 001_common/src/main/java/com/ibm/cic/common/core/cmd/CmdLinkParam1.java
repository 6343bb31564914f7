/*
 * Narrows CmdLink by also reading the parent's first loaded parameter.
 */
package com.ibm.cic.common.core.cmd;

import java.util.Arrays;

/**
 * A link that holds only if the parent command is loaded and its first parameter is one of the
 * allowed values, for example '-toolId' given with one of the ids of the tools a command belongs to.
 */
public class CmdLinkParam1 extends CmdLink {

	private final String[] m_allowedParentParameters;

	public CmdLinkParam1(CmdCommand a_parent, String... a_allowedParentParameters) {
		super(a_parent);
		m_allowedParentParameters = a_allowedParentParameters;
	}

	public String[] allowedParentParameters() {
		return m_allowedParentParameters;
	}

	@Override
	public boolean isValidLink() {
		if (!super.isValidLink()) {
			return false;
		}
		// Example: allowed values {"a", "b"} and a parent loaded as '-toolId b' give true. If the
		// parameter value is null, equals is false for every entry, so the link fails.
		String param1 = m_parent.getParamStrVal(0);
		for (String allowed : m_allowedParentParameters) {
			if (allowed.equals(param1)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Appends the allowed values, for example "[a, b]", to the base text.
		return super.toString() + ' ' + Arrays.asList(m_allowedParentParameters);
	}
}
