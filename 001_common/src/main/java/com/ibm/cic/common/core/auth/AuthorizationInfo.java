/*
 * Chooses which credential store the process uses and routes credential reads, writes and removals
 * to it. determineKeyringMechanism rewrites the command-line arguments, then takes one of two
 * paths. If only the old keyring option is given, it switches to the old keyring. Otherwise it
 * checks the master password file and the secure storage file and sets the storage encryption
 * preferences. The choice lives in one static flag that the three credential methods read on every
 * call; until determineKeyringMechanism sets it, the flag is false and calls go to secure storage.
 */
package com.ibm.cic.common.core.auth;

import com.ibm.cic.common.core.cmd.KeyringCommands;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.utils.ApplicationArguments;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.eclipse.internals.authstore.AuthorizationInfoFromOldKeyring;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.StorageException;

public class AuthorizationInfo {

	private static final String SECURE_STORAGE = "secure_storage"; //$NON-NLS-1$

	public static final String CMD_SECURE_PASSWORD_FILE = "-masterPasswordFile";
	public static final String CMD_SECURE_STORAGE_FILE = "-secureStorageFile";

	public static final String CAPILANO_PROVIDER_MODULE_ID = "com.ibm.cic.security.storage.capilanopasswordprovider"; //$NON-NLS-1$
	//Use existing old secure storage file and verification (for IC)
	private static boolean bLegacyKeyring = false;

	public static boolean isLegacyKeyringActive() {
		return bLegacyKeyring;
	}

	public static void setLegacyKeyringActive(boolean bActive) {
		bLegacyKeyring = bActive;
	}

	/**
	 * Returns OK, a warning for the legacy path, or the first error from the password file or
	 * storage file checks. It is synchronized because it edits the shared ApplicationArguments
	 * instance and the static flag.
	 */
	public static synchronized IStatus determineKeyringMechanism(boolean isInteractiveMode) {
		IStatus result = Status.OK_STATUS;
		ApplicationArguments args = ApplicationArguments.getInstance();
		// Maps the product option names onto the Eclipse keyring option names, so the checks below
		// and Equinox see the Eclipse forms; restore() further down depends on these replacements.
		args.replace(KeyringCommands.CMD_SECURE_STORAGE_FILE, KeyringCommands.CMD_ECLIPSE_KEYRING);
		args.replace(KeyringCommands.CMD_MASTER_PASSWORD_FILE, KeyringCommands.CMD_ECLIPSE_PASSWORD);

		//Check for new arguments override, then fall back to old keyring arguments if necessary
		boolean isSecureStorageSet = args.contains(KeyringCommands.CMD_ECLIPSE_KEYRING);
		// Both spellings of the password option are checked, so either one counts as a master
		// password argument.
		boolean isMasterPasswordSet = args.contains(KeyringCommands.CMD_MASTER_PASSWORD_FILE)
				|| args.contains(KeyringCommands.CMD_ECLIPSE_PASSWORD);

		// The legacy path returns early with a warning, skipping the password file check, the
		// storage file check and setSecureStoragePreferences.
		if (args.contains(KeyringCommands.CMD_KEYRING) //Old keyring file is specified
				&& !isSecureStorageSet && !isMasterPasswordSet) {
			//No new secure storage arguments are specified. IC must run with old keyring args
			setLegacyKeyringActive(true);
			result = Statuses.WARNING.get(Messages.AuthorizationInfo_DeprecatedKeyringOptions);
			return result;
		}

		// Cleared explicitly so the flag from an earlier legacy call does not carry over.
		setLegacyKeyringActive(false);

		if (isMasterPasswordSet) {
			//Custom master password is passed in command line
			String passwordFile = args.getNextArg(KeyringCommands.CMD_MASTER_PASSWORD_FILE);
			if (passwordFile == null) {
				passwordFile = args.getNextArg(KeyringCommands.CMD_ECLIPSE_PASSWORD);
			}

			// Fails for a null path, a missing file, a blank file or a read error.
			result = AuthorizationInfoFromSecureStorage.verifyMasterPasswordFile(passwordFile);
			if (!result.isOK()) {
				args.restore(); //Restore the previous valid value
			}
			// Set even when verification failed; verifySecureStorageFile reads this flag when
			// deciding which entries count as foreign.
			PasswordManager.INSTANCE.usePasswordFile(true);
		}
		// The default file is "secure_storage" under the application data location.
		if (!isSecureStorageSet) {
			//Use default location for secure storage
			File f = new File(CicCommonSettings.getApplicationDataLocation(), SECURE_STORAGE);
			args.add(KeyringCommands.CMD_ECLIPSE_KEYRING.id(), f.getAbsolutePath());
		}
		// The storage file is checked only if no earlier error exists, so a password file error is
		// the one reported.
		if (result.isOK()) {
			result = AuthorizationInfoFromSecureStorage.verifySecureStorageFile(isInteractiveMode);
		}

		// Runs on every non-legacy path, including the error paths.
		AuthorizationInfoFromSecureStorage.setSecureStoragePreferences();
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Map getAuthorizationInfo(URL serverUrl, String realm, String authScheme) {
		// All three credential methods branch on the same flag, so a store written before a change
		// of mechanism is not consulted after it.
		if (isLegacyKeyringActive()) {
			return AuthorizationInfoFromOldKeyring.getAuthorizationInfo(serverUrl, realm, authScheme);
		} else {
			return AuthorizationInfoFromSecureStorage.getAuthorizationInfo(serverUrl, realm, authScheme);
		}
	}

	@SuppressWarnings("unchecked")
	public static void addAuthorizationInfo(URL serverUrl, String realm, String authScheme, Map info)
			throws CoreException, StorageException {
		if (isLegacyKeyringActive()) {
			AuthorizationInfoFromOldKeyring.addAuthorizationInfo(serverUrl, realm, authScheme, info);
		} else {
			AuthorizationInfoFromSecureStorage.addAuthorizationInfo(serverUrl, realm, authScheme, info);
		}
	}

	public static void flushAuthorizationInfo(URL serverUrl, String realm, String authScheme) throws CoreException {
		if (isLegacyKeyringActive()) {
			AuthorizationInfoFromOldKeyring.flushAuthorizationInfo(serverUrl, realm, authScheme);
		} else {
			AuthorizationInfoFromSecureStorage.flushAuthorizationInfo(serverUrl, realm, authScheme);
		}
	}

}
