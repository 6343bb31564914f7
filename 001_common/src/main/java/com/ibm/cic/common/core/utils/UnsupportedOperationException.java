/*
 * Extends the JDK exception only to give it a translated default message; inside this package the
 * simple name refers to this class, not to the one in java.lang.
 */
package com.ibm.cic.common.core.utils;

/**
 * Thrown by an operation that an object does not support, with a message for users.
 */
@SuppressWarnings("serial")
public class UnsupportedOperationException extends java.lang.UnsupportedOperationException {

	public UnsupportedOperationException() {
		super(Messages.UnsupportedOperationException_defaultMessage);
	}
}
