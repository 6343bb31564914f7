package com.ibm.cic.common.core.internal.debug;

import java.rmi.Remote;

/**
 * A remote variable of a stack frame or of a value; the debugger on the other side of the connection
 * reads it.
 */
public interface IInstallOperationDebugVariable extends Remote {
}
