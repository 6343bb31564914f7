/*
 * A non-instantiable holder for static helpers used by the model implementation.
 */
package com.ibm.cic.common.core.model.internal;

import org.eclipse.core.runtime.IStatus;

/**
 * Helpers of the model implementation.
 */
public class Util {

	private Util() {
	}

	/**
	 * Tells whether an applicability status carries a flag. Flags are the low bits of a status
	 * code; the flag of a child of a multi-status counts too.
	 * 
	 * @param applicabilityStatus the status of an applicability evaluation, may be null
	 * @param flag the flag bits
	 * @return true if the status or one of its children has all the flag bits set
	 */
	public static boolean hasApplicabilityFlag(IStatus applicabilityStatus, int flag) {
		if (applicabilityStatus == null)
			return false;
		// Every flag bit must be set: with flag 0b0110, code 0b0100 fails and code 0b0111 passes.
		if ((applicabilityStatus.getCode() & flag) == flag)
			return true;
		IStatus[] children = applicabilityStatus.getChildren();
		// Walks the status tree depth first and returns at the first child whose code carries all
		// the bits.
		for (int i = 0; i < children.length; i++) {
			if (hasApplicabilityFlag(children[i], flag))
				return true;
		}
		return false;
	}
}
