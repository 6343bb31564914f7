package com.ibm.cic.common.core.cmd;

/**
 * Constants shared by the command managers.
 */
public interface ICicCmdCnst {
}
