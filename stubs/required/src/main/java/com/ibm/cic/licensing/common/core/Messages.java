/*
 * Stand-in for the licensing library's message class com.ibm.cic.licensing.common.core.Messages, which no
 * registry serves. It holds only the messages the common core reads.
 */
package com.ibm.cic.licensing.common.core;

import org.eclipse.osgi.util.NLS;

/**
 * Localized licence kinds and texts of the licensing library.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cic.licensing.common.core.messages"; //$NON-NLS-1$

	public static String LicenseExternallyManaged;

	public static String LicenseStatus_NoLicenseFound;

	public static String LicenseType_Floating;
	public static String LicenseType_Nodelocked;
	public static String LicenseType_Perm;
	public static String LicenseType_Term;
	public static String LicenseType_Trial;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
