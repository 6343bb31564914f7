/*
 * Keeps per-server credentials in Equinox secure storage, with an in-memory cache in front of it,
 * and checks the storage and master password files. The cache is a three-level table keyed by URL
 * string, then realm, then lower-cased auth scheme. Storage uses a secure preferences node whose
 * path getNodeKey builds from the realm, or else from the URL, plus the scheme. Reads try the
 * cache first, fall back to the node and cache only non-empty results. Writes update both and
 * flush; removal clears the node and drops the URL's whole cache entry. verifySecureStorageFile
 * reads the storage file as a properties file to find entries encrypted by other modules.
 */
package com.ibm.cic.common.core.auth;

import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.downloads.CredentialStore;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class AuthorizationInfoFromSecureStorage {
	private static final String ORG_ECLIPSE_EQUINOX_SECURITY_PREFERENCES = "org.eclipse.equinox.security.preferences."; //$NON-NLS-1$

	/**
	 * Maps url.toString() to a table of realm to a table of lower-cased scheme to the credential
	 * map; the synchronized credential methods below read and update it.
	 */
	private static Hashtable<String, Hashtable> authorizationInfo = new Hashtable<String, Hashtable>(5);

	public static final String KEY_PERSIST = "persist";
	public static final String KEY_USER_ID = "uid";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_PWD = "pwd";

	@SuppressWarnings("unchecked")
	private static String getNodeKey(URL url, String host_realm, String authScheme) {
		StringBuffer buf = new StringBuffer();
		if (!(host_realm.equals(""))) { //$NON-NLS-1$
			String[] splits = host_realm.split("/"); //$NON-NLS-1$
			buf.append(splits[0]);
			if (splits.length > 1) {
				if (!splits[1].isEmpty()) {
					buf.append('/').append(splits[1]);
				}
			}
		} else {
			buf.append(url.getHost());
			int port = url.getPort();
			if (port != -1) {
				buf.append(":"); //$NON-NLS-1$
				buf.append(port);
			}
			String path = url.getPath();
			if (!(path.equals(""))) { //$NON-NLS-1$
				buf.append("/"); //$NON-NLS-1$
				buf.append(EncodingUtils.encodeSlashes(path));
			}
		}
		if (!(authScheme.equals(""))) { //$NON-NLS-1$
			buf.append("/"); //$NON-NLS-1$
			buf.append(authScheme.toLowerCase());
		}
		return buf.toString();
	}

	/**
	 * Returns null when neither the cache nor storage holds a non-empty value, or when reading any
	 * stored value throws.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Map getAuthorizationInfo(URL url, String realm, String authScheme) {
		Map result = null;
		Hashtable realmToAuthScheme = authorizationInfo.get(url.toString());
		if (realmToAuthScheme != null) {
			Hashtable authSchemeToInfo = (Hashtable) realmToAuthScheme.get(realm);
			if (authSchemeToInfo != null) {
				result = (Map) authSchemeToInfo.get(authScheme.toLowerCase());
			}
		}

		if (result == null) {
			result = new HashMap();
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			ISecurePreferences node = root.node(getNodeKey(url, realm, authScheme));
			String[] keys = node.keys();

			try {
				for (String key : keys) {
					// Empty values are dropped; a StorageException on any key, such as a failed
					// decryption, discards the whole map.
					String value = node.get(key, ""); //$NON-NLS-1$
					if (!(value.equals(""))) { //$NON-NLS-1$
						result.put(key, value);
					}
				}
			} catch (StorageException e) {
				result = null;
			}
			if (result != null) {
				// Empty results are not cached, so the next call reads storage again.
				if (result.isEmpty()) {
					result = null;
				} else {
					// cache
					realmToAuthScheme = authorizationInfo.get(url.toString());
					if (realmToAuthScheme == null) {
						realmToAuthScheme = new Hashtable(5);
						authorizationInfo.put(url.toString(), realmToAuthScheme);
					}
					Hashtable authSchemeToInfo = (Hashtable) realmToAuthScheme.get(realm);
					if (authSchemeToInfo == null) {
						authSchemeToInfo = new Hashtable(5);
						realmToAuthScheme.put(realm, authSchemeToInfo);
					}
					authSchemeToInfo.put(authScheme.toLowerCase(), result);
				}
			}
		}
		return result;
	}

	/**
	 * The cache keeps the caller's own map object. Each value is stored by toString() and
	 * encrypted, so values must be non-null. The default-password flag is then saved and the root
	 * is flushed; a flush IOException is swallowed.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void addAuthorizationInfo(URL url, String realm, String authScheme, Map info)
			throws StorageException {
		// cache
		Hashtable realmToAuthScheme = authorizationInfo.get(url.toString());
		if (realmToAuthScheme == null) {
			realmToAuthScheme = new Hashtable(5);
			authorizationInfo.put(url.toString(), realmToAuthScheme);
		}
		Hashtable authSchemeToInfo = (Hashtable) realmToAuthScheme.get(realm);
		if (authSchemeToInfo == null) {
			authSchemeToInfo = new Hashtable(5);
			realmToAuthScheme.put(realm, authSchemeToInfo);
		}

		authSchemeToInfo.put(authScheme.toLowerCase(), info);
		//prefs
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = root.node(getNodeKey(url, realm, authScheme));
		for (Map.Entry entry : (Set<Map.Entry>) info.entrySet()) {
			node.put((String) entry.getKey(), entry.getValue().toString(), true);
		}

		PasswordManager.INSTANCE.savePasswordUsage();

		try {
			root.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * node.clear() removes this node's values; dropping the whole URL cache entry makes every
	 * realm and scheme for that URL reload from storage on the next read.
	 */
	public static synchronized void flushAuthorizationInfo(URL serverUrl, String realm, String authScheme)
			throws CoreException {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = root.node(getNodeKey(serverUrl, realm, authScheme));
		node.clear();
		// remove from cache
		authorizationInfo.remove(serverUrl.toString());
		try {
			root.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * If the location URL is not a valid URI, for example a path with unescaped spaces, its raw
	 * path is used instead.
	 */
	public static File getStorageFile() {
		File f = null;
		URL url = InternalExchangeUtils.defaultStorageLocation();
		try {
			f = new File(url.toURI());
		} catch (URISyntaxException e) {
			f = new File(url.getPath());
		}
		return f;
	}

	/**
	 * Sets both the cipher and the key factory to the same algorithm in the configuration scope; a
	 * null node raises IllegalStateException.
	 */
	public static void setSecureStoragePreferences() {
		String securityAlgorithm = Util.getSecurityAlgorihm();
		IEclipsePreferences eclipseNode = ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.security"); //$NON-NLS-1$
		if (eclipseNode != null) {
			eclipseNode.put(ORG_ECLIPSE_EQUINOX_SECURITY_PREFERENCES + "cipher", securityAlgorithm); //$NON-NLS-1$
			eclipseNode.put(ORG_ECLIPSE_EQUINOX_SECURITY_PREFERENCES + "keyFactory", securityAlgorithm); //$NON-NLS-1$
		} else {
			throw new IllegalStateException(Messages.AuthorizationInfo_UnableToSetEncryption);
		}
	}

	public static void flushStorageFile() throws IOException {
		ISecurePreferences defaultStorage = SecurePreferencesFactory.getDefault();
		defaultStorage.flush();
	}

	/**
	 * Order matters: stored credentials are removed first, then the file, then clearCache discards
	 * the in-memory storage so the deleted file is not written back from memory.
	 */
	public static void deleteStorage() {
		CredentialStore.INSTANCE.removeAllCredentials();
		File f = getStorageFile();
		if (f.exists()) {
			f.delete();
		}
		clearCache();
	}

	/**
	 * Clearing and removing the root empties the in-memory tree; defaultStorageDelete drops
	 * Equinox's default instance so the next getDefault starts over.
	 */
	public static void clearCache() {
		ISecurePreferences defaultStorage = SecurePreferencesFactory.getDefault();
		defaultStorage.clear();
		defaultStorage.removeNode();
		InternalExchangeUtils.defaultStorageDelete();
		authorizationInfo.clear();
	}

	/**
	 * A missing file is OK. Example: one key with the preferences prefix plus two entries whose
	 * values begin with the provider module id give a count of 2 and no foreign entry, so the
	 * result is OK. A third entry with any other value gives an error, which names the file and
	 * differs between interactive and other modes only in its message. A read failure also gives
	 * an error.
	 */
	public static IStatus verifySecureStorageFile(boolean isInteractiveMode) {
		IStatus result = Status.OK_STATUS;
		File f = getStorageFile();
		if (f.exists()) {
			try {
				boolean foundNonCapilanoProvider = false;
				int encryptedEntriesCount = 0;
				final Properties props = FileUtil.readProperties(f);
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					String key = entry.getKey().toString();
					final String value = entry.getValue().toString();
					// Keys with this prefix are preference settings, not encrypted entries, so
					// they are not counted.
					if (key.startsWith(ORG_ECLIPSE_EQUINOX_SECURITY_PREFERENCES)) {
						continue;
					}
					encryptedEntriesCount++;
					// One entry not made by the Capilano provider module (nor, with a master password
					// file, by Equinox's module of -eclipse.password) marks the file as old; the loop
					// stops there.
					if (!value.startsWith(AuthorizationInfo.CAPILANO_PROVIDER_MODULE_ID)
							&& !(PasswordManager.INSTANCE.isPasswordFromFile() && value.startsWith("org.eclipse.equinox.security.noModule"))) { //$NON-NLS-1$
						foundNonCapilanoProvider = true;
						break;
					}
				}
				if ((encryptedEntriesCount > 0) && foundNonCapilanoProvider) {
					if (isInteractiveMode) {
						result = Statuses.ERROR.get(Messages.AuthorizationInfo_OldSecureStorageFile_InteractiveMode,
								new Object[] { f.getAbsolutePath() });
						return result;
					}

					result = Statuses.ERROR.get(Messages.AuthorizationInfo_OldSecureStorageFile,
							new Object[] { f.getAbsolutePath() });
				}
			} catch (IOException e) {
				result = Statuses.ERROR.get(e, Messages.AuthorizationInfo_UnableToReadStorageFile,
						new Object[] { f.getAbsolutePath() });
			}
		}
		return result;
	}

	/**
	 * Checks only that the path is non-null, that the file exists and that its UTF-8 text is not
	 * blank; the password itself is not validated.
	 */
	public static IStatus verifyMasterPasswordFile(String filepath) {
		IStatus result = Status.OK_STATUS;
		if (filepath == null) {
			result = Statuses.ERROR.get(Messages.AuthorizationInfo_incorrect_master_password_value);
		} else {
			try {

				File file = new File(filepath);
				if (!file.exists()) {
					result = Statuses.ERROR.get(Messages.AuthorizationInfo_master_password_file_dont_exist);
				} else {
					final String contents = Encodings.UTF8.read(file);
					if (contents.trim().isEmpty()) {
						result = Statuses.ERROR.get(Messages.AuthorizationInfo_empty_master_password_file);
					}
				}
			} catch (IOException e) {
				result = Statuses.ERROR.get(e, Messages.AuthorizationInfo_cant_read_master_password_file, new Object[0]);
			}
		}
		return result;
	}

}
