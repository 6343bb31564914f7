/*
 * Holds one process-wide flag, reached through INSTANCE, that stays as last set until it is
 * changed again.
 */
package com.ibm.cic.common.downloads;

/**
 * Whether the user chose to accept unverified certificates for the rest of the session.
 */
public class NonsecureConnectionSessionState {

	public static final NonsecureConnectionSessionState INSTANCE = new NonsecureConnectionSessionState();

	/**
	 * The field is volatile, so a value set on one thread is seen by download threads without
	 * locking.
	 */
	private volatile boolean nonsecureMode;

	private NonsecureConnectionSessionState() {
	}

	public boolean isNonsecureMode() {
		return nonsecureMode;
	}

	public void setNonsecureMode(boolean nonsecureMode) {
		this.nonsecureMode = nonsecureMode;
	}
}
