/*
 * Combines a plain link to a parent with a CmdLinkParam1 on a second command, and holds only when
 * both hold.
 */
package com.ibm.cic.common.core.cmd;

/**
 * A link to a parent command that applies only while a second link holds: the first parameter of
 * another command is one of the given values. While the second link does not hold, the link is not
 * valid and is left out of the help text.
 */
public class CmdLinkCheckIfCmdParam1 extends CmdLink {

	private final ICmdLink m_parentLink2;

	public CmdLinkCheckIfCmdParam1(CmdCommand a_parent, CmdCommand a_cmd, String... a_cmdParam1Values) {
		super(a_parent);
		m_parentLink2 = new CmdLinkParam1(a_cmd, a_cmdParam1Values);
	}

	public ICmdLink getParentLink2() {
		return m_parentLink2;
	}

	@Override
	public boolean isValidLink() {
		// The second command's condition is checked first, so the parent's own check runs only
		// when that condition holds.
		return m_parentLink2.isValidLink() && super.isValidLink();
	}
}
