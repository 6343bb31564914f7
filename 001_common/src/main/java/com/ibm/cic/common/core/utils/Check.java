package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.internal.NLS;

import java.util.Arrays;

/**
 * Helper class for common invariant checks.
 * <p>
 * When invariants fail, the thrown exceptions will have the message passed in
 * here. For assertions based on user input, the exceptions should be converted
 * to non-catastrophic errors caught and handled in an appropriate location.
 * <p>
 * Learn to love the ternary expression,
 * 
 * <pre>
 * int computeSomething(Object x, boolean flag) {
 *   Check.isTrue(flag || x != null);
 *   // woot! no NPE here
 *   return flag ? x.hashCode()
 *               : System.identityHashCode(x);
 * }
 * 
 * void showUserAPerson(Person p) {
 *   Check.notNull(p);
 *   useYourWidgets(p.getFirstName(), p.getLastName());
 * }
 * 
 * Person readPersonFromUser() {
 *   String line = console.readLine();
 *   // @cicassert: validate() confirms the input has no
 *   // spaces. It's still possible for the user to type
 *   // no characters or just tabs which would cause the
 *   // following operations to throw an exception and
 *   // break our data.
 *   String[] names = validate(line).split(" ");
 *   return new Person(names[0], names[1]);
 * }
 * </pre>
 * 
 */
public class Check {

	/**
	 * Throws from the constructor, so no instance can ever exist.
	 */
	private Check() {
		failNoInstances();
	}

	/**
	 * Checks that <code>cond</code> is <code>true</code>.
	 * <p>
	 * When asserting preconditions based on user input, throw
	 * {@link IllegalArgumentException} or another appropriate type of exception
	 * with a translated user friendly message.
	 * <p>
	 * When asserting local invariants or post-conditions, throw
	 * {@link AssertionError}. Application code should have all these checks
	 * in place in order to provide a web of assertions that makes the code
	 * self validating and decrement the chance that subtle regressions occur
	 * when the code is changed.
	 * 
	 * @param cond
	 *            thing being checked
	 * @throws AssertionError
	 *             if <code>cond</code> is <code>false</code>
	 */
	public static void isTrue(boolean cond) {
		if (!cond) {
			fail();
		}
	}

	/**
	 * Convenience method like {@link #isTrue(boolean)} except with an error
	 * message.
	 * 
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @param cond
	 *            thing being checked
	 * @throws AssertionError
	 *             if <code>cond</code> is <code>false</code>
	 */
	public static void isTrue(boolean cond, Object message) {
		if (!cond) {
			fail(message);
		}
	}

	/**
	 * Convenience varargs method like {@link #isTrue(boolean, Object)} except
	 * the message is treated as in {@link NLS#bind NLS.bind(String, Object...)}
	 * 
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @param cond
	 *            thing being checked
	 * @throws AssertionError
	 *             if <code>cond</code> is <code>false</code>
	 */
	public static void isTrue(boolean cond, String message, Object... objects) {
		if (!cond) {
			fail(message, objects);
		}
	}

	/**
	 * Checks that <code>b</code> is <code>false</code>.
	 * 
	 * @param b
	 *            thing being checked
	 * @throws AssertionError
	 *             if <code>b</code> is <code>true</code>
	 * @see #isTrue(boolean)
	 */
	public static void notTrue(boolean b) {
		if (b) {
			fail();
		}
	}

	/**
	 * Checks that <code>b</code> is <code>false</code>.
	 * 
	 * @param b
	 *            thing being checked
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @throws AssertionError
	 *             if <code>b</code> is <code>true</code>
	 * @see #isTrue(boolean, Object)
	 */
	public static void notTrue(boolean b, Object message) {
		if (b) {
			fail(message);
		}
	}

	/**
	 * Checks that <code>b</code> is <code>false</code>.
	 * 
	 * @param b
	 *            thing being checked
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @throws AssertionError
	 *             if <code>b</code> is <code>true</code>
	 * @see #isTrue(boolean, String, Object...)
	 */
	public static void notTrue(boolean b, String message, Object... objects) {
		if (b) {
			fail(message, objects);
		}
	}

