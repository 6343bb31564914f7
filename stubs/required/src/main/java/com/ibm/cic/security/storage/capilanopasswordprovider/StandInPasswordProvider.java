/*
 * Stand-in for the password-provider module of the sibling plug-in
 * com.ibm.cic.security.storage.capilanopasswordprovider, contributed to Equinox's
 * org.eclipse.equinox.security.secureStorage extension point under the module id
 * "com.ibm.cic.security.storage.capilanopasswordprovider". The way that module obtains its
 * password is not available here: this stand-in gives the value of the system property
 * "cic.secureStorage.password", else the name of the user.
 */
package com.ibm.cic.security.storage.capilanopasswordprovider;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

/**
 * Gives Equinox secure storage the password that encrypts its entries, without a prompt.
 */
public class StandInPasswordProvider extends PasswordProvider {

	/** System property that sets the password. */
	public static final String PASSWORD_PROPERTY = "cic.secureStorage.password"; //$NON-NLS-1$

	public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
		String password = System.getProperty(PASSWORD_PROPERTY, System.getProperty("user.name")); //$NON-NLS-1$
		if (password == null || password.length() == 0)
			return null;
		return new PBEKeySpec(password.toCharArray());
	}
}
