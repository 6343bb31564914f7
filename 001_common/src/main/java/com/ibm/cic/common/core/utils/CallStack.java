/*
 * Reports which method called the current caller by reading the stack trace of a new Throwable.
 */
package com.ibm.cic.common.core.utils;

/**
 * Looks at the call stack of the current thread.
 */
public class CallStack {

	private CallStack() {
		// static methods only
	}

	/**
	 * Returns the caller of the method that calls this one: when <code>A.a()</code> calls
	 * <code>B.b()</code> and <code>b()</code> calls <code>getCaller()</code>, the result names
	 * <code>A.a()</code>.
	 * 
	 * @return the stack element of the caller, or <code>null</code> if the stack is not that deep
	 */
	public static StackTraceElement getCaller() {
		// The JVM may leave frames out of stack traces, so short stacks get the length check
		// instead of an index error.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// [0] is getCaller, [1] the method that called it, [2] its caller
		return stack.length > 2 ? stack[2] : null;
	}
}
