/*
 * Defines five regular commands as shared static instances, each built through create with one
 * string-type parameter. The secure storage file and its -eclipse.keyring name share the same
 * header, parameter text and examples. The old keyring file uses its own parameter type.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;

/**
 * The commands that choose where credentials are stored: the secure storage file and its master
 * password file (also under the Eclipse option names), and the old keyring file.
 */
public class KeyringCommands {

	/**
	 * As static finals, these instances hold loaded values for every user; the CmdCommand copy
	 * constructor gives a separate instance with its own parameters.
	 */
	public static final CmdCommand CMD_SECURE_STORAGE_FILE = create("-secureStorageFile", //$NON-NLS-1$
			Messages.Cmd_eclipse_keyring_Header, new CmdParamStr(Messages.Cmd_eclipse_keyring_Param_Id,
					Messages.Cmd_eclipse_keyring_Param_Header), Messages.Cmd_eclipse_keyring_Examples);

	public static final CmdCommand CMD_ECLIPSE_KEYRING = create("-eclipse.keyring", //$NON-NLS-1$
			Messages.Cmd_eclipse_keyring_Header, new CmdParamStr(Messages.Cmd_eclipse_keyring_Param_Id,
					Messages.Cmd_eclipse_keyring_Param_Header), Messages.Cmd_eclipse_keyring_Examples);

	public static final CmdCommand CMD_MASTER_PASSWORD_FILE = create("-masterPasswordFile", //$NON-NLS-1$
			Messages.Cmd_password_Header, new CmdParamStr(Messages.Cmd_password_Param_Id,
					Messages.Cmd_password_Param_Header), Messages.Cmd_password_Examples);

	public static final CmdCommand CMD_ECLIPSE_PASSWORD = create("-eclipse.password", //$NON-NLS-1$
			Messages.Cmd_eclipse_password_Header, new CmdParamStr(Messages.Cmd_eclipse_password_Param_Id,
					Messages.Cmd_eclipse_password_Param_Header), Messages.Cmd_eclipse_password_Examples);

	public static final CmdCommand CMD_KEYRING = create("-keyring", //$NON-NLS-1$
			Messages.Cmd_keyring_Header, new CmdParamKeyring(Messages.Cmd_keyring_Param_Id,
					Messages.Cmd_keyring_Param_Header), Messages.Cmd_keyring_Examples);

	/**
	 * Each command gets a single id and the REGULAR rank, so the help lists it under the main
	 * commands that require it.
	 */
	private static CmdCommand create(String a_id, String a_header, ACmdParam a_param, String a_examples) {
		CmdCommand cmd = new CmdCommand(new String[] { a_id }, a_header, new CmdParameters(a_param),
				CmdCommand.CommandRank.REGULAR);
		cmd.setUseExample(a_examples);
		return cmd;
	}
}
