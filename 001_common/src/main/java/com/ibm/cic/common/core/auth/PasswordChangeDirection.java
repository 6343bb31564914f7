/*
 * Two directions in which the master password may change.
 */
package com.ibm.cic.common.core.auth;

public enum PasswordChangeDirection {
	TO_DEFAULT,
	TO_ANY
}
