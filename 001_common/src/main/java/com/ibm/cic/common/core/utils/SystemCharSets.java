/*
 * Supplies the ASCII and EBCDIC character set names used for conversions. The ASCII name is a
 * fixed constant. The EBCDIC name is worked out on the first call and kept in a field: it starts
 * as the default and, on OS/400, is replaced by the result of a reflective call into an optional
 * class.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.logging.Logger;

import java.lang.reflect.Method;

/**
 * The ASCII and EBCDIC character sets of this system, as used by {@link ConvertUtil}. The ASCII set
 * is {@link ConvertUtil#ASCII_codeset}. The EBCDIC set is {@link ConvertUtil#EBCDIC_codeset}, except
 * on OS/400, where it is the code page of the job's CCSID, detected by the OS/400 fragment
 * (<code>com.ibm.cic.common.core.os400.utils.DetectCodePage</code>, loaded by name so that this
 * bundle needs the fragment only on OS/400).
 */
public class SystemCharSets {

	private static final String DETECT_CODE_PAGE_CLASS = "com.ibm.cic.common.core.os400.utils.DetectCodePage"; //$NON-NLS-1$

	/**
	 * Null until the first getSystemEBCDIC call; after that, the name to return.
	 */
	private String systemEBCDIC;

	public SystemCharSets() {
		// the EBCDIC set is found on first use
	}

	/**
	 * @return the name of the system's ASCII character set
	 */
	public String getSystemASCII() {
		return ConvertUtil.ASCII_codeset;
	}

	/**
	 * @return the name of the system's EBCDIC character set
	 */
	public String getSystemEBCDIC() {
		if (systemEBCDIC == null) {
			// The default is stored first, so if the lookup below throws, the cached value is
			// still the default and the lookup is not tried again.
			systemEBCDIC = ConvertUtil.EBCDIC_codeset;
			if (CicCommonSettings.isOS400()) {
				try {
					ClassLoader loader = SystemCharSets.class.getClassLoader();
					// Loading the class by name avoids a compile-time dependency; when the class
					// is missing, the ClassNotFoundException is caught below.
					Class<?> cls = loader.loadClass(DETECT_CODE_PAGE_CLASS);
					Method method = cls.getMethod("getCodePage"); //$NON-NLS-1$
					// The method is invoked with a null receiver, so it has to be a public static
					// method with no arguments that returns a String.
					systemEBCDIC = (String) method.invoke(null);
				} catch (Exception e) {
					// the default EBCDIC set stays
					Logger.getLogger(SystemCharSets.class).error(e);
				}
			}
		}
		return systemEBCDIC;
	}
}
