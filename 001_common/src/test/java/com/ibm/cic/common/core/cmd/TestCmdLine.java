/*
 * Gives ACmdLine a command manager whose setCommandRules builds six CmdCommand objects, links them
 * through incompatibility and parent rules, and then registers them all. The links point at the
 * same instances that are registered afterwards. ACmdOpTest uses this class as the command line of
 * its operations.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.cmd.CmdCommand.CommandRank;

/**
 * A command line as an application declares one: '-install' takes packages, '-uninstall' cannot
 * be used with it, '-acceptLicense' needs it, '-repositories' and '-preferences' need one of the
 * two main commands, and 'help' takes an optional level or command.
 */
public class TestCmdLine extends ACmdLine {

	@Override
	protected ACmdManager createCommandManager() {
		return new ACmdManager() {
			@Override
			protected void setCommandRules() {
				// "-i" is a second name for "-install". MAIN rank puts install, uninstall and help
				// among the main commands; the other three are REGULAR.
				CmdCommand install = new CmdCommand(new String[] { "-install", "-i" }, "Install packages.", //$NON-NLS-1$ //$NON-NLS-2$
						new CmdParameters(new CmdParamPackage("package", "id_version,features"), 1), CommandRank.MAIN); //$NON-NLS-1$ //$NON-NLS-2$
				install.setDescription("Installs the given packages."); //$NON-NLS-1$
				CmdCommand uninstall = new CmdCommand(new String[] { "-uninstall" }, "Uninstall packages.", //$NON-NLS-1$ //$NON-NLS-2$
						new CmdParameters(new CmdParamPackage("package", "id_version"), 1), CommandRank.MAIN); //$NON-NLS-1$ //$NON-NLS-2$
				// Declared on one side only: uninstall names install as incompatible, and install
				// is given no such rule.
				uninstall.addIncompatibleCommand(install);
				CmdCommand accept = new CmdCommand("-acceptLicense", "Accept the licenses.", CommandRank.REGULAR); //$NON-NLS-1$ //$NON-NLS-2$
				// acceptLicense gets install as a required parent.
				accept.addRequiredParent(install);
				CmdCommand repositories = new CmdCommand(new String[] { "-repositories" }, "Repositories to use.", //$NON-NLS-1$ //$NON-NLS-2$
						new CmdParameters(new CmdParamList("urls", null)), CommandRank.REGULAR); //$NON-NLS-1$
				CmdCommand preferences = new CmdCommand(new String[] { "-preferences" }, "Preferences to set.", //$NON-NLS-1$ //$NON-NLS-2$
						new CmdParameters(new CmdParamProperties("key=value", null)), CommandRank.REGULAR); //$NON-NLS-1$
				// Each option gets both main commands as optional parents, so either one can carry
				// it.
				for (CmdCommand option : new CmdCommand[] { repositories, preferences }) {
					option.addOptionalParent(install);
					option.addOptionalParent(uninstall);
				}
				// The 0 and 1 passed with the parameter match the optional argument of help: none
				// or one.
				CmdCommand help = new CmdCommand(new String[] { "help" }, "Show the help.", //$NON-NLS-1$ //$NON-NLS-2$
						new CmdParameters(new CmdParamStr("level|command", null), 0, 1), CommandRank.MAIN); //$NON-NLS-1$
				// Registration happens only after all rules between the commands are set.
				for (CmdCommand cmd : new CmdCommand[] { install, uninstall, accept, repositories, preferences, help }) {
					registerCommand(cmd);
				}
			}

			@Override
			protected String[][] getToolsArray() {
				// Two empty rows are returned as the tools array.
				return new String[][] { {}, {} };
			}
		};
	}
}