	/**
	 * Checks that <code>ref</code> is not <code>null</code>.
	 * 
	 * @param ref
	 *            thing being checked
	 * @return <code>ref</code>
	 * @throws AssertionError
	 *             if <code>ref</code> is <code>null</code>
	 */
	public static <T> T notNull(T ref) {
		if (ref == null) {
			fail();
		}
		return ref;
	}

	/**
	 * Checks that <code>ref</code> is not <code>null</code>.
	 * 
	 * @param ref
	 *            thing being checked
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @return <code>ref</code>
	 * @throws AssertionError
	 *             if <code>ref</code> is <code>null</code>
	 */
	public static <T> T notNull(T ref, Object message) {
		if (ref == null) {
			fail(message);
		}
		return ref;
	}

	/**
	 * Checks that <code>ref</code> is not <code>null</code>.
	 * 
	 * @param ref
	 *            thing being checked
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @return <code>ref</code>
	 * @throws AssertionError
	 *             if <code>ref</code> is <code>null</code>
	 */
	public static <T> T notNull(T ref, String message, Object... objects) {
		if (ref == null) {
			fail(message, objects);
		}
		return ref;
	}

	/**
	 * Fail because the calling class may not have instances created. Meant to
	 * be called from the private constructor of a non-instantiable class.
	 * 
	 * @return a usable AssertionError in case a return statement is needed
	 * @throws AssertionError
	 * @see #fail(Object)
	 */
	public static AssertionError failNoInstances() {
		// Names the class whose constructor called this, so the message shows which class refused
		// instantiation.
		StackTraceElement caller = CallStack.getCaller();
		// Uses throw rather than return so the compiler sees the method never completes normally.
		throw fail("{0} may not have instances created", caller.getClassName()); //$NON-NLS-1$
	}

	/**
	 * Fail without a message.
	 * 
	 * @return a usable AssertionError in case a return statement is needed
	 * @throws AssertionError
	 */
	public static AssertionError fail() {
		// Every fail method throws and never returns; the AssertionError return type only lets
		// callers write "throw Check.fail()" where a value or statement end is required.
		throw new AssertionError();
	}

	/**
	 * Fail with an exception message.
	 * 
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @return a usable AssertionError in case a return statement is needed
	 * @throws AssertionError
	 */
	public static AssertionError fail(Object message) {
		// An Object[] message is expanded element by element, because printing the array directly
		// would show only its identity; null becomes "null".
		throw new AssertionError(message instanceof Object[] ? Arrays.toString((Object[]) message) : String.valueOf(message));
	}

	/**
	 * Convenience varags method like {@link #fail(Object)} except the message
	 * is treated as in {@link NLS#bind NLS.bind(String, Object...)}
	 * 
	 * @param message
	 *            error message. Use an Object so that messages generated from
	 *            the i18n library can be used directly.
	 * @return a usable AssertionError in case a return statement is needed
	 * @throws AssertionError
	 */
	@SuppressWarnings("nls")
	public static AssertionError fail(String message, Object... objects) {
		// With no arguments the message is used unchanged, so braces in a plain message are not
		// treated as placeholders.
		throw new AssertionError(objects.length == 0 ? message : NLS.bind(message, objects));
	}

	/**
	 * Use for switches over enums to convert to an {@link AssertionError}
	 * naming the unhandled value. The return type lets the compiler accept
	 * <code>throw Check.missingCase(x)</code> as ending the case.
	 * 
	 * @param e
	 *            the case not being dealt with
	 * @return never returns normally
	 * @throws AssertionError
	 */
	@SuppressWarnings("nls")
	public static AssertionError missingCase(Object e) {
		// Because fail throws, this return is never reached; callers still write "throw
		// Check.missingCase(x)" so the case ends for the compiler.
		return fail("Missing case for: {0}", e);
	}

}
