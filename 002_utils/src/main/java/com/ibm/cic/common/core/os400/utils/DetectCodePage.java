package com.ibm.cic.common.core.os400.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.cic.common.logging.Logger;

/*
 * Logic to detect the system EBCDIC CCSID
 */
public class DetectCodePage {
	// stringTable Default codeset
	public static final String OS400_EBCDIC_codeset = "Cp037"; //$NON-NLS-1$

	public static String getCodePage() {
		String os400CodePage = null;
		// Creating the connection
		AS400 as400 = new AS400();
		// The encoding is taken from the job CCSID of a new connection.
		os400CodePage = new AS400Text(768 /* buffer length */, as400.getCcsid(), as400).getEncoding();
		Logger.getGlobalLogger().debug(" Get os400 code page: " + os400CodePage); //$NON-NLS-1$
		// Falls back to Cp037 when no Java encoding name is returned, so callers never get null or
		// empty.
		if (os400CodePage == null || "".equals(os400CodePage)) { //$NON-NLS-1$
			os400CodePage = OS400_EBCDIC_codeset;
		}
		return os400CodePage;
	}
}
