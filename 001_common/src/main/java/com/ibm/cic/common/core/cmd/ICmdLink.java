package com.ibm.cic.common.core.cmd;

/**
 * Links a command to another command (its parent): a command required or optionally required
 * before it, or a command it cannot be used with.
 */
public interface ICmdLink {

	/**
	 * @return the command this link points to
	 */
	CmdCommand getParent();

	/**
	 * @return true if the linked command is present on the loaded command line (and any further
	 *         condition of the link holds)
	 */
	boolean isValidLink();
}
