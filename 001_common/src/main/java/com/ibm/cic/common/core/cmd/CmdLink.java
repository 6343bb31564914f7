/*
 * A reference to a parent command that counts as valid only once that parent is loaded.
 */
package com.ibm.cic.common.core.cmd;

public class CmdLink implements ICmdLink {

	protected final CmdCommand m_parent;

	CmdLink(CmdCommand a_parent) {
		m_parent = a_parent;
	}

	@Override
	public CmdCommand getParent() {
		return m_parent;
	}

	@Override
	public String toString() {
		return "Link to: " + m_parent; //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		return m_parent.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		else if ((o instanceof CmdLink)) {
			// Parents are compared by reference rather than equals, while hashCode uses the
			// parent's hash, which keeps the two consistent.
			if (((ICmdLink)o).getParent() == m_parent)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public boolean isValidLink() {
		return m_parent.isLoaded();
	}
}
