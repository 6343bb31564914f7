/*
 * Remote interface for a debug value: its text form, type name and any child variables, with every
 * call able to throw IOException.
 */
package com.ibm.cic.common.core.internal.debug;

import java.io.IOException;
import java.rmi.Remote;

public interface IInstallOperationDebugValue extends Remote {

	public String getValueString() throws IOException;

	public String getTypeName() throws IOException;

	public IInstallOperationDebugVariable[] getVariables() throws IOException;

	public boolean hasVariables() throws IOException;
}
