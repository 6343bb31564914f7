/*
 * Recognizes the FTP and NTLM schemes by case-insensitive name comparison.
 */
package com.ibm.cic.common.downloads;

/**
 * Tells authentication schemes apart by name.
 */
public class AuthenticationSchemeUtil {

	/** The scheme of an FTP login. */
	public static final String FTP_SCHEME = "ftp"; //$NON-NLS-1$

	/** The scheme of NTLM authentication. */
	public static final String NTLM_SCHEME = "ntlm"; //$NON-NLS-1$

	/**
	 * The constant is the receiver, so a null scheme gives false instead of throwing; "FTP" and
	 * "Ftp" both match.
	 */
	public static boolean isFTPScheme(String scheme) {
		return FTP_SCHEME.equalsIgnoreCase(scheme);
	}

	public static boolean isNTLMScheme(String scheme) {
		return NTLM_SCHEME.equalsIgnoreCase(scheme);
	}
}
