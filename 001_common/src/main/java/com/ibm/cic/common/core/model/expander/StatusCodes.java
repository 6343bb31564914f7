package com.ibm.cic.common.core.model.expander;

/**
 * Collection of status codes.
 */
public class StatusCodes {

	/**
	 * The default message; use this as the message code when there's not much
	 * else that makes sense.
	 */
	public static final int DEFAULT_MESSAGE = 200;

	/**
	 * reference could not be resolved message code
	 */
	public static final int UNRESOLVED_RSE = 201;

	/**
	 * reference could not be resolved due to a selector being unselected
	 */
	public static final int UNSELECTED_SELECTOR_RSE = 202;

	/**
	 * reference could not be resolved due to no candidate being selected
	 */
	public static final int UNSELECTED_RSE = 203;

	/**
	 * Selector expression error
	 */
	public static final int UNDEFINED_SELECTOR = 204;

	/**
	 * Installation context not found
	 */
	public static final int UNRESOLVED_INSTALL_CONTEXT = 205;

	/**
	 * Duplicate installable unit
	 */
	public static final int DUPLICATE_IU = 206;

	/**
	 * version out of tolerance range error
	 */
	public static final int VERSION_NOT_TOLERATED = 207;

	/**
	 * Duplicate id error
	 */
	public static final int DUPLICATE_ID = 208;

	/**
	 * Strict fragment could not be satisfied
	 */
	public static final int UNSATISFIED_STRICT_FRAGMENT = 209;

	/**
	 * Constants only; the assert guards against creating an instance when assertions are on.
	 */
	private StatusCodes() {
		assert false;
	}
}
