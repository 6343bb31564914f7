/*
 * Public entry point that turns a byte count into a readable size string by delegating to
 * FormatUtil.
 */
package com.ibm.cic.common.core.api.utils;

import com.ibm.cic.common.downloads.FormatUtil;

public class FormatUtils {

	private FormatUtils() {
		assert false : "no instances";
	}
	
	/**
	 * Returns the given byte count formatted as MB, KB, etc
	 */
	public static String formatBytes(long bytes) {
		return FormatUtil.formatBytes(bytes);
	}

}
