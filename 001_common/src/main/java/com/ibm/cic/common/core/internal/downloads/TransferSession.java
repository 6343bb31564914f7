/*
 * Names a transfer session; the name appears only in toString.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.ITransferSession;

/**
 * A named transfer session.
 */
public class TransferSession implements ITransferSession {

	/**
	 * There is no equals or hashCode, so two sessions with the same name are still different
	 * objects.
	 */
	private final String name;

	public TransferSession(String name) {
		this.name = name;
	}

	public String toString() {
		return "TransferSession " + name; //$NON-NLS-1$
	}
}
