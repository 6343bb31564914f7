/*
 * Holds the localized message strings of this package. NLS-style fields are filled by name from
 * the bundle by Statuses.ST.initializeMessages when the class initializes. Several messages have
 * sibling fields with $uid, $explanation and $useraction suffixes, filled from the same bundle.
 */
package com.ibm.cic.common.core.auth;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {

	/**
	 * Base name of the properties bundle that supplies the field values.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.auth.messages"; //$NON-NLS-1$
	public static String AuthorizationInfo_cant_read_master_password_file;
	public static String AuthorizationInfo_empty_master_password_file;
	public static String AuthorizationInfo_incorrect_master_password_value;
	public static String AuthorizationInfo_master_password_file_dont_exist;
	public static String AuthorizationInfo_master_password_file_cant_close;
	public static String AuthorizationInfo_cant_generate_default_master_password_file;
	public static String AuthorizationInfo_OldSecureStorageFile;
	public static String AuthorizationInfo_OldSecureStorageFile$uid;
	public static String AuthorizationInfo_OldSecureStorageFile$explanation;
	public static String AuthorizationInfo_OldSecureStorageFile$useraction;
	public static String AuthorizationInfo_OldSecureStorageFile_InteractiveMode;
	public static String AuthorizationInfo_OldSecureStorageFile_InteractiveMode$uid;
	public static String AuthorizationInfo_OldSecureStorageFile_InteractiveMode$explanation;
	public static String AuthorizationInfo_OldSecureStorageFile_InteractiveMode$useraction;
	public static String AuthorizationInfo_UnableToReadStorageFile;
	public static String AuthorizationInfo_DeprecatedKeyringOptions;
	public static String AuthorizationInfo_UnableToSetEncryption;
	public static String CredentialPrompter_connect;
	public static String CredentialPrompter_connectProxy;

	static {
		// The static initializer runs before any field is first read, so callers never see
		// unfilled fields.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class serves only as a holder of static fields.
	 */
	private Messages()
	{
	}

}
