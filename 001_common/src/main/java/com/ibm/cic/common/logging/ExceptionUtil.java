/*
 * Gives catch blocks one named call per kind of handled exception, so each catch states whether it
 * drops the exception or sends it to the debug level of a shared logger.
 */
package com.ibm.cic.common.logging;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Records exceptions that are handled by the code that catches them: they go to the debug log
 * only.
 */
public class ExceptionUtil {

	/**
	 * Every logging method here writes through this one logger, named after ExceptionUtil.
	 */
	public static final Logger log = Logger.getLogger(ExceptionUtil.class);

	private ExceptionUtil() {
		// static methods only
	}

	/**
	 * The exception is deliberately ignored.
	 */
	public static void ignore(Throwable t) {
		// nothing to do
	}

	/**
	 * The exception is handled; it is logged at debug level for review.
	 */
	public static void debugLogToReview(Throwable t) {
		log.debug(t);
	}

	public static void debugLogIllegalArgumentException(IllegalArgumentException e) {
		log.debug(e);
	}

	public static void debugLogIOException(IOException e) {
		log.debug(e);
	}

	public static void debugLogMalformedURLException(MalformedURLException e) {
		log.debug(e);
	}

	public static void debugLogInterruptedException(InterruptedException e) {
		log.debug(e);
	}
}
