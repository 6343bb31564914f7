/*
 * Remote interface giving a debug stack frame's id, name and variables; any call can throw
 * IOException.
 */
package com.ibm.cic.common.core.internal.debug;

import java.io.IOException;
import java.rmi.Remote;

public interface IInstallOperationDebugStackFrame extends Remote {

	public String getId() throws IOException;

	public String getName() throws IOException;

	public IInstallOperationDebugVariable[] getVariables() throws IOException;

}
