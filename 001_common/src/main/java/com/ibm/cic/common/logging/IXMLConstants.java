package com.ibm.cic.common.logging;

/**
 * Constants for xml log elements
 */
public interface IXMLConstants {
	// elements
	public static final String E_ARG = "arg"; // NON-NLS-1$

	/**
	 * Element names for the XML log format; renaming any of them changes what earlier readers of
	 * existing log files expect.
	 */
	public static final String E_CLASS = "class"; // NON-NLS-1$

	public static final String E_ENTRY = "entry"; // NON-NLS-1$

	public static final String E_KEY = "key"; // NON-NLS-1$

	public static final String E_LOG = "log"; // NON-NLS-1$

	public static final String E_LOGGER = "logger"; // NON-NLS-1$

	public static final String E_MESSAGE = "message"; // NON-NLS-1$

	public static final String E_METHOD = "method"; // NON-NLS-1$

	public static final String E_STACK = "stack"; // NON-NLS-1$

	public static final String E_EXCEPTION = "exception"; // NON-NLS-1$

	// attributes
	public static final String A_LEVEL = "level"; // NON-NLS-1$

	public static final String A_UID = "uid"; // NON-NLS-1$

	public static final String A_NUM = "num"; // NON-NLS-1$

	public static final String A_START_NUM = "startNum"; // NON-NLS-1$

	public static final String A_START = "start"; // NON-NLS-1$

	public static final String A_TIME = "time"; // NON-NLS-1$

	public static final String A_ELAPSED = "elapsed"; // NON-NLS-1$

	public static final String A_THREAD = "thread"; // NON-NLS-1$

	public static final String A_HREF = "href"; // NON-NLS-1$

}
