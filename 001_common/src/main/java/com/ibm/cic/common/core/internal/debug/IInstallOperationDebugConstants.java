package com.ibm.cic.common.core.internal.debug;

/**
 * Holds the name of the startup argument that sets the RMI registry port used for remote
 * debugging.
 */
public interface IInstallOperationDebugConstants {

	/**
	 * The vmarg to add to startup arguments to set rmi registry port for remote debugging
	 */
	public static final String RMI_REGISTRY_PORT_VMARG = "install.operation.debug.port";//$NON-NLS-1$
}
