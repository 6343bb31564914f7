/*
 * Deprecated forwarding wrapper over org.eclipse.osgi.util.NLS.bind that adds fixed-arity
 * overloads, which pack their arguments into an array for the varargs form.
 */
package com.ibm.cic.common.core.model.internal;

@Deprecated
public class NLS {
	public static String bind(String message, Object arg0) {
		return org.eclipse.osgi.util.NLS.bind(message, arg0);
	}

	public static String bind(String message, Object arg0, Object arg1) {
		return org.eclipse.osgi.util.NLS.bind(message, arg0, arg1);
	}

	public static String bind(String message, Object... args) {
		return org.eclipse.osgi.util.NLS.bind(message, args);
	}

	/**
	 * Passes an empty array so the varargs overload runs with no arguments to substitute.
	 */
	public static String bind(String message) {
		return bind(message, new Object[0]);
	}

	public static String bind(String message, Object arg0, Object arg1, Object arg2) {
		return bind(message, new Object[] { arg0, arg1, arg2 });
	}

	public static String bind(String message, Object arg0, Object arg1, Object arg2, Object arg3) {
		return bind(message, new Object[] { arg0, arg1, arg2, arg3 });
	}
}
