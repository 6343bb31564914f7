/*
 * Singleton that holds process-wide password state: the change direction and flags for
 * password-from-file, default-password use and prompt cancellation. determineKeyringMechanism sets
 * the file flag and verifySecureStorageFile reads it. savePasswordUsage stores the default flag in
 * secure storage, and loadPasswordUsage reads it back. triggerPasswordPrompt walks a node tree to
 * force decryption, which makes the provider ask for the password.
 */
package com.ibm.cic.common.core.auth;

import org.eclipse.equinox.internal.security.storage.SecurePreferencesWrapper;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class PasswordManager {

	public static final PasswordManager INSTANCE = new PasswordManager();

	private static final String PREFERENCES_CIC_DEFAULTPASSWORDUSED = "org.eclipse.equinox.security.preferences.cic.defaultpasswordused"; //$NON-NLS-1$

	private PasswordChangeDirection passwordChangeDirection = PasswordChangeDirection.TO_ANY;
	private boolean bPasswordFileUsed = false;
	private boolean bDefaultUsed = false;
	private boolean bPasswordDialogCanceled = false;

	private PasswordManager() {}

	/**
	 * Returns all four fields to their initial values.
	 */
	public void reset() {
		passwordChangeDirection = PasswordChangeDirection.TO_ANY;
		bPasswordFileUsed = false;
		bDefaultUsed = false;
		bPasswordDialogCanceled = false;
	}

	public void setChangeDirection(PasswordChangeDirection d) {
		passwordChangeDirection = d;
	}

	public PasswordChangeDirection getChangeDirection() {
		return passwordChangeDirection;
	}

	public void usePasswordFile(boolean val) {
		bPasswordFileUsed = val;
	}

	public boolean isPasswordFromFile() {
		return bPasswordFileUsed;
	}

	public void useDefault(boolean value) {
		bDefaultUsed = value;
	}

	public boolean isDefault() {
		return bDefaultUsed;
	}

	public void savePasswordUsage() throws StorageException {
		// Written unencrypted at the root, so it can be read back without the master password.
		SecurePreferencesFactory.getDefault().putBoolean(PREFERENCES_CIC_DEFAULTPASSWORDUSED, isDefault(), false);
	}

	public boolean loadPasswordUsage() throws StorageException {
		// False when the flag was never saved.
		return SecurePreferencesFactory.getDefault().getBoolean(PREFERENCES_CIC_DEFAULTPASSWORDUSED, false);
	}

	public void setPasswordDialogCanceled(boolean val) {
		bPasswordDialogCanceled = val;
	}

	public boolean isPasswordDialogCanceled() {
		return bPasswordDialogCanceled;
	}

	/**
	 * Iterates over the specified secure storage node and tries to decrypt node values.
	 * This action is intended to trigger password prompt if no master password file is specified. 
	 */
	public boolean triggerPasswordPrompt(ISecurePreferences node) {
		// Reads only the values encrypted by the provider module, which makes that module obtain
		// the password. Other StorageExceptions are ignored and the walk continues; once the
		// cancel flag is set, false returns up through every recursive call.
		for (String key : node.keys()) {
			try {
				if (node.isEncrypted(key) && (node instanceof SecurePreferencesWrapper)) {
					final String encryptionModule = ((SecurePreferencesWrapper) node).getModule(key);
					if ((encryptionModule != null)
							&& encryptionModule.equals(AuthorizationInfo.CAPILANO_PROVIDER_MODULE_ID)) {
						node.get(key, null);
					}
				}
			} catch (StorageException e) {
				if (isPasswordDialogCanceled()) {
					//If user canceled the password prompt, propagate it to the outer scope as a boolean value.
					return false;
				}
			}
		}

		// Children are visited depth-first after this node's own keys.
		for (String childName : node.childrenNames()) {
			if (!triggerPasswordPrompt(node.node(childName))) {
				return false;
			}
		}
		return true;
	}
}
