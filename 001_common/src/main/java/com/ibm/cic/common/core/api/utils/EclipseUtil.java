/*
 * Public static entry point that reports whether an Eclipse instance is using a given
 * configuration directory, by handing the check to the internal EclipseUtil.
 */
package com.ibm.cic.common.core.api.utils;

import java.io.File;

public class EclipseUtil {

	/**
	 * Blocks instantiation; the assertion fires only when assertions are enabled.
	 */
	private EclipseUtil() {
		assert false : "no instances";
	}
	
	/**
	 * This method checks if an Eclipse is running with a given configuration area.
	 *
	 * @param configurationLocation the eclipse configuration directory
	 * @return true if the eclipse running, otherwise false.
	 */
	public static boolean isEclipseRunning(File configurationLocation) {
		return com.ibm.cic.common.core.utils.EclipseUtil.isEclipseRunning(configurationLocation);
	}
	
}
